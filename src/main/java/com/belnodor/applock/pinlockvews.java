/*
 * Builds the PIN lock screen inside a given cover layout and unlocks when the typed text equals
 * the stored PIN. The constructor does all the work: it inflates the pin layout into the
 * container, shows the locked package's icon and watches the text field. A match stores false
 * under the package name plus "pattern" and removes the cover from the window manager.
 */
package com.belnodor.applock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class pinlockvews {

    public pinlockvews(final RelativeLayout container, final String pkgname, Context context, final WindowManager wm) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        View.inflate(context, R.layout.pin, container);
        ImageView img = container.findViewById(R.id.imageView1);
        try {
            img.setImageDrawable(context.getPackageManager().getApplicationIcon(pkgname));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // With no "pass" stored, the PIN is "1".
        final String pass = sp.getString("pass", "1");
        final EditText pin = container.findViewById(R.id.pin);
        pin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().equals(pass)) {
                    sp.edit().putBoolean(pkgname + "pattern", false).commit();
                    try {
                        wm.removeView(container);
                    } catch (Exception e) {

                    }
                } else if (s.length() >= pass.length()) {
                    s.clear();
                    pin.setHint(R.string.wrong_pin);
                }
            }
        });
    }
}
