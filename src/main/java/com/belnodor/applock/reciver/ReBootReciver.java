/*
 * Starts the lock service on any broadcast it receives, and exposes that start to other callers.
 * On Android O and later the service is started as a foreground service, on earlier versions with
 * a plain startService.
 */
package com.belnodor.applock.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.belnodor.applock.lockServic;

public class ReBootReciver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        startLockService(context);
    }

    public static void startLockService(Context context) {
        Intent service = new Intent(context, lockServic.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }
}
