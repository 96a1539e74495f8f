/*
 * Robolectric tests that drive the lock service with faked foreground-app events and watch the
 * window manager for its cover. Each test installs a launcher app marked "Lock" and a home app,
 * stores the PIN 1234 and creates the service. show adds a move-to-foreground usage event with a
 * rising timestamp. waitFor polls while idling the main looper, because the service reads the
 * events on its own thread. tearDown brings home forward and waits until it is left open before
 * destroying the service.
 */
package com.belnodor.applock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = lockServicTest.SafeUsageStats.class)
public class lockServicTest {
    /** Robolectric's usage events are not thread-safe, and the service reads them on its timer thread. */
    @Implements(UsageStatsManager.class)
    public static class SafeUsageStats extends ShadowUsageStatsManager {
        @Implementation
        @Override
        protected UsageEvents queryEvents(long begin, long end) {
            // One class-wide lock guards both the reads on the service's thread and the writes
            // from the test.
            synchronized (SafeUsageStats.class) {
                return super.queryEvents(begin, end);
            }
        }

        @Override
        public void addEvent(String pkg, long time, int type) {
            synchronized (SafeUsageStats.class) {
                super.addEvent(pkg, time, type);
            }
        }
    }

    /**
     * APP is the package marked locked in setUp; HOME is the installed home app, whose arrival in
     * front must lift the cover.
     */
    private static final String APP = "com.example.chat", HOME = "com.example.home";
    /** SHA-1 of the cells 0, 1, 2, 5 (row * 3 + column), and of the too short 0, 1, 2. */
    private static final String PATTERN = "101b2a675e9fb9546336d5b9ef70418b594184f4",
            SHORT = "0c7a623fd2bbc05b06423be359e4021d36e721ad";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    private ShadowWindowManagerImpl windows;
    private ServiceController<lockServic> service;
    /**
     * Starts at wall-clock time and is bumped before each event, so every event is strictly later
     * than the one before.
     */
    private long time = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        install(APP, Intent.CATEGORY_LAUNCHER);
        install(HOME, Intent.CATEGORY_HOME);
        // "Lock" under a package name marks that package locked; "pass" holds the PIN for the PIN
        // screen and the pattern hash in the pattern tests.
        sp.edit().putString(APP, "Lock").putString("pass", "1234").commit();
        // The shadow lists the views added through the window manager, so a non-empty list means
        // the cover is up.
        windows = Shadow.extract(app.getSystemService(WindowManager.class));
        service = Robolectric.buildService(lockServic.class).create();
    }

    @After
    public void tearDown() throws Exception {
        showOpen(HOME);
        service.destroy();
    }

    /**
     * Registers a MAIN activity with the given category, so the package manager resolves the
     * package as a launcher app or as home.
     */
    private void install(String pkg, String category) throws Exception {
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private void show(String pkg) {
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(pkg, ++time, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /**
     * Tries up to 250 times, 20 ms apart (about 5 s), idling the main looper each time so that
     * posted work runs; the final assert fails the test if the condition never holds.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Shows the app and waits until the service has let it be. */
    private void showOpen(String pkg) throws InterruptedException {
        show(pkg);
        // A package counts as passed once the service has written it to "oldlok"; the cover must
        // be absent at that point.
        waitFor(() -> pkg.equals(sp.getString("oldlok", "")));
        assertFalse(covered());
    }

    private boolean covered() {
        return !windows.getViews().isEmpty();
    }

    private View cover(int id) {
        // Looks up a view in the first added window, which is the cover.
        return windows.getViews().get(0).findViewById(id);
    }

    @Test
    public void coversALockedAppUntilHomeComesToTheFront() throws Exception {
        // An unmarked package comes first, so the locked app is a fresh change of foreground.
        showOpen("com.example.notes");
        show(APP);
        waitFor(this::covered);
        // Without the "p" option, the cover holds the PIN entry.
        assertTrue(cover(R.id.pin) instanceof EditText);
        show(HOME);
        waitFor(() -> !covered());
    }

    @Test
    public void locksRecentAppsAndInstallersByTheirOptions() throws Exception {
        // With "rt" set and "unistall" unset, both the system UI and the package installer get
        // covered; with both set to false, both stay open.
        sp.edit().putBoolean("rt", true).commit();
        for (String pkg : new String[]{"com.android.systemui", "com.android.packageinstaller"}) {
            show(pkg);
            waitFor(this::covered);
            show(HOME);
            waitFor(() -> !covered());
        }
        sp.edit().putBoolean("rt", false).putBoolean("unistall", false).commit();
        showOpen("com.android.systemui");
        showOpen("com.android.packageinstaller");
    }

    @Test
    public void unlocksWithThePinUntilTheScreenGoesOff() throws Exception {
        // With "screenlock" on, a PIN unlock lasts through leaving and returning to the app until
        // SCREEN_OFF, whose receiver clears the unlock flags.
        sp.edit().putBoolean("screenlock", true).commit();
        show(APP);
        waitFor(this::covered);
        EditText pin = (EditText) cover(R.id.pin);
        // A wrong four-digit entry is cleared at once and the hint changes, while the cover stays.
        pin.setText("9999");
        assertEquals("", pin.getText().toString());
        assertEquals(app.getString(R.string.wrong_pin), pin.getHint().toString());
        assertTrue(covered());
        pin.setText("1234");
        assertFalse(covered());
        showOpen(HOME);
        show(APP);
        // A fixed wait is used, since the check is that nothing happens.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(covered());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(this::covered);
    }

    @Test
    public void homeAndRecentAppsKeysDropTheCover() throws Exception {
        // Both reasons of the close-system-dialogs broadcast must lift the cover; home is shown
        // after each round so the next round starts with a fresh change of foreground.
        for (String reason : new String[]{"homekey", "recentapps"}) {
            show(APP);
            waitFor(this::covered);
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
            waitFor(() -> !covered());
            showOpen(HOME);
        }
    }

    @Test
    public void locksANewlyInstalledAppButNotAnUpdate() throws Exception {
        // An update carries EXTRA_REPLACING and must not be marked, while the plain add of
        // com.example.game is marked "Lock".
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.update"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sp.contains("com.example.update"));
        // The package is installed after the broadcast, so that it resolves as a launcher app when
        // it comes forward.
        install("com.example.game", Intent.CATEGORY_LAUNCHER);
        show("com.example.game");
        waitFor(this::covered);
    }

    /**
     * Touches the centre of each cell, numbered row * 3 + column: down on the first cell, moves
     * through the rest and up on the last. For cells 0, 1, 2, 5 on a 300x300 view it touches
     * (50,50), (150,50), (250,50) and (250,150), then lifts at (250,150).
     */
    private void draw(View view, int... cells) {
        float width = view.getWidth() / 3f, height = view.getHeight() / 3f;
        for (int i = 0; i <= cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int cell = cells[Math.min(i, cells.length - 1)];
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (cell % 3 + .5f) * width, (cell / 3 + .5f) * height, 0));
        }
    }

    /**
     * Records each dot's colour by drawing onto a canvas that only captures drawCircle; a red dot
     * means the view is in Wrong mode.
     */
    private boolean showsWrong(View view) {
        List<Integer> colors = new ArrayList<>();
        view.draw(new Canvas() {
            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                colors.add(paint.getColor());
            }
        });
        return colors.contains(Color.RED);
    }

    @Test
    public void unlocksWithTheRightPatternOfFourOrMoreCells() throws Exception {
        // With "pass" set to the hash of a three-cell pattern, drawing that pattern still shows
        // red, so fewer than four cells never unlock.
        sp.edit().putBoolean("p", true).putString("pass", SHORT).commit();
        show(APP);
        waitFor(this::covered);
        View patternView = cover(R.id.lock_pattern_view2);
        // The fingerprint view stays hidden when no fingerprint hardware is reported.
        assertEquals(View.INVISIBLE, cover(R.id.fp).getVisibility());
        draw(patternView, 0, 1, 2);
        assertTrue(showsWrong(patternView));
        sp.edit().putString("pass", PATTERN).commit();
        draw(patternView, 0, 1, 2, 4);
        // A wrong four-cell pattern shows red and keeps the cover; the right one removes the cover
        // and stores false under APP + "pattern".
        assertTrue(showsWrong(patternView));
        assertTrue(covered());
        draw(patternView, 0, 1, 2, 5);
        assertFalse(covered());
        assertFalse(sp.getBoolean(APP + "pattern", true));
    }

    @Test
    public void unlocksWithARecognisedFingerprint() throws Exception {
        // Hardware, an enrolled finger, a secure keyguard and the permission are all set, so the
        // fingerprint view is shown.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        sp.edit().putBoolean("p", true).commit();
        show(APP);
        waitFor(this::covered);
        assertEquals(View.VISIBLE, cover(R.id.fp).getVisibility());
        // A failed match leaves the cover up; a success removes it and stores false for the
        // package.
        fingerprints.authenticationFails();
        assertTrue(covered());
        fingerprints.authenticationSucceeds();
        assertFalse(covered());
        assertFalse(sp.getBoolean(APP + "pattern", true));
    }
}
