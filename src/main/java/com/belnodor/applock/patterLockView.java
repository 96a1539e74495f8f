/*
 * Builds the pattern-lock screen inside the overlay container given by the service, showing the
 * locked app's icon and, when the device and the "fp" preference allow, starting fingerprint
 * authentication through FingerprintHandler. Each finished pattern reaches doCreatePattern through
 * mPatternViewListener. A match of its SHA-1 against the "pass" preference marks the package as
 * unlocked, stops the fingerprint listener and removes the container from the window manager.
 */
package com.belnodor.applock;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.belnodor.applock.utills.LockPatternUtils;
import com.belnodor.applock.utills.LockPatternView;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

public class patterLockView {
    private Context context;
    private WindowManager wm;
    private LockPatternView lockPatternView;
    private List<LockPatternView.Cell> lastPattern;
    private SharedPreferences sp;
    private RelativeLayout container;
    private FingerprintHandler fingerprintHandler;
    private String pkgname;

    public patterLockView(final RelativeLayout container, final String pkgname, final Context context, WindowManager wm) {
        this.context = context;
        this.wm = wm;
        this.container = container;
        this.pkgname = pkgname;
        sp = PreferenceManager
                .getDefaultSharedPreferences(this.context);
        // Inflates the pattern layout into the container; the findViewById calls below rely on the
        // ids it defines.
        View.inflate(this.context, R.layout.pattern, container);
        ImageView img = container.findViewById(R.id.imageView1);
        Drawable icon = null;
        // A missing package leaves icon null, and the image view then shows no drawable.
        try {
            icon = this.context.getPackageManager().getApplicationIcon(pkgname);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            img.setImageDrawable(icon);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ImageView more = container.findViewById(R.id.more);
        more.setVisibility(View.INVISIBLE);
        lockPatternView = container.findViewById(
                R.id.lock_pattern_view2);
        lockPatternView.setTactileFeedbackEnabled(false);
        lockPatternView.setOnPatternListener(mPatternViewListener);
        // "vib" defaults to true; only an explicit false turns on stealth mode.
        if (!sp.getBoolean("vib", true)) {
            lockPatternView.setInStealthMode(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager keyguardManager = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) this.context.getSystemService(Context.FINGERPRINT_SERVICE);
            // The empty branches stop the chain at the first unmet condition: fingerprint needs
            // hardware, the USE_FINGERPRINT permission, enrolled fingers, a secure keyguard and
            // "fp" not false.
            if (!fingerprintManager.isHardwareDetected()) {
            } else if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            } else if (!keyguardManager.isKeyguardSecure()) {
            } else if (!sp.getBoolean("fp", true)) {
            } else {
                FingerprintHandler fp = new FingerprintHandler();
                fp.generateKey();
                // The fingerprint icon and listener start only when cipherInit returns true;
                // otherwise fingerprintHandler stays null, and the try/catch in doCreatePattern
                // absorbs the failed call.
                if (fp.cipherInit()) {
                    ImageView im = container.findViewById(R.id.fp);
                    im.setVisibility(View.VISIBLE);
                    FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject((Cipher) null);
                    fingerprintHandler = new FingerprintHandler(this.context, pkgname, sp, this.wm, container);
                    fingerprintHandler.startAuth(fingerprintManager, cryptoObject);
                }
            }
        }
    }

    private void doCreatePattern(List<LockPatternView.Cell> pattern) {
        // Patterns of fewer than 4 cells are marked wrong without being hashed or compared.
        if (pattern.size() < 4) {
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        } else {
            lastPattern = new ArrayList<>();
            lastPattern.addAll(pattern);
            // "pass" defaults to "1" when nothing has been stored.
            if (LockPatternUtils.patternToSha1(lastPattern)
                    .equals(sp.getString("pass", "1"))) {
                SharedPreferences.Editor editor = sp.edit();
                // lockServic's screenlock branch reads "<pkg>pattern", so storing false stops it
                // from relaunching the lock for this package.
                editor.putBoolean(pkgname + "pattern", false);
                editor.commit();
                editor.apply();

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        fingerprintHandler.onDestroyFingerprint();
                    }
                } catch (Exception e) {

                }

                try {
                    if (wm != null) {
                        wm.removeView(container);
                    } else {
                        wm = null;
                    }
                } catch (Exception e) {

                }
            } else {
                // A wrong pattern shows the error state, then clears the grid and the passed list
                // for the next attempt.
                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                lockPatternView.clearPattern();
                pattern.clear();

            }
        }
    }

    /**
     * Only onPatternStart and onPatternDetected do work; start resets the display to Correct after
     * an earlier wrong attempt.
     */
    private final LockPatternView.OnPatternListener mPatternViewListener = new LockPatternView.OnPatternListener() {
        @Override
        public void onPatternStart() {
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
        }

        @Override
        public void onPatternCleared() {

        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern, MotionEvent event) {

        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            doCreatePattern(pattern);
        }
    };
}
