package com.evdenor.manager;

import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evdenor.backend.BackEndStandIn;
import com.evdenor.manager.callbacks.ResultCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private BackEndStandIn backEnd;
    private final List<String> results = new ArrayList<>();
    private final ResultCallback callback = new ResultCallback() {
        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onFailure(String error) {
            results.add(error);
        }
    };

    @Before
    public void setUp() throws Exception {
        backEnd = startBackEnd();
    }

    @After
    public void tearDown() {
        backEnd.stop();
    }

    @Test
    public void refreshStateRegistersTheDeviceWithItsToken() {
        EvdeNorManager manager = startSdk();
        manager.setHandler(callback);
        manager.refreshState();

        waitFor(() -> !results.isEmpty());
        assertEquals("success", results.get(0));
        Map<String, String> form = backEnd.registration(manager.getDeviceToken());
        assertNotNull(form);
        assertEquals(new PreferenceStore(app()).getString("registration_key"), form.get("dt"));
        assertEquals(ConfigManager.getSdkVersion(), form.get("libv"));
    }
}
