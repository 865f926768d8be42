package com.bd.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void deviceHashIsAnMd5KeptAcrossCalls() {
        Context context = RuntimeEnvironment.getApplication();
        String hash = Utils.getDeviceHash(context);
        assertTrue(hash, hash.matches("[0-9a-f]{32}"));
        assertEquals(hash, Utils.getDeviceHash(context));
        assertNull(Utils.getDeviceHash(null));
    }
}
