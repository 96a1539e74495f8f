/*
 * Runs the app's start path under Robolectric and prints what it produced. With usage access
 * allowed and overlay drawing granted, the launcher activity starts the lock service. The test
 * then builds that service from the recorded intent and runs create and one start command. It
 * prints the activity class, the service class and the foreground notification's title and text,
 * then destroys the service.
 */
package com.belnodor.applock;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/** Starts the app in its host, Robolectric: mvn -q test -Dtest=AppStart */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        LaucherPermition activity = Robolectric.buildActivity(LaucherPermition.class).setup().get();
        // Robolectric records the service start instead of running the service, so the service is
        // driven by hand here.
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<lockServic> service = Robolectric.buildService(lockServic.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("service: " + started.getComponent().getClassName());
        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
        service.destroy();
    }
}
