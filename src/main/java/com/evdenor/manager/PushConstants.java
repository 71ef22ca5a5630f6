package com.evdenor.manager;

/**
 * Static constants used by the SDK.
 */
public final class PushConstants {
    /**
     * The per-account file name is the account, "_", then this name, built in
     * PushUtils.matchesAppId.
     */
    static String configFileName = "evdenor_config.json";
    static String reasonKey = "reason";
    static String switchKey = "switch";
}
