/*
 * Robolectric tests for the start-up chain: the launcher's permission steps, the lock service's
 * foreground notification, and the service starting again after boot, an alarm and task removal.
 * Each test works on the Robolectric application and the activities and services it records as
 * started.
 */
package com.belnodor.applock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class LaucherPermitionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Pops the oldest recorded service start, so each call checks one more start.
     */
    private void assertServiceStarted() {
        assertEquals(lockServic.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Sets the usage-stats app-op for this app, then creates, starts and resumes a fresh launcher
     * activity, which acts in onCreate.
     */
    private void launchWithUsageAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), mode);
        Robolectric.buildActivity(LaucherPermition.class).setup();
    }

    @Test
    public void startsTheLockServiceOnceBothRightsAreGranted() {
        // Denied usage access sends the user to its settings before the overlay right is checked;
        // with usage allowed but no overlay right, the overlay screen opens and no service starts.
        launchWithUsageAccess(AppOpsManager.MODE_IGNORED);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        launchWithUsageAccess(AppOpsManager.MODE_ALLOWED);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());
        // Only with both rights does the third launch start the service.
        ShadowSettings.setCanDrawOverlays(true);
        launchWithUsageAccess(AppOpsManager.MODE_ALLOWED);
        assertServiceStarted();
    }

    @Test
    public void runsInTheForegroundWithAnOngoingNotification() {
        // create alone is enough, because the notification is expected from onCreate rather than
        // from a start command.
        ServiceController<lockServic> service = Robolectric.buildService(lockServic.class).create();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        service.destroy();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.ppfg), notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must open the launcher activity.
        assertEquals(LaucherPermition.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void comesBackAfterBootAlarmAndKill() throws Exception {
        // The boot broadcast is delivered on the main looper, so the looper is idled before the
        // check.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertServiceStarted();

        ServiceController<lockServic> service = Robolectric.buildService(lockServic.class).create();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Polls up to 100 times, 20 ms apart (about 2 s), until the service has scheduled an
        // alarm.
        for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(20);
        }
        service.destroy();
        // The alarm fires after destroy, which shows that the alarm alone starts the service
        // again.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertServiceStarted();

        // onTaskRemoved must schedule an RTC_WAKEUP alarm about ten seconds ahead; the 9 to 11 s
        // window allows for timing, so now = 1000 ms accepts trigger times from 10000 to 12000.
        long now = System.currentTimeMillis();
        service.get().onTaskRemoved(null);
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(alarm -> alarm.type == AlarmManager.RTC_WAKEUP
                && alarm.triggerAtTime >= now + 9000 && alarm.triggerAtTime <= now + 11000));
    }
}
