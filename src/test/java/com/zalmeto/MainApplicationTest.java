/*
 * Checks under Robolectric that the started application has created the service reminder
 * notification channel, with its expected name and default importance, and has initialized the
 * MMKV store.
 */
package com.zalmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startCreatesTheNotificationChannelAndTheStore() {
        // Robolectric creates the application before the test runs, so its startup work has
        // already happened here.
        MainApplication app = MainApplication.getInstance();
        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel("service_reminder_category");
        assertNotNull(channel);
        // The expected name is the Chinese label for service reminders.
        assertEquals("服务提醒", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        assertNotNull(MMKV.defaultMMKV()); // throws unless start initialized the store
    }
}
