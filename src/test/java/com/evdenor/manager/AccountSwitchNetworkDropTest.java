/*
 * With RequestWorker holding requests, loadConfigFile switches to another account, the device goes
 * offline and the connectivity broadcast is delivered. After release, the switch must still report
 * once, without error, under the new account's user id.
 */
package com.evdenor.manager;

import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountSwitchNetworkDropTest extends BackEndTestBase {

    @Test
    public void aNetworkDropWhileTheUnregisterIsUnansweredLeavesItToItsAnswer() {
        EvdeNorManager manager = startSdk();
        List<Exception> told = new ArrayList<>();
        RequestWorker.hold();
        manager.loadConfigFile("other_account_config.json", told::add);
        setOnline(false);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the connectivity broadcast while requests are still
        // held.
        shadowOf(Looper.getMainLooper()).idle();
        RequestWorker.release();

        waitFor(() -> told.size() == 1);
        assertNull(told.get(0));
        assertEquals("XYZ789_android", manager.getUserId());
    }
}
