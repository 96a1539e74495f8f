/*
 * Turns close-system-dialogs broadcasts into home and recent-apps callbacks. A caller sets the
 * listener, then calls startWatch, which registers a receiver on the stored context. The
 * broadcast's "reason" extra picks the listener method, and any other reason is ignored.
 */
package com.belnodor.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HardwareKeyWatcher {
    private final Context context;
    private OnHardwareKeysPressedListener listener;

    public interface OnHardwareKeysPressedListener {
        void onHomePressed();

        void onRecentAppsPressed();
    }

    public HardwareKeyWatcher(Context context) {
        this.context = context;
    }

    public void setOnHardwareKeysPressedListener(OnHardwareKeysPressedListener listener) {
        this.listener = listener;
    }

    public void startWatch() {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String reason = intent.getStringExtra("reason");
                if ("homekey".equals(reason)) {
                    // The listener must already be set when a matching broadcast arrives.
                    listener.onHomePressed();
                } else if ("recentapps".equals(reason)) {
                    listener.onRecentAppsPressed();
                }
            }
        }, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
