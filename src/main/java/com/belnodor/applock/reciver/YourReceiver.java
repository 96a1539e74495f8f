/*
 * Marks a newly added package as locked by storing "Lock" under its package name, e.g.
 * "com.example.game" from the data "package:com.example.game". Updates, flagged by
 * EXTRA_REPLACING, are skipped, so a replaced package keeps whatever value it had.
 */
package com.belnodor.applock.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class YourReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(intent.getData().getSchemeSpecificPart(), "Lock").commit();
        }
    }
}
