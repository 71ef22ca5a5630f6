/*
 * JUnit runs the @Before method ahead of each test and the @After one after it, so every test gets
 * a fresh back end in backEnd.
 */
package com.evdenor.manager;

import com.evdenor.backend.BackEndStandIn;

import org.junit.After;
import org.junit.Before;

/** A test against the back-end stand-in: started before each test and stopped after it. */
abstract class BackEndTestBase {

    BackEndStandIn backEnd;

    @Before
    public void startBackEndStandIn() throws Exception {
        backEnd = SdkTestSupport.startBackEnd();
    }

    @After
    public void stopBackEndStandIn() {
        backEnd.stop();
    }
}
