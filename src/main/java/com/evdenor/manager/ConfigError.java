/*
 * Defines the configuration failures the SDK reports. Each constant carries a fixed human-readable
 * message that getMessage returns: a null context, a missing file name, an unreadable file, or a
 * rejected API key or account token.
 */
package com.evdenor.manager;

public enum ConfigError {
    CONTEXT_NULL("Context is null"),
    MISSING_CONFIG_FILENAME("configFileName is required"),
    FILE_UNREADABLE("unable to read config file"),
    INVALID_APIKEY("Unable to configure the SDK, kindly provide the correct API Key value"),
    INVALID_ACCOUNT_TOKEN("Unable to configure the SDK, kindly provide the correct Account Token value");


    private String message;
    ConfigError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

}
