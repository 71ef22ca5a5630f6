/*
 * Two tests. One declares three typed attributes, sets a value for each and reads them back from
 * the registration the back end stores. The other checks the ValidationException messages for a
 * bad key, an empty label and a value of the wrong type.
 */
package com.evdenor.manager;

import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttributesTest extends BackEndTestBase {

    @Test
    public void savedAttributesReRegisterWithTheirValues() throws Exception {
        EvdeNorManager manager = startSdk();
        manager.setCustomAttribute("fav_team", "Favourite team", PreferenceItem.PreferenceType.STRING);
        manager.setCustomAttribute("age", "Age", PreferenceItem.PreferenceType.NUMBER);
        manager.setCustomAttribute("vip", "VIP", PreferenceItem.PreferenceType.BOOLEAN);

        assertTrue(manager.setStringAttribute("fav_team", "Lions"));
        assertTrue(manager.setNumericAttribute("age", 41.5));
        assertTrue(manager.setBooleanAttribute("vip", true));
        // The wait is for "vip", the last value set, to appear in npref, so the registration read
        // below already includes it.
        waitFor(() -> backEnd.registration(manager.getDeviceToken()) != null
                && backEnd.registration(manager.getDeviceToken()).get("npref").contains("vip"));

        JSONObject npref = new JSONObject(backEnd.registration(manager.getDeviceToken()).get("npref"));
        assertEquals("Lions", npref.getString("fav_team"));
        // A delta of 0 demands exactly 41.5 back.
        assertEquals(41.5, npref.getDouble("age"), 0);
        assertTrue(npref.getBoolean("vip"));
    }

    @Test
    public void badKeysLabelsAndValueTypesAreRejected() throws Exception {
        EvdeNorManager manager = startSdk();
        // fav-team fails only on its key: the same label and type pass with fav_team elsewhere in
        // this class.
        assertEquals("Invalid Key", assertThrows(ValidationException.class, () ->
                manager.setCustomAttribute("fav-team", "Favourite team", PreferenceItem.PreferenceType.STRING)).getMessage());
        assertEquals("Invalid Label", assertThrows(ValidationException.class, () ->
                manager.setCustomAttribute("fav_team", "", PreferenceItem.PreferenceType.STRING)).getMessage());

        manager.setCustomAttribute("age", "Age", PreferenceItem.PreferenceType.NUMBER);
        // age was declared NUMBER, so a String value is refused.
        assertEquals("value type different from the type declared.", assertThrows(ValidationException.class, () ->
                manager.setStringAttribute("age", "forty")).getMessage());
    }
}
