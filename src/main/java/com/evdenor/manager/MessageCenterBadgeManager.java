/*
 * Keeps the message-center badge count and shows it on the app icon, optionally reporting it to
 * the server first. setBadgeCount stores the count in preferences and then either calls
 * BadgeCountRequester or updates the icon directly. BadgeCountRequester reports back to this
 * object's onSuccess or onFailure. The count is kept in a field, so the icon update made after a
 * server reply uses the last value set.
 */
package com.evdenor.manager;

import android.content.Context;

import com.evdenor.manager.badge.BadgeUpdater;

/**
 * Manages the message center badge count and the badge of the app icon.
 */
class MessageCenterBadgeManager implements PushCallback {
    private static MessageCenterBadgeManager instance;

    private boolean badgeUpdatePending;
    private Context context;
    private PreferenceStore prefs;
    private BadgeCountRequester badgeRequester;
    /**
     * When non-null, it receives the server outcome after the icon has been handled.
     */
    private BadgeCallback badgeCallback;
    private int badgeCount;

    private MessageCenterBadgeManager(Context context)
    {
        this.context = context;
        prefs = new PreferenceStore(context);

        // The requester's listener is this object, so every badge reply comes back to onSuccess or
        // onFailure here.
        badgeRequester = new BadgeCountRequester();
        badgeRequester.init(context);
        badgeRequester.setListener(this);
    }

    /**
     * Created lazily, and the Context of the first caller is kept for the instance's lifetime.
     */
    public static MessageCenterBadgeManager getInstance(Context context)
    {
        if(instance == null)
            instance = new MessageCenterBadgeManager(context);

        return instance;
    }

    @Override
    public void onSuccess(final String message) {
        // The icon changes only after the server accepts the count; for example, setBadgeCount(4,
        // true) shows 4 once a 200 reply arrives.
        updateAppIconBadge(badgeCount);
        if (badgeCallback != null)
            badgeCallback.onSuccess(message);
    }

    @Override
    public void onFailure(String error) {
        if(badgeUpdatePending)
            updateAppIconBadge(badgeCount);
        if (badgeCallback != null)
            badgeCallback.onFailure(error);
    }

    public boolean isBadgingEnabled() {
        // Badging counts as enabled when the preference has never been stored.
        return prefs.getBoolean("messageCenterBadgingEnabled", true);
    }

    /**
     * Sets the app icon badge count.
     * @param badgeCount New badge count
     * @param requestBadgeUpdate true to send the count to the server first
     */
    protected void setBadgeCount(int badgeCount, boolean requestBadgeUpdate)
    {
        boolean isEnabled = isBadgingEnabled();
        MessageCenterManager.getInstance(context).isEnabled();
        this.badgeCount = badgeCount;

        // With badging off, the count is still kept in the field, but it is neither stored nor
        // shown.
        if (isEnabled) {
            Logger.debug("PIOBM sBC" + isEnabled + requestBadgeUpdate);

            // The count is stored before the request, so the preference holds the new value even
            // if the server call fails.
            prefs.putInt("msg_center_badge_count", badgeCount);
            if(requestBadgeUpdate){
                badgeRequester.requestBadgeUpdate(badgeCount);
            }
            else{
                updateAppIconBadge(badgeCount);
            }
        }
        else  {
            Logger.verbose("Please enable message center badging by using setIsMessageCenterBadgingEnabled() API");
        }
    }

    /**
     * Directly calls the badge count API for the app icon
     * @param badgeCount New badge count
     */
    public void updateAppIconBadge(int badgeCount)
    {
        Logger.debug("PIOBM SBOAI" + badgeCount);
        // Any exception from the badge updater is logged and swallowed, so a failed icon update
        // never reaches the caller.
        try{
            BadgeUpdater.applyBadgeCount(context, badgeCount);
        } catch (Exception e){
            Logger.debug("PIOBM sBOAI error :" + e.getMessage());
        }
    }
}
