/*
 * Checks the SDK logger under the evdenor tag. At INFO the start-up line with the SDK version is
 * logged and nothing verbose. At VERBOSE, each isEvdeNorMessage call logs PIONM iRP. After
 * setDebugMode(false), a further call adds no second copy.
 */
package com.evdenor.manager;

import static com.evdenor.manager.PushTestSupport.*;
import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    /**
     * Collects the message texts of one priority from Robolectric's captured log for the tag.
     */
    static List<String> logged(int type) {
        return ShadowLog.getLogsForTag("evdenor").stream().filter(l -> l.type == type).map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void loggerFiltersByLevelAndDebugModeTurnsItOff() {
        EvdeNorManager.setLogLevel(Log.INFO);
        EvdeNorManager manager = startSdk();
        assertEquals("Push IO Manager - " + EvdeNorManager.getSdkVersion(), logged(Log.INFO).get(0));
        assertTrue(logged(Log.VERBOSE).isEmpty());

        EvdeNorManager.setLogLevel(Log.VERBOSE);
        manager.isEvdeNorMessage(push());
        // Counting exact matches rather than the list size keeps other verbose lines from
        // affecting the check.
        assertEquals(1, logged(Log.VERBOSE).stream().filter("PIONM iRP"::equals).count());

        EvdeNorManager.setDebugMode(false);
        manager.isEvdeNorMessage(push());
        // The count is still one after the second call, so with debug mode off the line was not
        // logged again.
        assertEquals(1, logged(Log.VERBOSE).stream().filter("PIONM iRP"::equals).count());
    }
}
