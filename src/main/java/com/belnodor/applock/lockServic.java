/*
 * Runs as a sticky foreground service that polls the front app on a Timer and, when a lock rule
 * matches, draws a pattern or PIN overlay over it through WindowManager. Each tick of the task
 * built in lockCheck reads the current package with currentPakgname and combines islock,
 * recentAppTrue and unisatalledAppTrue. It records the last handled package in the "oldlok"
 * preference, so that package is skipped until a different one comes to the front. launche posts
 * the overlay to the main looper, then holds the timer thread until the home launcher is in front
 * before posting its removal. onCreate must run first: it loads the preferences, picks the poll
 * period, posts the notification and registers the receivers that onDestroy unregisters.
 */
package com.belnodor.applock;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationCompat;

import com.belnodor.applock.reciver.ChecqeReciver;
import com.belnodor.applock.reciver.ReBootReciver;
import com.belnodor.applock.reciver.ScreenOnOffReciever;
import com.belnodor.applock.reciver.YourReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class lockServic extends Service {
    /**
     * Single background thread that runs the polling task; onDestroy cancels it and sets it to
     * null.
     */
    private Timer timer = new Timer();
    private ArrayList<ResolveInfo> mList;
    private SharedPreferences sp;
    /**
     * Package read on the latest tick; islock, recentAppTrue and unisatalledAppTrue compare
     * against this field, so it is set before they are called.
     */
    private String foregroundApp = "";
    private WindowManager.LayoutParams params;
    /**
     * Root view of the latest overlay; the home, recents and launche removal paths all remove this
     * same view.
     */
    private RelativeLayout rv;
    private WindowManager wm;
    /**
     * Poll period in milliseconds; onCreate overwrites it before lockCheck schedules with it.
     */
    private int time = 500;
    private BroadcastReceiver screenReceiver, packageAddedReceiver, rebootReceiver;
    private SharedPreferences.Editor editor;

    private void lockCheck() {
        // Runs on the Timer thread, not the main thread, so all view work is handed to the main
        // looper inside launche.
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                // On M and later each tick re-arms a one-shot alarm to ChecqeReciver 60 * 1000 ms
                // ahead, so while ticks keep coming the alarm keeps being pushed back.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent alarm = new Intent(getApplicationContext(), ChecqeReciver.class);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 5333, alarm, 0);
                    AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 60), pendingIntent);
                }
                // "on" defaults to true, so polling stays active unless the preference is
                // explicitly stored as false.
                if (sp.getBoolean("on", true)) {
                    foregroundApp = currentPakgname();
                    // Any of the three rules is enough; all three are evaluated even when the
                    // front app is excluded below.
                    boolean finallock = islock() || recentAppTrue() || unisatalledAppTrue();
                    // This app's own package is never locked, and a package equal to "oldlok" is
                    // skipped, so an app already handled stays open while it is in front.
                    if (!foregroundApp.equals(getPackageName()) && !foregroundApp.equals(sp.getString("oldlok", ""))) {
                        Log.e("Sp", sp.getString("oldlok", ""));
                        if (finallock) {
                            Log.e("app str", "2");
                            // In screenlock mode "oldlok" is not written; instead the per-package
                            // "<pkg>pattern" flag, default true, gates the lock, and
                            // patterLockView stores it as false after a correct pattern.
                            if (sp.getBoolean("screenlock", false)) {
                                if (sp.getBoolean(foregroundApp + "pattern", true)) {
                                    launche(foregroundApp);
                                }
                            } else {
                                // Stored before launching so later ticks skip this package while
                                // it stays in front.
                                editor.putString("oldlok", foregroundApp);
                                editor.commit();
                                Log.e("app str", "3");
                                launche(foregroundApp);
                            }
                        } else {
                            // An unlocked app also becomes "oldlok"; switching from a locked app
                            // to an unlocked one and back makes the locked one eligible again.
                            editor.putString("oldlok", foregroundApp);
                            editor.commit();
                        }
                    }

                }

            }
        };
        // First run after 1 ms, then every time ms with fixed delay, so a tick held inside launche
        // postpones every later tick.
        timer.schedule(doAsynchronousTask, 1, time);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = sp.edit();
        // 200 ms where currentPakgname reads usage events, 500 ms on older releases that read the
        // running task list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            time = 200;
        } else {
            time = 500;
        }
        // Called before lockCheck, so startForeground happens before polling begins.
        notificat();
        lockCheck();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenOnOffReciever();
        registerReceiver(screenReceiver, filter);
        IntentFilter rebootFilter = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
        rebootFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        rebootFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        rebootFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        rebootFilter.addAction("android.intent.action.QUICKBOOT_POWERON");
        rebootFilter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
        rebootReceiver = new ReBootReciver();
        registerReceiver(rebootReceiver, rebootFilter);
        // ACTION_PACKAGE_ADDED broadcasts carry a package: URI, so the filter needs this data
        // scheme to match them.
        IntentFilter newAppInstallIntent = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        newAppInstallIntent.addDataScheme("package");
        packageAddedReceiver = new YourReceiver();
        registerReceiver(packageAddedReceiver, newAppInstallIntent);
        HardwareKeyWatcher keyWatcher = new HardwareKeyWatcher(this);
        // Home and recents presses remove the overlay; removeView throws when rv is null or not
        // attached, and the empty catch absorbs that.
        keyWatcher.setOnHardwareKeysPressedListener(new HardwareKeyWatcher.OnHardwareKeysPressedListener() {
            @Override
            public void onHomePressed() {
                try {
                    if (wm != null) {
                        wm.removeView(rv);
                    } else {
                        wm = null;
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onRecentAppsPressed() {
                try {
                    if (wm != null) {
                        wm.removeView(rv);
                    } else {
                        wm = null;
                    }
                } catch (Exception e) {

                }
            }
        });
        keyWatcher.startWatch();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the start
        // intent itself is not read.
        return START_STICKY;
    }

    /**
     * Resolves the default HOME activity; its package is the exit condition launche waits for.
     */
    String launcher() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.activityInfo.packageName;
    }


    /**
     * Called from the Timer thread with the package to cover; both posted runnables run later on
     * the main thread while this call keeps the timer thread busy.
     */
    private void launche(final String packageName) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                params = new WindowManager.LayoutParams();
                // Overlay window type depends on the release: TYPE_APPLICATION_OVERLAY from O,
                // TYPE_PHONE before; both use the same flags to show over the keyguard and fill
                // the screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                            PixelFormat.TRANSLUCENT);
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                            PixelFormat.TRANSLUCENT);
                }

                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                rv = new RelativeLayout(lockServic.this);
                // "p" true selects the pattern screen, otherwise the PIN screen; both receive wm
                // so they can remove rv themselves after a correct entry.
                if (sp.getBoolean("p", false)) {
                    new patterLockView(rv, packageName, lockServic.this, wm);
                } else {
                    new pinlockvews(rv, packageName, lockServic.this, wm);
                }
                wm.addView(rv, params);
            }
        });

        // Wait until the user has gone back to the home screen before removing the overlay
        while (true) {
            // Each pass calls currentPakgname and launcher again, and no further ticks run until
            // the two match.
            if (currentPakgname().equals(launcher())) {
                break;
            }
        }
        // Main-looper posts run in order, so this removal always runs after the addView posted
        // above, even if the launcher was already in front.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (wm != null) {
                        wm.removeView(rv);
                    } else {
                        wm = null;
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Guards a second onDestroy call, since the field is set to null after cancelling.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        // Unregisters the three receivers that onCreate registers.
        unregisterReceiver(screenReceiver);
        unregisterReceiver(packageAddedReceiver);
        unregisterReceiver(rebootReceiver);
        super.onDestroy();
        Log.e("Check", "Service Destroy");
    }

    /**
     * Lists launcher activities and returns true only when foregroundApp is one of them and its
     * preference value is "Lock"; the default is the package name itself, so a package with no
     * entry never matches. Example: "com.x" stored as "Lock" with foregroundApp "com.x" gives
     * true.
     */
    boolean islock() {
        PackageManager pm = getApplicationContext().getPackageManager();
        Intent mIntent = new Intent(Intent.ACTION_MAIN);
        mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mList = (ArrayList<ResolveInfo>) pm.queryIntentActivities(mIntent, 0);
        boolean locked = false;
        for (ResolveInfo app : mList) {
            if (sp.getString(app.activityInfo.applicationInfo.packageName, app.activityInfo.applicationInfo.packageName).equals("Lock")) {
                locked = foregroundApp.equals(app.activityInfo.applicationInfo.packageName);
                if (locked) {
                    break;
                }
            }
        }
        return locked;
    }

    /**
     * From Lollipop, scans usage events from 30 s back to 10 s ahead and keeps the last
     * MOVE_TO_FOREGROUND package; with no such event in that window it returns "". Older releases
     * read the top activity of the first running task.
     */
    String currentPakgname() {
        String currentApp = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            UsageEvents.Event event = new UsageEvents.Event();
            UsageEvents usageEvents = usm.queryEvents(time - 1000 * 30, System.currentTimeMillis() + 1000 * 10);
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    currentApp = event.getPackageName();
                }
            }
            if (!TextUtils.isEmpty(currentApp)) return currentApp;
        } else {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            currentApp = tasks.get(0).topActivity.getPackageName();
        }
        return currentApp;
    }

    /**
     * When "rt" (default false) is set, treats the system UI package in front as locked, which
     * covers the recents screen.
     */
    boolean recentAppTrue() {
        boolean ru = false;
        if (sp.getBoolean("rt", false)) {
            ru = foregroundApp.equals("com.android.systemui");
        }
        return ru;
    }


    /**
     * "unistall" defaults to true; it then matches a fixed list of package installer and system
     * security or permission manager packages.
     */
    boolean unisatalledAppTrue() {
        boolean un = false;
        if (sp.getBoolean("unistall", true)) {
            un = (foregroundApp.equals("com.google.android.packageinstaller") ||
                    foregroundApp.equals("com.android.packageinstaller") ||
                    foregroundApp.equals("com.miui.securitycenter") ||
                    foregroundApp.equals("com.coloros.safecenter") ||
                    foregroundApp.equals("com.vivo.permissionmanager") ||
                    foregroundApp.equals("com.letv.android.letvsafe") ||
                    foregroundApp.equals("com.huawei.systemmanager"));
        }
        return un;
    }


    /**
     * Schedules two one-shot restarts of this service, an RTC_WAKEUP alarm at 10 s and an
     * ELAPSED_REALTIME alarm at 15 s; the different request codes, 124 and 5432, keep them from
     * sharing one PendingIntent.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 124, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 10000,
                restartServicePendingIntent);
        Intent intent = new Intent(getApplicationContext(), getClass());
        intent.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(),
                5432, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000 * 15, pendingIntent);

    }

    /**
     * Only from Lollipop; below that no notification is posted and startForeground is not called.
     * The channel is created on O and later before the builder uses its id, and the same id 12 for
     * notify and startForeground keeps a single ongoing notification that opens LaucherPermition.
     */
    void notificat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NotificationManager notificationManager = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("CHANNEL_131", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "CHANNEL_131");
            Intent intent = new Intent(getApplicationContext(), LaucherPermition.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentText(getString(R.string.ppfg))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentIntent(pendingIntent);
            notificationBuilder.setSmallIcon(R.drawable.notification);
            notificationBuilder.setColor(getResources().getColor(R.color.semiblack));
            notificationManager.notify(12, notificationBuilder.build());
            startForeground(12, notificationBuilder.build());
        }
    }


}
