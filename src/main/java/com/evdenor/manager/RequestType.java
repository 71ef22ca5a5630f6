package com.evdenor.manager;

/**
 * Request types
 * <p>
 * TYPE_REGISTER => Register
 * TYPE_UNREGISTER => Unregister
 * TYPE_ENGAGEMENT => Engagement
 * TYPE_MESSAGE_CENTER => Message Center
 * TYPE_BATCH => Event batching
 * TYPE_EMAIL_CONVERSION => Email conversion event
 * TYPE_CONVERSION => Generic conversion event
 * TYPE_CRASH_REPORT => Crash report event
 * TYPE_INAPP_MSG => InApp messages fetch
 * TYPE_MSG_CENTER_BADGE => MC Badge Count
 * </p>
 */
public enum RequestType {
    TYPE_REGISTER,
    TYPE_UNREGISTER,
    TYPE_ENGAGEMENT,
    TYPE_MESSAGE_CENTER,
    TYPE_BATCH,
    TYPE_EMAIL_CONVERSION,
    TYPE_CONVERSION,
    TYPE_CRASH_REPORT,
    /**
     * InAppFetcher passes this value to ConfigManager.buildInAppUrl to build the In-App messages
     * fetch URL.
     */
    TYPE_INAPP_MSG,
    TYPE_GEOFENCE_BEACON,
    TYPE_MSG_CENTER_BADGE,
    TYPE_MC_RICH_CONTENT,
    TYPE_CONFIG,
    TYPE_MC_OPEN_EVENT,
    TYPE_MC_DISPLAY_EVENT,
    TYPE_PUSH_CONVERSION
}
