/*
 * getInstance alone configures the SDK from the test config asset. It stores the user id,
 * accountToken, project_id and apiHost, registers a connectivity receiver and leaves the app state
 * CLOSED. loadConfigFile reports to its ErrorCallback once per call: null on success, or the
 * ConfigError met first. These tests start no back end.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartAndConfigTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final List<Exception> errors = new ArrayList<>();

    /**
     * Collects each report, including the null that means success.
     */
    private final ErrorCallback callback = errors::add;

    @Test
    public void startConfiguresFromTheAssetAndRegistersItsParts() {
        EvdeNorManager manager = EvdeNorManager.getInstance(app);

        assertEquals("ABC123_android", manager.getUserId());
        PreferenceStore prefs = new PreferenceStore(app);
        assertEquals("acct-token-1", prefs.getString("accountToken"));
        assertEquals("123456789", prefs.getString("project_id"));
        assertEquals("127.0.0.1:" + Integer.getInteger("standin.port"), prefs.getString("apiHost"));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        // No activity has been started, so the tracker still reports CLOSED.
        assertEquals(ActivityLifecycleTracker.AppState.CLOSED, ActivityLifecycleTracker.INSTANCE.getAppState());
    }

    @Test
    public void loadConfigFileReportsSuccessWithNull() {
        EvdeNorManager.getInstance(app).loadConfigFile("evdenor_config.json", callback);

        assertEquals(1, errors.size());
        // A null report is how success is signalled.
        assertNull(errors.get(0));
        assertEquals("ABC123_android", EvdeNorManager.getInstance(app).getUserId());
    }

    @Test
    public void loadConfigFileReportsEachConfigError() {
        EvdeNorManager manager = EvdeNorManager.getInstance(app);
        // Each call has reported by the time the next line runs, since nothing is awaited. The
        // failing inputs in order are an empty name, a missing file, a file without an api key and
        // a file without a token.
        manager.loadConfigFile("", callback);
        manager.loadConfigFile("missing.json", callback);
        manager.loadConfigFile("no_apikey_config.json", callback);
        manager.loadConfigFile("no_token_config.json", callback);

        assertEquals(ConfigError.MISSING_CONFIG_FILENAME.getMessage(), errors.get(0).getMessage());
        assertEquals(ConfigError.FILE_UNREADABLE.getMessage(), errors.get(1).getMessage());
        assertEquals(ConfigError.INVALID_APIKEY.getMessage(), errors.get(2).getMessage());
        assertEquals(ConfigError.INVALID_ACCOUNT_TOKEN.getMessage(), errors.get(3).getMessage());
    }
}
