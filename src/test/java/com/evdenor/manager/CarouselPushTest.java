/*
 * Drives a carousel push end to end. Three PNG images are served by the back end, and their URLs
 * and deep links go into the rsys_acar JSON. The expanded view of the posted notification is then
 * inflated so it can be clicked. Each arrow click saves the new position under carousel_position,
 * and tapping an image must cancel the notification and open that image's deep link.
 */
package com.evdenor.manager;

import static com.evdenor.manager.PushTestSupport.*;
import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarouselPushTest extends BackEndTestBase {

    @Test
    public void carouselShowsTheImagesOpensTheTappedOneAndRotates() throws Exception {
        StringBuilder images = new StringBuilder();
        for (String name : new String[] {"one", "two", "three"}) {
            String url = backEnd.putContent("/content/" + name + ".png", "image/png", png(300, 150));
            // A comma goes only before the second and later entries, so the three names give a
            // valid list of url and dl objects inside the images array.
            images.append(images.length() == 0 ? "" : ",").append("{\"url\":\"").append(url).append("\",\"dl\":\"shop://").append(name).append("\"}");
        }
        startSdk().handleMessage(push("title", "Looks", "alert", "Swipe through", "rsys_acar", "{\"images\":[" + images + "]}"));

        waitFor(() -> shown().size() == 1);
        // The big content view is applied into a throwaway FrameLayout, which turns the
        // RemoteViews into real views that can be clicked.
        View view = shown().get(0).bigContentView.apply(app(), new FrameLayout(app()));
        ViewFlipper carousel = view.findViewById(R.id.carousel);
        assertEquals(3, carousel.getChildCount());
        PreferenceStore prefs = new PreferenceStore(app());

        // From position 0, left wraps to the last index, 2 of 3, and right from 2 wraps back to 0,
        // so rotation is modular in both directions.
        view.findViewById(R.id.notification_nav_left).performClick();
        waitFor(() -> prefs.getInt("carousel_position") == 2);
        view.findViewById(R.id.notification_nav_right).performClick();
        waitFor(() -> prefs.getInt("carousel_position") == 0);

        carousel.getChildAt(1).performClick();
        waitFor(() -> shown().isEmpty());
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("shop://two", opened.getDataString());
    }
}
