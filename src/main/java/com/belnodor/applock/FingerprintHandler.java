/*
 * Fingerprint callback that, once a finger is recognised, stores false under the package name plus
 * "pattern" and takes the lock cover off the window manager. The caller builds it with the package
 * name, preferences, window manager and cover layout, then calls startAuth with a
 * FingerprintManager and a crypto object. onDestroyFingerprint cancels that request through the
 * signal startAuth creates, so startAuth has to run first. generateKey and cipherInit make an AES
 * key and report whether an AES/CBC cipher accepts it.
 */
package com.belnodor.applock;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    private SecretKey key;
    private String pkgname;
    private SharedPreferences sp;
    private WindowManager wm;
    private RelativeLayout container;
    private CancellationSignal cancellationSignal;

    public FingerprintHandler() {
    }

    public FingerprintHandler(Context context, String pkgname, SharedPreferences sp, WindowManager wm, RelativeLayout container) {
        this.pkgname = pkgname;
        this.sp = sp;
        this.wm = wm;
        this.container = container;
    }

    public void generateKey() {
        try {
            key = KeyGenerator.getInstance("AES").generateKey();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false whenever the cipher or key is refused, for example while generateKey has not
     * yet set a key.
     */
    public boolean cipherInit() {
        try {
            Cipher.getInstance("AES/CBC/PKCS5Padding").init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        cancellationSignal = new CancellationSignal();
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void onDestroyFingerprint() {
        cancellationSignal.cancel();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // commit writes synchronously, so the flag is stored before the cover is removed.
        sp.edit().putBoolean(pkgname + "pattern", false).commit();
        try {
            // removeView throws when the view is not attached, for example after it was already
            // removed; that exception is swallowed.
            wm.removeView(container);
        } catch (Exception e) {

        }
    }
}
