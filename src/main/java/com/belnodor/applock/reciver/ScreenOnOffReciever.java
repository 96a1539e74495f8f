/*
 * On screen off, forgets every unlock: it removes "oldlok" and each preference key ending in
 * "pattern" in one commit, so locked apps are covered again. Any other action is ignored.
 */
package com.belnodor.applock.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ScreenOnOffReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit().remove("oldlok");
            for (String key : sp.getAll().keySet()) {
                if (key.endsWith("pattern")) {
                    editor.remove(key);
                }
            }
            editor.commit();
        }
    }
}
