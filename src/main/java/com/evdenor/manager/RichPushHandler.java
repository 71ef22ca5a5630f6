/*
 * Builds and drives carousel push notifications from Firebase data messages whose rsys_src value
 * is "orcl". onRemoteMessage filters such messages and passes them as an Intent to PushAsyncTask;
 * createCarouselNotification then downloads up to five images, scales them, draws page dots on
 * each and gives each its own click intent. The stored context, prefs and last builder link the
 * entry points, so init must run before the others, and createCarouselNotification before
 * rotateCarousel, which reads the image count it saves. rotateCarousel shows the next or previous
 * image with wrap-around and reposts the notification; handleNotificationClick cancels it and
 * opens the image's deeplink or the app.
 */
package com.evdenor.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton for carousel ("rich") push notifications. init must run first: most
 * methods read context or prefs, and the public paths log and return when context is null.
 */
enum RichPushHandler implements ParameterProvider {
    INSTANCE;

    /**
     * Set only by the first init call; later init calls leave both this and prefs unchanged, even
     * when given a different context.
     */
    private Context context;
    private PreferenceStore prefs;
    /**
     * The builder from the latest createCarouselNotification call. Below Android M, rotateCarousel
     * rebuilds the notification from it instead of reading the notification shade.
     */
    private NotificationCompat.Builder carouselBuilder;

    // Draws one page indicator dot per image near the bottom of the image.
    // The current page is drawn in a light color, the remaining pages in a dark one.
    private Bitmap drawPageIndicator(Bitmap image, int currentPage, int totalPages) {

        // The canvas draws straight into the passed bitmap, so the bitmap must be mutable and the
        // dots change it in place.
        Canvas canvas = new Canvas(image);
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        int indicatorRadius = 10; // px
        float indicatorWidth = 32.0f; // px
        float spacing = 40.0f; // px
        // Centres a row of totalPages × 32 px but steps by 40 px per dot. Example: width 384 and 3
        // pages give startX = 192 − 48 = 144, so dot centres fall at x = 144, 184 and 224.
        float startX = (canvasWidth / 2.0f) - (totalPages * indicatorWidth) / 2.0f;
        // Dot centres sit 19 px above the bottom edge; with a 10 px radius each dot spans from 9
        // to 29 px above it.
        float startY = canvasHeight - 19;

        Paint fillPaint = new Paint();
        // Alpha 178 of 255 draws the dots at about 70% opacity.
        fillPaint.setColor(Color.argb(178, 238, 238, 238));
        fillPaint.setAntiAlias(true);

        Paint borderPaint = new Paint();
        borderPaint.setColor(Color.argb(178, 68, 68, 68));
        borderPaint.setAntiAlias(true);

        canvas.save();
        // Pages count from 1, matching the page number buildCarousel passes, which starts at 1.
        for (int i = 1; i <= totalPages; i++) {
            if (i == currentPage) {
                canvas.drawCircle(startX, startY, indicatorRadius, fillPaint);
            } else {
                canvas.drawCircle(startX, startY, indicatorRadius, borderPaint);
            }
            startX += spacing;
        }
        canvas.restore();

        // Returns the same bitmap it drew on; buildCarousel ignores the return value and uses its
        // own reference.
        return image;

    }

    /**
     * Uses the expanded view stored on the notification. If it is absent, Android N and later
     * rebuild it from the notification and store it there, so changes to it are reposted. Below N
     * with no stored view, this returns null and callers skip the update.
     */
    private RemoteViews getBigContentView(Context context, Notification notification) {
        if (notification.bigContentView != null) {
            return notification.bigContentView;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Notification.Builder rebuilder = Notification.Builder.recoverBuilder(context, notification);
                // Storing the rebuilt view on the notification means rotateCarousel's changes land
                // on the object it then reposts.
                notification.bigContentView = rebuilder.createBigContentView();
                return notification.bigContentView;
            }
        }
        return null;
    }

    private String getPermissionsJson() {
        JSONArray permissions = new JSONArray();
        // The result is ["alerts"] when the user allows notifications for the app and []
        // otherwise.
        NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        if (compat.areNotificationsEnabled()) {
            permissions.put("alerts");
        }
        return permissions.toString();
    }

    /**
     * Returns null before init has supplied a context.
     */
    private Map<String, String> buildPermissionMap() {
        if (context == null) {
            Logger.verbose("PIONM gRC context is null, call init first.");
            return null;
        }
        Map<String, String> permMap = new HashMap<>();
        permMap.put("perm", getPermissionsJson());
        return permMap;
    }

    /**
     * Fills expandedLayout with one child view per loaded image and returns it, or returns null
     * when the JSON cannot be parsed, has no "images" array, or no image could be fetched and
     * decoded.
     */
    private RemoteViews buildCarousel(String imageJSON, RemoteViews expandedLayout, Intent imageIntent, int notificationId) {

        try {


            final JSONObject jsonObject = new JSONObject(imageJSON);
            final JSONArray imageArray = jsonObject.optJSONArray("images");
            // "to" is the flip interval in seconds, defaulting to 3, which becomes 3000 ms. It is
            // applied only below Android O; from O the nav buttons wired in
            // createCarouselNotification move between images.
            int flipInterval = jsonObject.optInt("to", 3);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                expandedLayout.setInt(IdResources.carousel, "setFlipInterval", flipInterval * 1000);
            }

            if (imageArray != null) {


                int length = imageArray.length();
                // Only the first five array entries are examined, even if some of them are
                // skipped. Example: with seven entries and entry 2 missing its url, four images at
                // most are loaded.
                if (length > 5) length = 5;

                // Insertion order keeps pages in JSON order. Each decode yields a new Bitmap
                // object, so every loaded image gets its own entry.
                Map<Bitmap, String> compositeData = new LinkedHashMap<>(5);
                for (int i = 0; i < length; i++) {
                    final JSONObject obj = imageArray.optJSONObject(i);
                    if (obj == null) {
                        Logger.verbose("PIONM pCJ obj at " + i + " is null");
                        continue;
                    }
                    final String url = obj.optString("url");
                    final String dl = obj.optString("dl");

                    Logger.verbose("PIONM pCJ Getting image.. " + url);
                    Logger.verbose("PIONM pCJ Deeplink: " + dl);

                    // optString returns "" for a missing key, so an entry needs both a non-empty
                    // url and a non-empty dl to be fetched.
                    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(dl)) {
                        try {
                            URL fetchUrl = new URL(url);

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inMutable = true;
                            Bitmap bitmap;
                            // try-with-resources closes the download stream even when decoding
                            // fails; a malformed URL and network errors both surface as
                            // IOException and skip only this image.
                            try (InputStream stream = fetchUrl.openStream()) {
                                bitmap = BitmapFactory.decodeStream(stream, null, options);
                            }
                            if (bitmap == null) {
                                Logger.verbose("PIONM pCJ Error decoding fetched image");
                            } else {
                                compositeData.put(bitmap, dl);
                            }

                        } catch (IOException e) {
                            Logger.verbose("PIONM pCJ Error fetching image: " + e.getMessage());
                        }
                    } else {
                        Logger.verbose("PIONM pCJ url/dl is null");

                    }
                }

                // Only images that were decoded count, and this number sets the dots drawn on each
                // image.
                int totalImages = compositeData.size();
                int page = 1;
                final Set<Map.Entry<Bitmap, String>> dataset = compositeData.entrySet();
                for (Iterator<Map.Entry<Bitmap, String>> iterator = dataset.iterator(); iterator.hasNext();) {

                    Map.Entry<Bitmap, String> datasetEntry = iterator.next();

                    Bitmap imageBitmap = datasetEntry.getKey();
                    String imageDeeplink = datasetEntry.getValue();
                    final RemoteViews imageView = new RemoteViews(context.getPackageName(), LayoutIds.item_carousel);

                    // resize the bitmap based on screen density
                    final Bitmap scaledBitmap = scaleBitmap(imageBitmap);

                    // draw page indicators on top of the image
                    drawPageIndicator(scaledBitmap, page, totalImages);

                    imageView.setImageViewBitmap(IdResources.image, scaledBitmap);

                    // explicitly set deep link data in image intent
                    Intent clickIntent = new Intent(context, PIORemoteViewClickReceiver.class);
                    // Copies every extra of the original push intent, then overrides click_src,
                    // notificationId and dl with this image's values.
                    clickIntent.replaceExtras(imageIntent);
                    clickIntent.putExtra("click_src" , "image");
                    clickIntent.putExtra("notificationId", notificationId);
                    clickIntent.putExtra("dl", imageDeeplink);

                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        flags |= PendingIntent.FLAG_IMMUTABLE;
                    }
                    // Intents to the same receiver differ only in extras, so they would match one
                    // PendingIntent. A distinct request code per image (the page number is added,
                    // as several images may be handled within one millisecond) keeps
                    // FLAG_UPDATE_CURRENT from giving every image the last image's deeplink.
                    final PendingIntent imagePendingIntent = PendingIntent.getBroadcast(
                            context,
                            (int) System.currentTimeMillis() + page,
                            clickIntent,
                            flags);

                    imageView.setOnClickPendingIntent(IdResources.image, imagePendingIntent);

                    expandedLayout.addView(IdResources.carousel, imageView);

                    page++;
                }


                // With no loaded image, carousel_image_count keeps its previous value and the
                // method falls through to return null.
                if (totalImages > 0) {
                    prefs.putInt("carousel_image_count", totalImages);
                    return expandedLayout;
                }

            } else {
                Logger.verbose("PIONM pCJ No images found in JSON");
            }

        } catch (JSONException e) {
            Logger.verbose("PIONM pCJ Error building carousel: " + e.getMessage());
        }

        return null;
    }

    private Bitmap scaleBitmap(Bitmap originalBitmap) {
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        // The height limit is 192 dp converted to pixels, while the width limit stays at 384 px.
        // Example: densityDpi 480 gives maxHeight 576 and ratioMax ≈ 0.67; a 1000×500 bitmap
        // (ratio 2) takes the else branch and becomes 384×192.
        int maxHeight = 192 * densityDpi / 160;
        int maxWidth = 384;

        float ratioBitmap = (float) originalBitmap.getWidth() / (float) originalBitmap.getHeight();
        float ratioMax = (float) maxWidth / (float) maxHeight;

        int finalWidth = maxWidth;
        int finalHeight = maxHeight;
        // If the bitmap is narrower than the limit box, height is pinned to maxHeight and width
        // shrinks; otherwise width is pinned to maxWidth and height follows the ratio.
        if (ratioMax > ratioBitmap) {
            finalWidth = (int) ((float) maxHeight * ratioBitmap);
        } else {
            finalHeight = (int) ((float) maxWidth / ratioBitmap);
        }

        return Bitmap.createScaledBitmap(originalBitmap, finalWidth, finalHeight, true);
    }

    RemoteViews createCarouselNotification(Intent remoteIntent, int notificationId, NotificationCompat.Builder builder) {

        // Saved before the images load so that rotateCarousel below Android M can rebuild this
        // notification.
        carouselBuilder = builder;

        final RemoteViews expandedLayout = new RemoteViews(context.getPackageName(), LayoutIds.notification_carousel_layout);
        // The carousel JSON comes from the "rsys_acar" extra of the push intent, and the whole
        // intent is handed on so each image's click intent can copy its extras.
        final RemoteViews compositeLayout = buildCarousel(remoteIntent.getStringExtra("rsys_acar"), expandedLayout, remoteIntent, notificationId);
        if (compositeLayout != null) {

            Logger.verbose("PIONM bC creating notif with id: " + notificationId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // set pending intent for left navigation button
                final Intent leftNavIntent = new Intent(context, PIORemoteViewClickReceiver.class);
                leftNavIntent.putExtra("nav_id", IdResources.notification_nav_left);
                leftNavIntent.putExtra("click_src" , "nav");
                leftNavIntent.putExtra("notificationId", notificationId);
                // Request codes 3001 + id and 4002 + id keep the left and right buttons on
                // separate PendingIntents per notification; for id 5 they are 3006 and 4007.
                PendingIntent navLeftPendingIntent = PendingIntent.getBroadcast(context, 3001 + notificationId, leftNavIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                compositeLayout.setOnClickPendingIntent(IdResources.notification_nav_left, navLeftPendingIntent);
                

                // set pending intent for right navigation button
                Intent rightNavIntent = new Intent(context, PIORemoteViewClickReceiver.class);
                rightNavIntent.putExtra("click_src" , "nav");
                rightNavIntent.putExtra("nav_id", IdResources.notification_nav_right);
                rightNavIntent.putExtra("notificationId", notificationId);
                PendingIntent navRightPendingIntent = PendingIntent.getBroadcast(context, 4002 + notificationId, rightNavIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                compositeLayout.setOnClickPendingIntent(IdResources.notification_nav_right, navRightPendingIntent);

                // 0 is the default notification priority.
                builder.setPriority(0);
            }

        }

        // A null result means no carousel could be built; the builder is still stored in
        // carouselBuilder.
        return compositeLayout;
    }

    @Override
    public Map<String, String> getParams(EventType type) {
        // Supplies the notification permission map only for REGISTER events; every other event
        // type gets null.
        if (type == EventType.REGISTER) {
            return buildPermissionMap();
        }
        return null;
    }

    /**
     * Return the active notification from notification shade.
     * @param id the id to search the notification for
     * @return android notification object.
     */
    public Notification findActiveNotification(int id) {

        // getActiveNotifications needs Android M or later, which is why rotateCarousel only calls
        // this method from M on. It also needs init to have stored a context.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification sbn: notifications) {
            if (sbn.getId() == id) return sbn.getNotification();
        }
        return null;
    }

    // Handle a click on a carousel image: dismiss the notification and open
    // the deeplink (`dl`), or fall back to launching the app.
    void handleNotificationClick(Context context, Intent clickIntent) {
        // Clicks without a "dl" extra are ignored. The notification is cancelled through the
        // context stored by init, while the shade broadcast and launch use the context passed in.
        if (clickIntent.hasExtra("dl")) {
            // A missing notificationId extra gives −1.
            int notificationId = clickIntent.getIntExtra("notificationId", -1);

            final NotificationManagerCompat compat = NotificationManagerCompat.from(this.context);
            compat.cancel(notificationId);

            // Close the notification shade. From Android 12 the system closes it itself and
            // refuses this broadcast from apps.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }

            String deeplink = clickIntent.getStringExtra("dl");
            Logger.verbose("PIONM hIC Launching " + deeplink);

            Intent launchIntent;
            // A dl extra that is present but empty falls back to the app's launcher activity,
            // which receives all of the click intent's extras.
            if (!TextUtils.isEmpty(deeplink)) {
                launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setData(Uri.parse(deeplink));
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                launchIntent = new Intent(this.context, EvdeNorActivityLauncher.class);
                launchIntent.putExtra("evdeNorLaunchSource", "pushNotification");
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchIntent.putExtras(clickIntent);
            }

            try {
                // With no activity to handle the deeplink URI, the failure is logged and nothing
                // opens.
                context.startActivity(launchIntent);
            } catch (ActivityNotFoundException anfe) {
                Logger.verbose("PIONM hIC " + anfe.getMessage());
            }
        }
    }

    void onRemoteMessage(RemoteMessage remoteMessage) {
        Logger.verbose("PIONM hM");

        if (context == null) {
            Logger.verbose("PIONM hM Context is null... call init() first");
            return;
        }

        if (remoteMessage == null) {
            Logger.verbose("PIONM hM remoteMessage is null");
            return;
        }

        // Only messages marked as rich push are handled here; all others are left to other
        // handlers.
        if (!isRichPushMessage(remoteMessage)) {
            Logger.verbose("PIONM hM Ignoring message");
            return;
        }

        // Copies the message data into an Intent with the FCM receive action, so PushAsyncTask
        // gets it in intent form.
        Intent intent = new Intent(remoteMessage.toIntent());
        intent.setAction("com.google.android.c2dm.intent.RECEIVE");
        // tag the origin of the notification
        intent.putExtra("fr", "fcmis");
        // execute the task passing the rich info
        new PushAsyncTask(context.getApplicationContext()).execute(intent);
    }

    void init(Context context) {
        // First call wins; this guard is what makes the context and prefs stable for the other
        // methods.
        if (this.context == null) {
            this.context = context;
            this.prefs = new PreferenceStore(this.context);
        }
    }

    boolean isRichPushMessage(RemoteMessage remoteMessage) {
        Logger.verbose("PIONM iRP");
        if (remoteMessage != null) {
            final Map<String, String> payload = remoteMessage.getData();
            if (payload != null && payload.containsKey("rsys_src")) {
                final String value = payload.get("rsys_src");
                // The "orcl" marker is compared ignoring letter case; a missing, empty or
                // different rsys_src value means the message is not rich push.
                if (!TextUtils.isEmpty(value) && value.equalsIgnoreCase("orcl")) {
                    return true;
                }
            }
        }

        return false;
    }

    boolean isRichPushDelayed() {
        return this.prefs.getBoolean("IS_RICHPUSHDELAY");
    }

    /**
     * Both values use fixed keys, so a later call overwrites an earlier delayed push.
     */
    void saveDelayedRichPush(String richpushCommand, String eventToken) {
        this.prefs.putString("delayedRichPush", richpushCommand);
        this.prefs.putString("delayedRichPush_ei", eventToken);
    }

    Bitmap tintBitmap(Bitmap bitmap , int color) {
        Paint paint = new Paint();
        // SRC_IN keeps each pixel's alpha from the source and replaces its colour, so opaque areas
        // take the given colour and transparent areas stay transparent.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        // Draws into a new ARGB_8888 bitmap of the same size, leaving the passed bitmap unchanged.
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);
        canvasResult.drawBitmap(bitmap, 0, 0, paint);
        return bitmapResult;
    }

    void rotateCarousel(Context ctx, int notificationId, boolean next, boolean previous) {

        Logger.verbose("PIONM uCI");
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notification = findActiveNotification(notificationId);
        } else {
            // Below M this depends on createCarouselNotification having stored a builder earlier.
            notification = this.carouselBuilder.build();
        }

        if (notification != null) {

            // A null view means the expanded layout is unavailable, and the click changes nothing.
            RemoteViews views = getBigContentView(ctx, notification);

            if (views != null) {

                // Example: with 3 images the last index is 2; at position 2, next wraps to 0, and
                // at position 0, previous wraps to 2. With neither flag set, the current position
                // is shown again.
                int imageCount = prefs.getInt("carousel_image_count");
                int lastImageIndex = imageCount - 1;
                int imagePos = prefs.getInt("carousel_position");

                if (next) {
                    // advance, wrapping around to the first image
                    imagePos += 1;
                    if (imagePos > lastImageIndex) imagePos = 0;
                } else if (previous) {
                    // go back, wrapping around to the last image
                    imagePos -= 1;
                    if (imagePos < 0) imagePos = lastImageIndex;
                }

                views.setDisplayedChild(IdResources.carousel, imagePos);

                // Saving the position lets the next click continue from the image now shown.
                prefs.putInt("carousel_position", imagePos);

                final NotificationManagerCompat compat = NotificationManagerCompat.from(ctx);
                // Posting with the same id replaces the shown notification, so the updated
                // expanded view appears in place.
                compat.notify(notificationId, notification);
            }
        }
    }
}
