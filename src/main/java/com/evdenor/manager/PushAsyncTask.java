/*
 * Handles push intents on a background thread and dispatches them by action in onPushBroadcast:
 * registration results, received messages, and retry alarms each take their own branch. A received
 * message goes to one of three places: the push event handler, a badge update, or an ordered
 * in-package broadcast. When that broadcast comes back, orderedReceiver reads the result status
 * and either records an engagement or builds a local notification in showNotification. When the
 * payload names an image, the notification waits for ImageDownloadTask, whose callback finds the
 * message again through the pushIntent field. The context field starts as the constructor's value
 * and is replaced by the receiver's context once the ordered broadcast returns.
 */
package com.evdenor.manager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.evdenor.manager.tasks.ImageDownloadTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as an AsyncTask and also acts as the listener for its own image downloads, so one instance
 * links the background dispatch to the later notification build.
 */
class PushAsyncTask extends AsyncTask<Intent, Void, Void> implements ImageDownloadTask.ImageDownloadListener {

    /**
     * Every helper reads this field rather than its own parameter, so after orderedReceiver
     * replaces it all later notification work uses the receiver's context.
     */
    private Context context;
    /**
     * Set just before an image download starts and read back in onImageLoaded; a second download
     * started on the same instance replaces the stored message.
     */
    private Intent pushIntent;

    //region Constructor
    PushAsyncTask(Context context) {
        this.context = context;
    }
    //endregion

    //region Helpers

    private PendingIntent createActionPendingIntent(Context context, String category, NotificationButton actionButton,
                                                    int notificationId, String eventParam) {
        // Action buttons open the launcher activity rather than a receiver, carrying the category,
        // button id, action, notification id and event parameter as extras.
        Intent intent = new Intent(context, EvdeNorActivityLauncher.class);
        // FLAG_ONE_SHOT lets each button intent fire once; FLAG_IMMUTABLE is only available from M
        // onward, hence the version check.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_ONE_SHOT;

        Logger.verbose("ButtonInfo ::" + actionButton.getId() + actionButton.getAction());
        intent.putExtra("orcl_category", category);
        intent.putExtra("id", actionButton.getId());
        intent.putExtra("action", actionButton.getAction());
        intent.putExtra("notification_id", notificationId);
        intent.putExtra(EvdeNorManager.eventKey, eventParam);
        // Using the button id as the intent action makes the intents of sibling buttons differ
        // under Intent.filterEquals, so their PendingIntents stay separate even when the request
        // codes match.
        intent.setAction(actionButton.getId());

        // The request code is a random integer from 0 to 4999 multiplied by the notification id.
        // For example, a random 1234 with id 7 gives 8638. With stacked notifications the id is 0,
        // so the code is always 0 and only the action keeps the buttons apart.
        return PendingIntent.getActivity(context, (int) (Math.random() * 5000) * notificationId, intent, flags);
    }

    /**
     * Reads the persisted counter, stores it plus one and returns that value, so a stored count of
     * 0 yields id 1 and the next call yields 2.
     */
    private int nextNotificationId() {
        int id = NotificationSettings.INSTANCE.getNotificationCount() + 1;
        NotificationSettings.INSTANCE.setNotificationCount(id);
        return id;
    }

    /**
     * Picks the first non-empty title in this order: the payload "title", the app label resource,
     * the non-localized app label, then the alert text shortened to 30 characters. If all of these
     * are empty, the result is null.
     */
    private String getNotificationTitle(Intent message) {
        String title = null;
        if (message.hasExtra("title")) {
            title = message.getStringExtra("title");
        }
        if (TextUtils.isEmpty(title)) {
            // labelRes is 0 when the app label is not a resource, which is why a positive value is
            // required before calling getString.
            int titleId = context.getApplicationInfo().labelRes;
            if (titleId > 0) {
                title = context.getString(titleId);
            } else {
                CharSequence charTitle = context.getApplicationInfo().nonLocalizedLabel;
                if (!TextUtils.isEmpty(charTitle)) {
                    title = charTitle.toString();
                }
            }
        }
        if (TextUtils.isEmpty(title) && message.hasExtra("alert")) {
            String alert = message.getStringExtra("alert");
            if (!TextUtils.isEmpty(alert)) {
                int defaultLength = 30;
                // The check uses >=, so an alert of exactly 30 characters also gets "..."
                // appended. A 45-character alert becomes its first 30 characters followed by
                // "...".
                title = alert.length() >= defaultLength ? alert.substring(0, defaultLength) + "..." : alert;
            }
        }
        return title;
    }

    /**
     * Returns a bitmap larger by addWidth x addHeight with the source drawn at (left, top).
     * The added area is transparent. A null bitmap gives null.
     */
    private Bitmap padBitmap(Bitmap bitmap, int addWidth, int addHeight, int left, int top) {
        Bitmap paddedBitmap = null;
        if (bitmap != null) {
            // The new bitmap keeps the source's pixel config, so padding an ARGB image keeps an
            // alpha channel for the transparent margin.
            paddedBitmap = Bitmap.createBitmap(bitmap.getWidth() + addWidth, bitmap.getHeight() + addHeight, bitmap.getConfig());
            Canvas canvas = new Canvas(paddedBitmap);
            canvas.drawColor(Color.TRANSPARENT);
            // Drawing at (left, top) places the margin. Adding 44 px with left 22 centres a 100-px
            // image inside 144 px.
            canvas.drawBitmap(bitmap, left, top, null);
        }
        return paddedBitmap;
    }


    /**
     * Reads the whole asset into one string and parses the root array into categories with id and
     * label for each button; the asset carries no actions. If the asset is missing or the JSON is
     * malformed, the exception is caught and the categories collected before the failure are
     * returned, which may be an empty list.
     */
    private List<NotificationCategory> loadPredefinedCategories() {

        Logger.verbose("PIOFCMAT In jsonParsing");
        List<NotificationCategory> categoryList = new ArrayList<>();
        // The asset stream is closed on every path; closing it releases the readers on it too.
        try (InputStream inputStream = context.getAssets().open("PIONotificationCategories.json")) {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);

            String line;
            String jsonString = "";
            while ((line = reader.readLine()) != null) {
                // Each line is re-joined with a newline, so the parser sees the file's original
                // line breaks.
                jsonString = jsonString + line + "\n";
            }
            if (!TextUtils.isEmpty(jsonString)) {
                JSONObject rootObject = new JSONObject(jsonString);

                // getJSONArray throws when the root key is absent; that exception is caught below
                // and produces an empty list.
                JSONArray categoryArray = rootObject.getJSONArray("PIOInteractiveNotificationButtonCategory");

                for (int i = 0; i < categoryArray.length(); i++) {
                    NotificationCategory category = new NotificationCategory();
                    String categoryIdStr = PushUtils.getJsonString(categoryArray.getJSONObject(i), "categoryId");

                    category.setCategory(categoryIdStr);

                    JSONArray buttonArray = categoryArray.getJSONObject(i).optJSONArray("PIOInteractiveNotificationButton");
                    // A category with no button array is never added, so it can never match in
                    // matchPredefinedCategory.
                    if (buttonArray != null) {
                        for (int k = 0; k < buttonArray.length(); k++) {
                            JSONObject buttonObj = buttonArray.getJSONObject(k);
                            String btnIdStr = PushUtils.getJsonString(buttonObj, "id");
                            String btnLabelStr = PushUtils.getJsonString(buttonObj, "label");
                            NotificationButton button = new NotificationButton();
                            button.setId(btnIdStr);
                            button.setLabel(btnLabelStr);
                            category.addButton(button);
                        }
                        Logger.verbose("PIOFCMAT json parser categoryId");
                        categoryList.add(category);
                    }
                }
            }
            return categoryList;
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return categoryList;
    }

    /**
     * The checks run in a fixed order, and each early return stops the later steps. A test action
     * is dropped first, an event action goes only to PushHandler, and a badge-only message stops
     * after the count is set. Everything else becomes the ordered broadcast.
     */
    private void routeIntent(Intent message) {

        // Skip the test action
        if (message.hasExtra("action_key")) {
            String actionKey = message.getStringExtra("action_key");
            Logger.verbose("PIOFCMAT hM aStr: " + actionKey);
            if (!TextUtils.isEmpty(actionKey)) {
                // The value is compared ignoring case, so "ACTION_ONE" is dropped as well.
                if ("action_one".equalsIgnoreCase(actionKey))
                    return;
            }
        }

        // Pass event to push event manager
        if (message.hasExtra("p_event_action")) {
            Logger.verbose("PIOFCMAT hM intent hasExtra - EvdeNorConstants.PUSH_KEY_EVENT_ACTION)");
            // Add inApp listener
            PushHandler pushHandler = PushHandler.INSTANCE;
            InAppEventManager inAppEventManager = InAppEventManager.getInstance(context);
            // The hasListener check keeps the in-app manager from being registered again on every
            // event push.
            if (!pushHandler.hasListener(inAppEventManager))
                pushHandler.addListener(inAppEventManager);

            // Returning here means event messages never reach the ordered broadcast, so they never
            // produce a notification through this path.
            PushHandler.INSTANCE.dispatchIntent(context, message);
            return;
        }

        if (message.hasExtra("mc_badge")) {
            String badge = message.getStringExtra("mc_badge");
            Logger.verbose("PIOFCMAT hM Badge Count ::" + badge);

            if (!TextUtils.isEmpty(badge)) {
                try {
                    // A value that does not parse, such as "3a", throws; the catch logs it and
                    // stops the whole message. A valid value such as "5" is stored before the
                    // event-key check below.
                    MessageCenterBadgeManager.getInstance(context).setBadgeCount(Integer.parseInt(badge), false);
                } catch (Exception e) {
                    Logger.debug("PIOFCMAT badgeCount is invalid");
                    return;
                }
            }

            // A badge message continues to the broadcast only when it also carries the event key;
            // otherwise the badge update is the only effect.
            if (!message.hasExtra(EvdeNorManager.eventKey)) {
                return;
            }
        }

        // Send internal broadcast
        String packageName = context.getPackageName();
        // The action is the app's package name followed by ".PUSHIOPUSH", so each app that
        // includes this code gets its own action string.
        String actionName = packageName + ".PUSHIOPUSH";
        Intent pushBroadcast = new Intent(actionName);
        pushBroadcast.putExtras(message);
        // Delivery is limited to this package, and receivers must hold the EVDENOR_MESSAGE
        // permission. orderedReceiver runs last and reads what earlier receivers put in the result
        // extras.
        pushBroadcast.setPackage(packageName);
        String permission = packageName + ".permission.EVDENOR_MESSAGE";
        // The broadcast starts with result code 0 and no result data or extras. Receivers signal
        // how they handled the message through the result extras, which orderedReceiver reads.
        context.sendOrderedBroadcast(pushBroadcast, permission, orderedReceiver, null, 0, null, null);

    }

    /**
     * Finds the first predefined category whose id equals the payload id ignoring case. For each
     * predefined button it copies the action of any payload button with the same id, then returns
     * the predefined object with those changes. Payload buttons that have no predefined
     * counterpart are dropped. Returns null when either input is null, the list is empty, the id
     * is empty or nothing matches.
     */
    private NotificationCategory matchPredefinedCategory(NotificationCategory customCategory, List<NotificationCategory> predefinedCategoryList) {
        Logger.verbose("In ifPredefinedCategory");

        if (customCategory != null && predefinedCategoryList != null && predefinedCategoryList.size() != 0) {

            String customCategoryId = customCategory.getCategory();
            List<NotificationButton> customButtons = customCategory.getButtons();

            if (!TextUtils.isEmpty(customCategoryId)) {
                for (NotificationCategory predefinedCategory : predefinedCategoryList) {
                    if (customCategoryId.equalsIgnoreCase(predefinedCategory.getCategory())) {
                        Logger.verbose("Button comparison");
                        List<NotificationButton> predefinedButtons = predefinedCategory.getButtons();
                        for (NotificationButton predefinedButton : predefinedButtons) {
                            for (NotificationButton customButton : customButtons) {
                                // A predefined button with an empty id can never receive an
                                // action. When several payload buttons share an id, the last one
                                // in the payload decides.
                                if (!TextUtils.isEmpty(predefinedButton.getId())) {
                                    if (predefinedButton.getId().equalsIgnoreCase(customButton.getId())) {
                                        Logger.verbose("Action :: " + customButton.getAction());
                                        predefinedButton.setAction(customButton.getAction());
                                    }
                                }
                            }
                        }
                        Logger.verbose("Ispredefined category");
                        return predefinedCategory;
                    }
                }
            }
        }
        Logger.verbose("Not a predefined category");
        return null;
    }


    /**
     * Produces one "[key = value]" entry per extra, each on a new line, for the debug log. Both a
     * null intent and an intent without extras give an empty string.
     */
    private String describeExtras(Intent intent) {
        StringBuilder description = new StringBuilder();

        if (intent == null) {
            return description.toString();
        }

        Bundle extras = intent.getExtras();

        if (extras != null) {
            Set<String> keys = extras.keySet();
            for (String key : keys) {
                description.append("\n");
                description.append("[" + key + " = " + extras.get(key) + "]");
            }
        }

        return description.toString();
    }

    //endregion

    //region Display notification

    private void showNotification(Context context, Intent message, Bitmap bitmapImage) {
        // Builds one notification from the message and posts it with notificationManager.notify.
        // Callers are a plain thread or the image-download callback; bitmapImage is null when no
        // image is used. The icon, sound, channel, colour, picture, buttons and carousel are
        // applied to the builder in order, and later styles replace earlier ones.
        if (message == null) {
            Logger.verbose("PIOFCMAT nU Received null intent");
            return;
        }

        // Initialize notification settings, if not already
        NotificationSettings.INSTANCE.init(this.context);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.context);

        String title = getNotificationTitle(message);
        String text = message.hasExtra("alert") ? message.getStringExtra("alert") : "";
        // Id 0 is kept when notifications are stacked, so each new one replaces the last;
        // otherwise each gets the next counter value and stays separate.
        int notificationId = 0;

        if (!NotificationSettings.INSTANCE.isStackNotifications()) {
            notificationId = nextNotificationId();
        }

        Logger.verbose("PIOFCMAT nU message: " + text);
        Intent launchIntent = new Intent(context, EvdeNorActivityLauncher.class);
        launchIntent.putExtra("evdeNorLaunchSource", "pushNotification");
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // All payload extras are copied onto the launch intent, so the launcher receives the same
        // data the push carried.
        launchIntent.putExtras(message);
        // Stacked notifications reuse request code 0, so FLAG_UPDATE_CURRENT lets the newest
        // extras replace the old ones. Separate notifications each get a one-shot intent under
        // their own id.
        int flags = NotificationSettings.INSTANCE.isStackNotifications() ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_ONE_SHOT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, launchIntent, flags);

        int defaultIcon = android.R.drawable.sym_def_app_icon;

        int icon = defaultIcon;

        // Determine the notification icon
        if (message.hasExtra("badge")) {
            String iconFile = message.getStringExtra("badge");
            // Resolves the payload's drawable name against the app's resources. For example,
            // "ic_promo" maps to that drawable's id, while an unknown name returns 0.
            icon = this.context.getResources().getIdentifier(iconFile, "drawable", this.context.getPackageName());
            // A drawable the app does not have gives 0, which no notification can show.
            if (icon == 0) {
                icon = defaultIcon;
            }
        } else if (NotificationSettings.INSTANCE.getSmallIconRes() != 0) {
            // Without a payload badge, the icon comes from the configured small icon, then the app
            // icon, then the platform default, in that order.
            icon = NotificationSettings.INSTANCE.getSmallIconRes();
        } else {
            ApplicationInfo appInfo = this.context.getApplicationInfo();
            if (appInfo != null) {
                icon = appInfo.icon;
                if (icon == 0) {
                    icon = defaultIcon;
                }
            }
        }

        Uri soundUri = null;
        if (message.hasExtra("sound")) {
            soundUri =
                    Uri.parse("android.resource://" + this.context.getApplicationContext().getApplicationInfo().packageName
                            + "/raw/"
                            + message.getStringExtra("sound"));
        }

        NotificationCompat.BigTextStyle bigTextStyle =
                new NotificationCompat.BigTextStyle();

        bigTextStyle.bigText(text);

        bigTextStyle.setBigContentTitle(title);

        String channelId = "RSYS_Default_Channel";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is registered on every call. Registering an existing channel id again
            // leaves the user's settings for that channel unchanged.
            NotificationChannel evdenorNChannel = new NotificationChannel(channelId, "default", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManagerSDK = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManagerSDK != null)
                notificationManagerSDK.createNotificationChannel(evdenorNChannel);
        }

        Logger.verbose("PIOFCMAT nU building notification");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, channelId)
                .setContentText(text)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setStyle(bigTextStyle)
                .setChannelId(channelId);

        // Without a payload sound the platform default sound is used; a custom URI replaces it
        // instead of adding to it.
        if (soundUri == null) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        } else {
            builder.setSound(soundUri);
        }

        if (NotificationSettings.INSTANCE.getLargeIconRes() != 0) {
            // The large icon is decoded from the resource set in NotificationSettings each time a
            // notification is built.
            Bitmap largeIcon = BitmapFactory.decodeResource(this.context.getResources(), NotificationSettings.INSTANCE.getLargeIconRes());
            builder.setLargeIcon(largeIcon);
        }

        int smallIconColor = NotificationSettings.INSTANCE.getSmallIconColor();
        // A configured colour tints the accent. From M onward the small icon resource is also
        // decoded, tinted and set as a bitmap icon, replacing the resource id set earlier.
        if (smallIconColor != 0) {
            builder.setColor(smallIconColor);
            if (icon > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Bitmap smallIcon = BitmapFactory.decodeResource(this.context.getResources(), icon);
                smallIcon = RichPushHandler.INSTANCE.tintBitmap(smallIcon, smallIconColor);
                builder.setSmallIcon(IconCompat.createWithBitmap(smallIcon));
            }
        }

        Logger.verbose("PIOFCMAT nU image: " + bitmapImage);
        // A downloaded image is scaled and shown as a BigPictureStyle with the alert as summary;
        // this replaces the BigTextStyle set on the builder.
        if (bitmapImage != null) {
            Bitmap scaledBitmap = scaleLargeIcon(bitmapImage);
            if (scaledBitmap != null) {
                NotificationCompat.BigPictureStyle bigPictureStyle =
                        new NotificationCompat.BigPictureStyle();

                bigPictureStyle.setSummaryText(text);
                bigPictureStyle.bigPicture(scaledBitmap);
                builder.setStyle(bigPictureStyle);
            }
        }

        String categoryName = null;
        // Buttons are added only when the payload has both a category name and a button list.
        if (message != null && message.hasExtra("orcl_category") && message.hasExtra("orcl_btns")) {
            Logger.verbose("PIOGTS nU Interactive notification");

            categoryName = message.getStringExtra("orcl_category");

            NotificationCategory payloadCategory = null;
            NotificationCategory actualCategory = null;

            if (!TextUtils.isEmpty(categoryName)) {

                String btnJson = message.getStringExtra("orcl_btns");
                payloadCategory = buildCategory(categoryName, btnJson);
                // The predefined categories are read from the asset again for every interactive
                // notification; nothing is cached.
                actualCategory = matchPredefinedCategory(payloadCategory, loadPredefinedCategories());

                // A predefined match adds one action per button in the asset category, using the
                // asset labels and the payload actions merged in by matchPredefinedCategory.
                if (actualCategory != null) {
                    Logger.verbose("Building actions");
                    List<NotificationButton> buttons = actualCategory.getButtons();
                    for (NotificationButton button : buttons) {
                        Logger.verbose("PIOFCMAT nU button: " + button.getId());
                        PendingIntent actionPendingIntent = createActionPendingIntent(context, categoryName, button, notificationId, message.getStringExtra(EvdeNorManager.eventKey));
                        int actionIcon = 0; // No icon for actions
                        builder.addAction(actionIcon, button.getLabel(), actionPendingIntent);
                    }
                } else if (payloadCategory != null) {
                    PreferenceStore preferenceStore = new PreferenceStore(context);
                    // Custom categories are stored per id, e.g. "promo" is read from
                    // "evdenor_notification_category_promo".
                    if (preferenceStore.contains("evdenor_notification_category_" + categoryName)) {
                        // Stored categories are kept in a flat string format and parsed here; if
                        // parsing fails, no buttons are added.
                        actualCategory = NotificationCategory.fromFlatString(preferenceStore.getString("evdenor_notification_category_" + categoryName));
                        if (actualCategory != null) {
                            for (NotificationButton actualButton : actualCategory.getButtons()) {
                                for (NotificationButton payloadButton : payloadCategory.getButtons()) {
                                    if (!TextUtils.isEmpty(actualButton.getId())) {
                                        if (actualButton.getId().equalsIgnoreCase(payloadButton.getId())) {
                                            Logger.verbose("Action :: " + payloadButton.getAction());
                                            // A stored button marked "BG" (any case) gets a null
                                            // action, and every other matching button takes the
                                            // payload action. For example, stored "accept" with
                                            // "BG" sends no action, while stored "view" takes the
                                            // payload's action.
                                            if (!TextUtils.isEmpty(actualButton.getAction()) && actualButton.getAction().equalsIgnoreCase("BG")) {
                                                actualButton.setAction(null);
                                            } else {
                                                actualButton.setAction(payloadButton.getAction());
                                            }
                                        }
                                    }
                                }
                            }

                            for (NotificationButton button : actualCategory.getButtons()) {
                                PendingIntent actionPendingIntent = createActionPendingIntent(context, categoryName, button, notificationId, message.getStringExtra(EvdeNorManager.eventKey));
                                int actionIcon = 0; // No icon for actions
                                builder.addAction(actionIcon, button.getLabel(), actionPendingIntent);
                            }
                        }
                    } else {
                        // With neither a predefined nor a stored category the notification is
                        // still posted, only without buttons.
                        Logger.error("PIOFCMAT nU unknown custom notification category: " + categoryName);
                    }
                }
            }
        }

        // A carousel is built only when "rsys_acar" is present. If RichPushHandler returns null,
        // the notification keeps the styles set above.
        if (message.hasExtra("rsys_acar")) {
            RichPushHandler.INSTANCE.init(this.context);
            RemoteViews remoteViews = RichPushHandler.INSTANCE.createCarouselNotification(message, notificationId, builder);

            if (remoteViews != null) {
                remoteViews.setImageViewResource(IdResources.custom_notification_icon, icon);
                remoteViews.setTextViewText(IdResources.notification_content_title, title);
                remoteViews.setTextViewText(IdResources.notification_content_text, text);
                // An empty BigPictureStyle replaces any earlier style so that the custom big
                // content view is the expanded layout shown.
                builder.setStyle(new NotificationCompat.BigPictureStyle());

                builder.setCustomBigContentView(remoteViews);

                // Cancel the last carousel notification
                PreferenceStore preferenceStore = new PreferenceStore(this.context);
                // Only one carousel is shown at a time. The previous id, or -1 when none was
                // stored, is cancelled, the new id is saved, and the stored carousel position is
                // cleared for the new carousel.
                int lastCarouselNotificationId = preferenceStore.getInt("last_carousel_notifid", -1);
                notificationManager.cancel(lastCarouselNotificationId);
                preferenceStore.putInt("last_carousel_notifid", notificationId);
                preferenceStore.remove("carousel_position");
            }
        }

        Logger.verbose("PIOFCMAT nU Displaying notification");
        // Posting under an id that is already showing replaces that notification; with stacking
        // this is always id 0.
        notificationManager.notify(notificationId, builder.build());

    }

    /**
     * pictureHeight is 192 dp in pixels, e.g. 576 px at 480 dpi. Landscape images are scaled to 384
     * dp wide, capped at the screen width: 1152 px at 480 dpi, or 1080 on a 1080-px screen.
     * Portrait images are padded to pictureHeight/4 wide: with 144, a 100-px image gets 44 px, 22
     * on each side.
     */
    private Bitmap scaleLargeIcon(Bitmap bitmap) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int density = metrics.densityDpi;
        // Converts 192 dp to pixels using the mdpi base of 160. At 480 dpi this gives 480 * 192 /
        // 160 = 576.
        int pictureHeight = density * 192 / 160;
        int imgWidth;
        int imgHeight;
        int padding;
        int sidePadding;

        // The null check comes after the metrics are read, so a null bitmap still returns null
        // without any other effect.
        if (bitmap == null)
            return bitmap;

        imgWidth = bitmap.getWidth();
        imgHeight = bitmap.getHeight();

        // Only strictly wider images count as landscape; a square image takes the padding path.
        if (imgWidth > imgHeight) {
            // Making the assumption that landscape images have a 2:1 aspect ratio
            int idealWidth = density * 384 / 160;
            int width = idealWidth > screenWidth ? screenWidth : idealWidth;
            bitmap = scaleBitmap(bitmap, width, pictureHeight);
        } else {
            // Center the portrait image by adding transparent padding on both sides
            padding = Math.abs(imgWidth - (pictureHeight / 4));
            // Integer division puts any odd pixel on the right. For example, padding 45 gives 22
            // px on the left and 23 px on the right.
            sidePadding = padding / 2;
            bitmap = padBitmap(bitmap, padding, 0, sidePadding, 0);
        }
        return bitmap;
    }

    private Bitmap scaleBitmap(Bitmap sourceBitmap, int width, int height) {
        Bitmap scaledBitmap = null;

        if (sourceBitmap != null) {
            int imgWidth = sourceBitmap.getWidth();
            int imgHeight = sourceBitmap.getHeight();
            // When the image is at least as wide as it is tall, it is stretched to exactly width
            // by height. For example, 1000x500 at 480 dpi becomes 1152x576.
            if (imgWidth >= imgHeight) {
                scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, width, height, true);
            } else {
                // Otherwise the aspect ratio is kept at the given height. For example, 300x600
                // with height 576 gives 600 / 576 ≈ 1.0417, so 300 / 1.0417 ≈ 288 px wide.
                float newWidth = imgWidth / ((float) imgHeight / height);
                scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, Math.round(newWidth), height, true);
            }
        }

        return scaledBitmap;
    }

    //endregion


    @Override
    public void onImageLoaded(Bitmap bitmap) {
        // Uses the message saved in pushIntent by orderedReceiver, because the download callback
        // carries only the bitmap.
        showNotification(context, pushIntent, bitmap);
    }

    @Override
    protected Void doInBackground(Intent... pushData) {

        // Only the first intent is handled. A null or empty argument array does nothing, and any
        // exception is logged instead of reaching the AsyncTask machinery.
        Logger.debug("Starting FCMAsynctTask");
        try {


            if (pushData != null && pushData.length > 0) {
                Intent pushFCMData = pushData[0];
                if (pushFCMData == null) {
                    Logger.error("PIOFCMAT dIB Unable to start PIOFCMAsyncTask");
                    return null;
                }

                // The component is pointed at this class's name while the action is kept, and
                // onPushBroadcast branches on that action alone.
                pushFCMData.setClassName(this.context, PushAsyncTask.class.getName());

                if (!isCancelled()) {
                    onPushBroadcast(pushFCMData);
                }
            }
        } catch (Exception e) {
            Logger.debug("PIOFCMAT dIB Error while starting PIOFCMAsyncTask :: " + e.getMessage());
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Handle the broadcast and pass it to the appropriate method.
     *
     * @param broadcast Broadcast intent.
     */

    public final void onPushBroadcast(Intent broadcast) {
        // Branches on the intent action: registration results, received messages, and the retry
        // alarm this method schedules itself. The caught NameNotFoundException comes from the
        // version lookup; any other exception is passed to CrashLogger.
        Logger.verbose("PIOFCMAT oHW Push Broadcast");

        try {
            if (broadcast == null) {
                Logger.error("PIOFCMAT oHW Null Intent found. Skipping the GCM Registration.");
                return;
            }
            PushUtils.logIntent(broadcast);
            String action = broadcast.getAction();
            Logger.debug("PIOFCMAT oHW Push Broadcast Action: " + action);

            if (action.equals("com.google.android.c2dm.intent.REGISTRATION") ||
                    action.equals("com.amazon.device.messaging.intent.REGISTRATION")) {
                PreferenceStore preferenceStore = new PreferenceStore(this.context);
                if (broadcast.hasExtra("error")) {
                    // Only SERVICE_NOT_AVAILABLE is retried; every other error code is just
                    // logged.
                    if (broadcast.getStringExtra("error").equals("SERVICE_NOT_AVAILABLE")) {
                        long backoffTime = preferenceStore.getLong("retry_backoff_time");

                        if (backoffTime == 0) {
                            // A stored value of 0, or no value, starts the backoff at 1000 ms.
                            backoffTime = 1000;
                        }


                        // ELAPSED_REALTIME counts time since boot and does not wake the device, so
                        // a retry due during sleep fires when the device next wakes.
                        long retryAt = SystemClock.elapsedRealtime() + backoffTime;
                        Intent intent = new Intent("com.evdenor.manager.push.intent.RETRY");
                        int flags = 0;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            flags = PendingIntent.FLAG_IMMUTABLE;
                        }

                        // Request code 0 with the same intent yields the same PendingIntent each
                        // time, so each set call replaces any retry alarm still pending.
                        PendingIntent retryPendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, flags);

                        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME, retryAt, retryPendingIntent);

                        Logger.error("PIOFCMAT oHW Push source registration error. Not available. Retrying in " + backoffTime + " MS");

                        // Double the backoff, capped at four hours
                        backoffTime = backoffTime * 2;
                        if (backoffTime > 14400000L) {
                            backoffTime = 14400000L;
                        }

                        preferenceStore.putLong("retry_backoff_time", backoffTime);
                    } else {
                        Logger.error("PIOFCMAT oHW Push source registration error. Code=" + broadcast.getStringExtra("error"));
                    }
                } else if (broadcast.hasExtra("unregistered")) {
                    // When the configured service name equals the first literal below, the
                    // unregistered value is only logged. For other services a true boolean extra
                    // clears the registration id and refreshes the manager's state.
                    ConfigManager configManager = ConfigManager.INSTANCE;
                    String notificationService = configManager.getNotificationService();
                    if (!TextUtils.isEmpty(notificationService)) {
                        if (notificationService.equalsIgnoreCase("GCM")) {
                            String unregistered = broadcast.getStringExtra("unregistered");
                            Logger.warn("PIOFCMAT oHW unregistered: " + unregistered);
                        } else {
                            try {
                                if (broadcast.getBooleanExtra("unregistered", false)) {
                                    Logger.info("PIOFCMAT oHI Unregistered from ADM.");
                                    ConfigManager.INSTANCE.setRegistrationId(null);
                                    EvdeNorManager.getInstance(this.context).refreshState();
                                }
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Registration succeeded
                    if (!action.equals("com.google.android.c2dm.intent.REGISTRATION")) {

                        // A stored id resets the backoff to 0, so the next unavailable error
                        // starts again at 1000 ms. The app's current versionCode is saved
                        // alongside the id.
                        String newRegId = broadcast.getStringExtra("registration_id");
                        if (broadcast.hasExtra("registration_id")) {


                            Logger.info("PIOFCMAT oHW Push registration received. id: " + newRegId);
                            preferenceStore.putString("registration_key", newRegId);
                            preferenceStore.putLong("retry_backoff_time", 0);
                            // Save the last version number in the shared preferences
                            int version = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
                            preferenceStore.putInt("last_version", version);

                            EvdeNorManager.getInstance(this.context).refreshState();
                            Logger.debug("PIOFCMAT oHW Device Token: " + newRegId);
                        }

                    }
                }
            } else if (action.equals("com.google.android.c2dm.intent.RECEIVE") ||
                    action.equals("com.amazon.device.messaging.intent.RECEIVE")) {

                // if receiving a duplicate message from GCM (one was through the GCM service and the other through FCM)
                Logger.verbose("PIOFCMAT oHW Push received!");

                // When PushUtils.isEnabled() is true, only messages carrying the "fr" extra are
                // processed, and all others are dropped as duplicates.
                if (PushUtils.isEnabled() && !broadcast.hasExtra("fr")) {
                    Logger.verbose("PIOFCMAT oHW Ignoring duplicate GCM push since app is using FCM");
                    return;
                }

                Logger.debug("[PIOEngagement] Received push with payload: " + describeExtras(broadcast));
                // The message is routed only when the stored service name matches the literal
                // below, ignoring case; an empty or different name drops the message with a
                // warning.
                String notificationService = new PreferenceStore(this.context.getApplicationContext()).getString("notification_service");

                if (!TextUtils.isEmpty(notificationService)) {
                    if (notificationService.equalsIgnoreCase("GCM")) {
                        routeIntent(broadcast);
                    } else {
                        Logger.warn("PIOFCMAT oHW Push service registered is different from this message sender. Received message will be ignored");
                    }
                } else {
                    Logger.warn("PIOFCMAT oHW No push service registered. Received message will be ignored");
                }

            } else if (action.equals("com.evdenor.manager.push.intent.RETRY")) {
                Logger.debug("PIOFCMAT oHI Retry received.");
                PreferenceStore preferenceStore = new PreferenceStore(this.context);
                String notificationService = preferenceStore.getString("notification_service");
                Intent startIntent = null;
                int flags = 0;

                // The retry rebuilds the registration request: either the registration service
                // with the stored project id as sender, or the platform register intent. From
                // Lollipop onward that intent is resolved through PushUtils.findPushServiceIntent,
                // and a null result leads to the warning below.
                if ("GCM".equalsIgnoreCase(notificationService)) {
                    startIntent = new Intent(this.context, PIOGCMRegistrationIntentService.class);
                    startIntent.putExtra("sender", preferenceStore.getString("project_id"));
                } else {
                    startIntent = new Intent("com.amazon.device.messaging.intent.REGISTER");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        startIntent = PushUtils.findPushServiceIntent(this.context, startIntent);
                    }
                }

                if (startIntent != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        flags = PendingIntent.FLAG_IMMUTABLE;
                    }

                    // The result PendingIntent wraps an empty intent and is passed under the "app"
                    // extra for the registration request.
                    PendingIntent resultPendingIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(), flags);

                    startIntent.putExtra("app", resultPendingIntent);

                    // Either request is enqueued to PIOGCMRegistrationIntentService under job id
                    // 5000; JobIntentService requires every enqueue for that service to use the
                    // same job id.
                    JobIntentService.enqueueWork(this.context, PIOGCMRegistrationIntentService.class, 5000, startIntent);
                } else {
                    Logger.warn("PIOFCMAT oHW Device supports no known notification services.");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e.getMessage());
        } catch (Exception e) {
            CrashLogger.getInstance(context)
                    .handleUncaughtException(e, Thread.currentThread());
        }
    }

    public NotificationCategory buildCategory(String categoryName, String buttonsJson) {
        // Each object element is parsed into a button and non-object elements are skipped. A
        // button that fails to parse, or malformed JSON, makes the whole result null. An empty
        // button string returns a category with no buttons and no id, which then matches no
        // predefined category.
        NotificationCategory category = new NotificationCategory();

        if (!TextUtils.isEmpty(buttonsJson)) {
            PushUtils.logLongString(buttonsJson);

            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(buttonsJson);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.optJSONObject(i);

                    if (object != null) {
                        NotificationButton button = NotificationButton.fromFlatString(object.toString());
                        if (button == null) {
                            Logger.verbose("PIOFCMAT pINJFP button is null at " + i);
                            return null;
                        }
                        category.addButton(button);
                    }
                }

                category.setCategory(categoryName);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return category;
    }


    //region OrderBroadcast

    /**
     * Receives the ordered push broadcast back and, depending on the result status, either
     * stops, records the engagement, or shows a local notification.
     */
    private BroadcastReceiver orderedReceiver = new BroadcastReceiver() {

        // Runs when the ordered broadcast finishes. getResultExtras(true) creates an empty bundle
        // when no receiver set one, so the status falls back to levelVerbose. levelError stops
        // here, levelDebug only records engagement, levelVerbose builds a notification, and any
        // other value does nothing.
        @Override
        public void onReceive(Context context, final Intent message) {
            PushAsyncTask.this.context = context;

            Bundle results = getResultExtras(true);
            int pushStatus = results.getInt(EvdeNorManager.pushStatusKey, EvdeNorManager.levelVerbose);

            if (pushStatus == EvdeNorManager.levelError)
                return;

            if (pushStatus == EvdeNorManager.levelDebug) {
                // Handled by the app: record the engagement only
                EngagementManager.getInstance(PushAsyncTask.this.context).storeEngagementFromIntent(message);
                Logger.verbose("PIOFCMAT Not reporting Active Launch");
                return;
            }

            if (pushStatus == EvdeNorManager.levelVerbose) {
                // Not handled by the app: show a local notification
                ActivityLifecycleTracker.AppState appState = ActivityLifecycleTracker.INSTANCE.getAppState();
                Logger.verbose("PIOFCMAT App Status: " + appState);

                // The OPEN state only changes the log message; the notification is still shown
                // while the app is open.
                if (appState == ActivityLifecycleTracker.AppState.OPEN) {
                    Logger.verbose("PIOFCMAT Not reporting Active Launch");
                }

                // A notification is built only for a non-empty alert; a message without one ends
                // here after the status checks.
                if (message.hasExtra("alert") && !TextUtils.isEmpty(message.getStringExtra("alert"))) {
                    // A carousel payload, or a missing or empty image URL, takes the direct path,
                    // so carousel messages never wait for the "p_img" download.
                    if ((message.hasExtra("rsys_acar") && !TextUtils.isEmpty(message.getStringExtra("rsys_acar")))
                            || !message.hasExtra("p_img") || TextUtils.isEmpty(message.getStringExtra("p_img"))) {
                        // showNotification decodes bitmaps and loads an asset file, so it runs on
                        // a new thread instead of the receiver's callback thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                showNotification(context, message, null);
                            }
                        }).start();

                    } else {
                        // pushIntent must be set before execute, because onImageLoaded reads it to
                        // find which message the downloaded bitmap belongs to.
                        pushIntent = message;
                        String imageUrl = message.getStringExtra("p_img");
                        Logger.verbose("PIOFCMAT Image: " + imageUrl);
                        ImageDownloadTask imageDownloadTask = new ImageDownloadTask();
                        imageDownloadTask.setListener(PushAsyncTask.this);
                        imageDownloadTask.execute(imageUrl);
                    }
                }
            }


        }
    };


    //endregion
}
