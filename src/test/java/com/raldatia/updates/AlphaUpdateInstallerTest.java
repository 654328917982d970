/*
 * Drives AlphaUpdateInstaller through a Robolectric package manager and PackageInstaller. Archives
 * are written to the cache and registered with fake package info. beginInstall hands them to a
 * worker thread that the helpers wait for, and the helpers then play the installer by sending the
 * session's callback PendingIntent with a status. Results are read through pollState, getLastError
 * and the "alpha_update_installer" preferences. Because the class keeps static fields, each test
 * first clears them, and one test does so mid-install to show that state and callback come back
 * from saved data.
 */
package com.raldatia.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.raldatia.launcher.MainGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlphaUpdateInstallerTest {
    /**
     * State codes as pollState returns them, named for the assertions.
     */
    private static final int PERMISSION_REQUIRED = 1, AWAITING_CONFIRMATION = 3, INSTALLING = 4;
    private static final int SUCCEEDED = 5, CANCELED = 6, FAILED = 7;

    private Application app;
    private String packageName;
    private ActivityController<MainGameActivity> controller;
    private Activity activity;
    private ShadowPackageManager packages;
    private PackageInstaller installer;
    private SharedPreferences saved;

    @Before
    public void startGame() throws Exception {
        // Must come first: statics left by an earlier test in the same sandbox would otherwise
        // carry an install's state into this one.
        restartProcess();
        app = RuntimeEnvironment.getApplication();
        packageName = app.getPackageName();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(packageName);
        controller = Robolectric.buildActivity(MainGameActivity.class, launch).setup();
        activity = controller.get();
        packages = shadowOf(app.getPackageManager());
        // Tests start without the install permission; install() and individual tests grant it
        // where needed.
        packages.setCanRequestPackageInstalls(false);
        installer = app.getPackageManager().getPackageInstaller();
        saved = app.getSharedPreferences("alpha_update_installer", 0);
        // The running package gets the same signature string the good archives use, so a signature
        // check can match them, while "0c0d" archives differ.
        packages.getInternalMutablePackageInfo(packageName).signingInfo = signedBy("0a0b");
    }

    /** The class's static fields outlive a test in the sandbox; clearing them is a process restart. */
    private static void restartProcess() throws IllegalAccessException {
        for (Field field : AlphaUpdateInstaller.class.getDeclaredFields()) {
            // Final statics are skipped because reflection cannot set them and they hold the same
            // value in every process; every other static goes back to its Java default: false, 0,
            // 0L, or null for objects.
            if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
            field.setAccessible(true);
            Class<?> type = field.getType();
            field.set(null, type == boolean.class ? (Object) false : type == int.class ? (Object) 0
                    : type == long.class ? (Object) 0L : null);
        }
    }

    private static SigningInfo signedBy(String signature) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] { new Signature(signature) });
        return info;
    }

    private File archive(String name, String packageName, long versionCode, String signature) throws IOException {
        File apk = new File(app.getCacheDir(), name);
        try (FileOutputStream output = new FileOutputStream(apk)) {
            // Writes 300 KiB of zeros so the file is non-empty; the package info reported for it
            // comes from the registration below, not from these bytes.
            output.write(new byte[300 * 1024]);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.signingInfo = signedBy(signature);
        // Registered under the canonical path, which is the path the package manager must be asked
        // with to return this info.
        packages.setPackageArchiveInfo(apk.getCanonicalPath(), info);
        return apk;
    }

    private int install(String path, long versionCode) throws InterruptedException {
        packages.setCanRequestPackageInstalls(true);
        assertTrue(AlphaUpdateInstaller.beginInstall(activity, path, versionCode));
        // beginInstall hands work to a thread named "AlphaUpdateInstaller"; joining it waits until
        // that work is done, and a thread that already ended is simply absent from the map.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AlphaUpdateInstaller")) thread.join();
        }
        // Then runs any work posted to the main looper, so pollState sees the final outcome.
        shadowOf(Looper.getMainLooper()).idle();
        return AlphaUpdateInstaller.pollState(activity);
    }

    /** Starts a good install and marks its session as this package's, as the platform does. */
    private int installGoodUpdate() throws Exception {
        // Version 2 of this package, signed like the running package and announced as version 2,
        // is the case the worker accepts.
        assertEquals(INSTALLING, install(archive("update.apk", packageName, 2, "0a0b").getPath(), 2));
        // The session id is read from the saved preferences; -1 is only the lookup default.
        int id = saved.getInt("session_id", -1);
        installer.getSessionInfo(id).installerPackageName = packageName;
        return id;
    }

    /** The session's callback PendingIntent, found by an equal intent as the platform holds it. */
    private PendingIntent callback(int id) {
        // Intent equality ignores extras but compares component, package, action and data, so
        // these must match the installer's callback, including the identity URI kept in the saved
        // preferences.
        Intent same = new Intent(app, InstallStatusReceiver.class).setPackage(packageName)
                .setAction(packageName + ".ALPHA_INSTALL_RESULT." + id)
                .setData(Uri.parse(saved.getString("callback_identity", "")));
        // FLAG_NO_CREATE returns the existing PendingIntent with request code id, or null if none
        // matches, so this lookup never creates one.
        return PendingIntent.getBroadcast(app, id, same, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    /** Plays the installer: sends the session's callback with the status it reports. */
    private void report(int sessionId, int status, Intent confirmation) throws Exception {
        Intent result = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
        if (confirmation != null) result.putExtra(Intent.EXTRA_INTENT, confirmation);
        // The PendingIntent is found with the saved session id while the extras carry sessionId,
        // so passing another id delivers a real callback that reports a foreign session.
        callback(saved.getInt("session_id", -1)).send(app, 0, result);
        // The receiver runs on the main looper, so idling delivers the callback before pollState
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void factsComeFromTheRunningPackageAndItsCache() {
        // Version 1 is the running package's version; beginInstall requires a larger target, as a
        // later test shows.
        assertEquals(1L, AlphaUpdateInstaller.getInstalledVersionCode(activity));
        assertEquals(app.getCacheDir().getAbsolutePath(), AlphaUpdateInstaller.getPrivateCacheDirectory(activity));
        assertTrue(AlphaUpdateInstaller.getAvailableStorageBytes(activity) > 0L);
    }

    @Test
    public void installPermissionFollowsThePlatformAndOpensItsSettingsWhenMissing() {
        assertFalse(AlphaUpdateInstaller.canRequestInstalls(activity));
        assertTrue(AlphaUpdateInstaller.openInstallPermissionSettings(activity));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Without the permission, the unknown-sources settings screen for this package is opened;
        // with it, the call still returns true but starts nothing.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + packageName, settings.getDataString());

        packages.setCanRequestPackageInstalls(true);
        assertTrue(AlphaUpdateInstaller.canRequestInstalls(activity));
        assertTrue(AlphaUpdateInstaller.openInstallPermissionSettings(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void goodUpdateIsWrittenToASessionAndCommittedToTheReceiver() throws Exception {
        int id = installGoodUpdate();
        assertEquals(packageName, installer.getSessionInfo(id).getAppPackageName());
        assertNotNull(callback(id));
        assertEquals("", AlphaUpdateInstaller.getLastError(activity));
    }

    @Test
    public void beginInstallRefusesWithoutPermissionOrNewerVersion() {
        assertFalse(AlphaUpdateInstaller.beginInstall(activity, "update.apk", 2));
        assertEquals(PERMISSION_REQUIRED, AlphaUpdateInstaller.pollState(activity));

        packages.setCanRequestPackageInstalls(true);
        // beginInstall returns false at once here; target version 1 equals the installed one,
        // which counts as not newer.
        assertFalse(AlphaUpdateInstaller.beginInstall(activity, "update.apk", 1));
        assertEquals(FAILED, AlphaUpdateInstaller.pollState(activity));
        assertEquals("A atualização precisa ter uma versão mais nova que a instalada.",
                AlphaUpdateInstaller.getLastError(activity));
    }

    @Test
    public void workerRejectsBadFilesAndArchivesEachWithItsMessage() throws Exception {
        // An empty file in filesDir, outside the cache directory, gets the same message as an
        // empty file inside the cache.
        File outside = new File(app.getFilesDir(), "update.apk");
        outside.createNewFile();
        File empty = new File(app.getCacheDir(), "empty.apk");
        empty.createNewFile();
        String[][] cases = {
                { outside.getPath(), "O APK precisa estar completo no cache privado do aplicativo." },
                { empty.getPath(), "O APK precisa estar completo no cache privado do aplicativo." },
                { archive("other.apk", "com.example.other", 2, "0a0b").getPath(), "O APK não pertence a este jogo." },
                { archive("old.apk", packageName, 3, "0a0b").getPath(), "A versão do APK não corresponde à atualização anunciada." },
                { archive("resigned.apk", packageName, 2, "0c0d").getPath(), "A assinatura do APK não corresponde à do jogo instalado." },
        };
        for (String[] rejected : cases) {
            // The path is the assertion message, so a failure names the case that broke.
            assertEquals(rejected[0], FAILED, install(rejected[0], 2));
            assertEquals(rejected[1], AlphaUpdateInstaller.getLastError(activity));
        }
        // No rejected archive leaves a session behind.
        assertTrue(installer.getAllSessions().isEmpty());
    }

    @Test
    public void confirmationIsShownOnceOverAFocusedGameThenSuccessIsReported() throws Exception {
        int id = installGoodUpdate();
        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        report(id, PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation);
        assertEquals(AWAITING_CONFIRMATION, AlphaUpdateInstaller.pollState(activity));
        // The confirmation waits while the game window lacks focus.
        assertNull(shadowOf(activity).getNextStartedActivity());

        controller.windowFocusChanged(true);
        AlphaUpdateInstaller.pollState(activity);
        // Polled twice on purpose: the confirmation activity is started once, not on every poll.
        AlphaUpdateInstaller.pollState(activity);
        assertEquals(confirmation.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        report(id, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(SUCCEEDED, AlphaUpdateInstaller.pollState(activity));
    }

    @Test
    public void failureStatusesEndCanceledOrFailedWithTheirMessage() throws Exception {
        // Each installGoodUpdate starts a new install after the previous one ended, so one test
        // covers three outcomes.
        report(installGoodUpdate(), PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertEquals(CANCELED, AlphaUpdateInstaller.pollState(activity));

        report(installGoodUpdate(), PackageInstaller.STATUS_FAILURE_STORAGE, null);
        assertEquals(FAILED, AlphaUpdateInstaller.pollState(activity));
        assertEquals("Não há espaço suficiente para instalar a atualização.", AlphaUpdateInstaller.getLastError(activity));

        int id = installGoodUpdate();
        // Pending user action with no confirmation intent to show ends FAILED, and the session is
        // abandoned.
        report(id, PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        assertEquals(FAILED, AlphaUpdateInstaller.pollState(activity));
        assertNull(installer.getSessionInfo(id));
    }

    @Test
    public void broadcastsForAnotherSessionOrIdentityChangeNothing() throws Exception {
        int id = installGoodUpdate();
        // Right callback but wrong session id extra; the direct broadcast below has the right
        // extras but a data URI other than the stored identity. Neither moves the state.
        report(id + 1, PackageInstaller.STATUS_SUCCESS, null);
        app.sendBroadcast(new Intent(app, InstallStatusReceiver.class)
                .setAction(packageName + ".ALPHA_INSTALL_RESULT." + id)
                .setData(Uri.parse("alpha-update://" + packageName + "/" + id + "/other"))
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(INSTALLING, AlphaUpdateInstaller.pollState(activity));
    }

    @Test
    public void pollStateSucceedsOnceTheInstalledVersionReachesTheTarget() throws Exception {
        installGoodUpdate();
        // Raising the installed version to the target is enough for success, without any callback.
        packages.getInternalMutablePackageInfo(packageName).setLongVersionCode(2);
        assertEquals(SUCCEEDED, AlphaUpdateInstaller.pollState(activity));
    }

    @Test
    public void sessionGoneForMoreThanTenSecondsEndsFailed() throws Exception {
        installer.abandonSession(installGoodUpdate());
        assertEquals(INSTALLING, AlphaUpdateInstaller.pollState(activity));
        // The limit is strict: exactly 10 s after the session vanished the state holds, and 1 ms
        // later it fails.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertEquals(INSTALLING, AlphaUpdateInstaller.pollState(activity));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertEquals(FAILED, AlphaUpdateInstaller.pollState(activity));
        assertEquals("A sessão de instalação foi encerrada. Tente novamente.", AlphaUpdateInstaller.getLastError(activity));
    }

    @Test
    public void stateAndCallbackSurviveARestart() throws Exception {
        int id = installGoodUpdate();
        // Clears the statics as a process death would; the state and callback come back from saved
        // preferences and the still-registered PendingIntent.
        restartProcess();
        assertEquals(INSTALLING, AlphaUpdateInstaller.pollState(activity));
        report(id, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(SUCCEEDED, AlphaUpdateInstaller.pollState(activity));
    }

    @Test
    public void cancelAbandonsTheOwnSessionOnlyWhileInstalling() throws Exception {
        // Nothing is installing yet, so there is nothing to cancel.
        assertFalse(AlphaUpdateInstaller.cancelInstall(activity));
        int id = installGoodUpdate();
        assertTrue(AlphaUpdateInstaller.cancelInstall(activity));
        assertEquals(CANCELED, AlphaUpdateInstaller.pollState(activity));
        assertNull(installer.getSessionInfo(id));
    }
}
