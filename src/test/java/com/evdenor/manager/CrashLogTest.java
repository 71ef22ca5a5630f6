/*
 * Checks that exceptions thrown inside trackEventWithParams are written as .piotrace files in the
 * app files directory, with at most ten kept. Tracking an explicit app open then uploads them all
 * in one report and deletes the files.
 */
package com.evdenor.manager;

import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest extends BackEndTestBase {

    private String[] traces() {
        return app().getFilesDir().list((dir, name) -> name.endsWith(".piotrace"));
    }

    @Test
    public void exceptionsInsideTheSdkAreSavedAndUploadedOnTheNextAppOpen() throws Exception {
        EvdeNorManager manager = startSdk();
        // An attribute whose toString throws makes the SDK fail while turning the params into
        // event data.
        Object broken = new Object() {
            @Override
            public String toString() {
                throw new IllegalStateException("broken attribute");
            }
        };
        // Eleven failures but only ten files expected: the count of stored traces is capped at
        // ten.
        for (int i = 0; i < 11; i++) {
            manager.trackEventWithParams("crash", Collections.singletonMap("bad", broken));
        }
        assertEquals(10, traces().length);

        manager.trackEvent("$ExplicitAppOpen");
        // The files vanishing marks the end of the upload. The "ce" body's crashLogs array must
        // hold all ten, each with the thrown message in its stack trace.
        waitFor(() -> traces().length == 0);
        JSONObject report = new JSONObject(backEnd.received("ce").get(0).body);
        assertEquals(10, report.getJSONArray("crashLogs").length());
        assertTrue(report.getJSONArray("crashLogs").getJSONObject(0).getString("stackTrace").contains("broken attribute"));
    }
}
