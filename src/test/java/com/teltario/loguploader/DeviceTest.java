package com.teltario.loguploader;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test on the device that Device lays out, cleaned after. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {
    protected Application app;

    @Before
    public void setUpDevice() throws Exception {
        app = Device.setUp();
    }

    @After
    public void tearDownDevice() throws Exception {
        Device.tearDown();
    }
}
