/*
 * Installs a newer APK of the running app through a PackageInstaller session. A caller checks the
 * install permission, calls beginInstall with a cached APK path and the announced version, then
 * calls pollState repeatedly from its activity. beginInstall checks its preconditions under LOCK
 * and starts a worker thread. The worker validates the file's location, package name, version and
 * signers, streams it into a session and commits it. The result comes back as a broadcast through
 * InstallStatusReceiver into receiveStatus, which updates the state. All state is static, guarded
 * by LOCK and mirrored to SharedPreferences, so a restarted process can detect a session left half
 * done.
 */
package com.raldatia.updates;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

/** Installs APK updates of the running game through a PackageInstaller session. */
public final class AlphaUpdateInstaller {
    private static final String TAG = "AlphaUpdater";
    private static final String PREFERENCES = "alpha_update_installer";

    /**
     * State codes returned by pollState; PREPARING, AWAITING_CONFIRMATION and INSTALLING count as
     * active in isActive, and the values are persisted as ints, so renumbering changes how saved
     * states are read back.
     */
    private static final int IDLE = 0, PERMISSION_REQUIRED = 1, PREPARING = 2;
    private static final int AWAITING_CONFIRMATION = 3, INSTALLING = 4, SUCCEEDED = 5;
    private static final int CANCELED = 6, FAILED = 7;

    /**
     * Every static field below is read and written only while holding LOCK, whether from the
     * caller, the worker thread, a UI-thread lambda or the broadcast receiver.
     */
    private static final Object LOCK = new Object();
    private static Context appContext;
    private static int state = IDLE;
    /**
     * -1 means no session has been created; abandonOwnSession ignores negative ids.
     */
    private static int sessionId = -1;
    /**
     * 0 means no target; otherwise pollState reports success as soon as the installed version
     * reaches it, even if no result broadcast ever arrives.
     */
    private static long expectedVersionCode;
    /**
     * Unique data URI placed on the commit callback; receiveStatus drops any broadcast whose data
     * string differs, so a result for an earlier session that reused the same id is ignored.
     */
    private static String callbackIdentity = "";
    private static String lastError = "";
    /**
     * Confirmation intent from STATUS_PENDING_USER_ACTION, held until a focused activity can start
     * it; it is not persisted.
     */
    private static Intent pendingConfirmation;
    /**
     * Incremented by each beginInstall and cancelInstall; the worker compares its captured copy to
     * learn that it was canceled or superseded.
     */
    private static int attempt;
    private static boolean workerRunning;
    private static boolean confirmationScheduled;
    /**
     * Set by initialize when the persisted state is active, meaning a previous process may have
     * died mid-install; pollState acts on it once.
     */
    private static boolean restoredActiveSession;
    /**
     * elapsedRealtime of the first poll that found the session gone, or 0 when not tracking.
     */
    private static long missingSessionSince;

    private AlphaUpdateInstaller() {}

    public static long getInstalledVersionCode(Activity activity) {
        synchronized (LOCK) {
            initialize(activity);
            return installedVersionCode();
        }
    }

    public static String getPrivateCacheDirectory(Activity activity) {
        return activity.getCacheDir().getAbsolutePath();
    }

    /**
     * Usable space on the cache volume, where validatePrivateFile requires the APK to be, so
     * callers can check room before downloading.
     */
    public static long getAvailableStorageBytes(Activity activity) {
        return activity.getCacheDir().getUsableSpace();
    }

    @SuppressWarnings("deprecation")
    public static boolean canRequestInstalls(Activity activity) {
        // From O the permission is per app; before that the global unknown-sources setting is
        // read, with a default of 0 so an absent value counts as not allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? activity.getPackageManager().canRequestPackageInstalls()
                : Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
    }

    public static boolean openInstallPermissionSettings(Activity activity) {
        synchronized (LOCK) {
            initialize(activity);
            if (canRequestInstalls(activity)) return true;
        }

        // Runs outside LOCK; the method returns true whether or not settings open, and a failure
        // shows up later as FAILED through getLastError.
        activity.runOnUiThread(() -> {
            try {
                Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()))
                        : new Intent(Settings.ACTION_SECURITY_SETTINGS);
                activity.startActivity(intent);
            } catch (RuntimeException exception) {
                fail("Não foi possível abrir a permissão de instalar atualizações.", exception);
            }
        });
        return true;
    }

    /**
     * Returns false when a session is active or a worker is still running, when the target is not
     * newer (installed 41, target 41 gives FAILED), or when installs are not allowed
     * (PERMISSION_REQUIRED). Otherwise it starts the worker and returns true.
     */
    public static boolean beginInstall(Activity activity, String apkPath, long targetVersionCode) {
        // Called first so a finished earlier install or an expired session is settled before the
        // isActive check below.
        pollState(activity);
        int localAttempt;
        synchronized (LOCK) {
            initialize(activity);
            if (isActive() || workerRunning) return false;

            long runningVersion = installedVersionCode();
            if (targetVersionCode <= runningVersion) {
                expectedVersionCode = 0L;
                setState(FAILED, "A atualização precisa ter uma versão mais nova que a instalada.");
                return false;
            }

            // Stored before the permission check, so a later pollState can still report success if
            // the update gets installed some other way.
            expectedVersionCode = targetVersionCode;
            missingSessionSince = 0L;
            if (!canRequestInstalls(activity)) {
                setState(PERMISSION_REQUIRED,
                        "Autorize este jogo a instalar atualizações nas configurações do Android.");
                return false;
            }

            // Clears the previous session's identity and confirmation so none of its broadcasts or
            // intents can be applied to this attempt.
            sessionId = -1;
            callbackIdentity = "";
            pendingConfirmation = null;
            confirmationScheduled = false;
            restoredActiveSession = false;
            localAttempt = ++attempt;
            // Set inside the lock before the thread starts, so a concurrent beginInstall is
            // refused until the worker's finally clears it.
            workerRunning = true;
            setState(PREPARING, "");
        }

        new Thread(() -> prepareAndCommit(apkPath, targetVersionCode, localAttempt),
                "AlphaUpdateInstaller").start();
        return true;
    }

    public static int pollState(Activity activity) {
        synchronized (LOCK) {
            initialize(activity);
            // Success is judged by the installed version, whatever the state: with 42 expected and
            // 42 now installed this returns SUCCEEDED, which also covers a result broadcast lost
            // to a process restart.
            if (expectedVersionCode > 0L && installedVersionCode() >= expectedVersionCode) {
                if (state != SUCCEEDED) setState(SUCCEEDED, "");
                pendingConfirmation = null;
                return state;
            }

            // After a restart, PREPARING means the worker died before committing, and
            // AWAITING_CONFIRMATION with no intent means the unpersisted intent is gone; neither
            // can continue, so the session is abandoned. INSTALLING is left alone because the
            // system may still deliver its result.
            if (restoredActiveSession) {
                restoredActiveSession = false;
                if (state == PREPARING
                        || (state == AWAITING_CONFIRMATION && pendingConfirmation == null)) {
                    abandonOwnSession(sessionId);
                    setState(FAILED, "A instalação foi interrompida. Tente atualizar novamente.");
                }
            }

            // A session that vanished for more than ten seconds is treated as terminated.
            if (isActive() && sessionId >= 0 && !workerRunning
                    && appContext.getPackageManager().getPackageInstaller().getSessionInfo(sessionId) == null) {
                // Example: the first poll finding the session gone at 5000 ms starts the clock,
                // and a poll at 15001 ms fails the install; a poll that finds the session again,
                // or any non-active state, resets it.
                if (missingSessionSince == 0L) {
                    missingSessionSince = SystemClock.elapsedRealtime();
                } else if (SystemClock.elapsedRealtime() - missingSessionSince > 10_000L) {
                    setState(FAILED, "A sessão de instalação foi encerrada. Tente novamente.");
                }
            } else {
                missingSessionSince = 0L;
            }

            // The confirmation is launched only from a focused, non-finishing activity; the flag
            // keeps repeated polls from posting it twice before launchConfirmation runs and clears
            // it.
            if (state == AWAITING_CONFIRMATION && pendingConfirmation != null && !confirmationScheduled
                    && activity.hasWindowFocus() && !activity.isFinishing()) {
                confirmationScheduled = true;
                activity.runOnUiThread(() -> launchConfirmation(activity));
            }
            return state;
        }
    }

    public static String getLastError(Activity activity) {
        synchronized (LOCK) {
            initialize(activity);
            return lastError;
        }
    }

    /**
     * Allowed while active or waiting for permission. Bumping attempt makes the worker's next
     * requireCurrentAttempt throw, and its catch then skips fail because the attempt no longer
     * matches, so CANCELED is kept.
     */
    public static boolean cancelInstall(Activity activity) {
        synchronized (LOCK) {
            initialize(activity);
            if (!isActive() && state != PERMISSION_REQUIRED) return false;
            attempt++;
            pendingConfirmation = null;
            confirmationScheduled = false;
            abandonOwnSession(sessionId);
            setState(CANCELED, "Atualização cancelada. Você pode tentar novamente.");
            return true;
        }
    }

    /**
     * Invoked by InstallStatusReceiver. A broadcast is applied only while active and only if its
     * action, data URI and session-id extra all match the current session.
     */
    static void receiveStatus(Context context, Intent result) {
        synchronized (LOCK) {
            initialize(context);
            if (result == null || sessionId < 0 || !isActive()
                    || !callbackAction().equals(result.getAction())
                    || !callbackIdentity.equals(result.getDataString())
                    || result.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != sessionId) {
                return;
            }

            // A real result arrived for this session, so pollState's post-restart check must not
            // abandon it.
            restoredActiveSession = false;
            int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // On TIRAMISU and later the typed getParcelableExtra overload is used; both
                // branches read the same EXTRA_INTENT.
                pendingConfirmation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? result.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                        : result.getParcelableExtra(Intent.EXTRA_INTENT);
                if (pendingConfirmation != null) {
                    setState(AWAITING_CONFIRMATION, "");
                } else {
                    abandonOwnSession(sessionId);
                    setState(FAILED, "O Android não forneceu a confirmação da atualização. Tente novamente.");
                }
            } else if (status == PackageInstaller.STATUS_SUCCESS) {
                pendingConfirmation = null;
                setState(SUCCEEDED, "");
            } else {
                pendingConfirmation = null;
                Log.w(TAG, "Install session failed: " + status + "; "
                        + result.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                // STATUS_FAILURE_ABORTED, as when the user declines the system dialog, becomes
                // CANCELED; every other failure becomes FAILED with a fixed text, and the raw
                // status and system message are only logged.
                setState(status == PackageInstaller.STATUS_FAILURE_ABORTED ? CANCELED : FAILED,
                        statusMessage(status));
            }
        }
    }

    private static void prepareAndCommit(String apkPath, long targetVersionCode, int localAttempt) {
        // Stays -1 until a session exists, so the catch's abandonOwnSession does nothing for
        // failures during validation.
        int id = -1;
        try {
            File apk = validatePrivateFile(apkPath);
            PackageManager packageManager = appContext.getPackageManager();
            // GET_SIGNING_CERTIFICATES fills signingInfo on P and later, GET_SIGNATURES fills
            // signatures before that, matching what currentSignatures reads.
            @SuppressWarnings("deprecation")
            int archiveFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apk.getPath(), archiveFlags);
            PackageInfo installedInfo = packageManager.getPackageInfo(appContext.getPackageName(), archiveFlags);
            validateArchive(archiveInfo, installedInfo, targetVersionCode);

            PackageInstaller installer = packageManager.getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(appContext.getPackageName());
            params.setSize(apk.length());

            // From S the session asks to skip the user prompt only when isSilentUpdateEligible
            // holds; otherwise it requires one, and the commit then reports
            // STATUS_PENDING_USER_ACTION.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                params.setRequireUserAction(isSilentUpdateEligible(archiveInfo)
                        ? PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                        : PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
            }

            // Checking the attempt before createSession means a cancel during validation never
            // creates a session; saveState persists the id and identity so they survive a restart.
            synchronized (LOCK) {
                requireCurrentAttempt(localAttempt);
                id = installer.createSession(params);
                sessionId = id;
                callbackIdentity = "alpha-update://" + appContext.getPackageName()
                        + "/" + id + "/" + UUID.randomUUID();
                saveState();
            }

            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (FileInputStream input = new FileInputStream(apk);
                     OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
                    // Copies in 256 KiB chunks and rechecks the attempt before each one, so a
                    // cancel stops the copy within one chunk; the thrown IOException closes both
                    // streams and the session.
                    byte[] buffer = new byte[256 * 1024];
                    int bytesRead;
                    while ((bytesRead = input.read(buffer)) != -1) {
                        synchronized (LOCK) { requireCurrentAttempt(localAttempt); }
                        output.write(buffer, 0, bytesRead);
                    }
                    session.fsync(output);
                }

                synchronized (LOCK) {
                    requireCurrentAttempt(localAttempt);
                    // The explicit receiver class and package restrict who gets the broadcast; the
                    // action and data carry the session id and identity that receiveStatus
                    // compares.
                    Intent resultIntent = new Intent(appContext, InstallStatusReceiver.class)
                            .setPackage(appContext.getPackageName())
                            .setAction(callbackAction())
                            .setData(Uri.parse(callbackIdentity));
                    // Using the session id as request code keeps each session's PendingIntent
                    // distinct; FLAG_MUTABLE lets the installer add its status and session-id
                    // extras on S and later.
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        flags |= PendingIntent.FLAG_MUTABLE;
                    }
                    PendingIntent callback = PendingIntent.getBroadcast(appContext, id, resultIntent, flags);
                    // State becomes INSTALLING before commit while LOCK is held, so a result
                    // broadcast, which also takes LOCK, always finds an active state.
                    setState(INSTALLING, "");
                    session.commit(callback.getIntentSender());
                }
            }
        } catch (Exception exception) {
            // Every failure abandons the session, but only the current attempt records FAILED;
            // after a cancel or a newer attempt the existing state is kept.
            synchronized (LOCK) {
                abandonOwnSession(id);
                if (attempt == localAttempt) fail(errorMessage(exception), exception);
            }
        } finally {
            synchronized (LOCK) {
                workerRunning = false;
            }
        }
    }

    private static File validatePrivateFile(String apkPath) throws IOException {
        if (apkPath == null || apkPath.isEmpty()) throw new IOException("Arquivo de atualização ausente.");
        // Canonicalizing resolves ".." and symlinks before the prefix test, and the appended
        // separator keeps a sibling directory such as "cache2" from matching; empty paths and
        // zero-length files are rejected.
        File apk = new File(apkPath).getCanonicalFile();
        String cachePrefix = appContext.getCacheDir().getCanonicalPath() + File.separator;
        if (!apk.getPath().startsWith(cachePrefix) || !apk.isFile() || apk.length() == 0L) {
            throw new IOException("O APK precisa estar completo no cache privado do aplicativo.");
        }
        return apk;
    }

    /**
     * Requires the same package, an archive version equal to the announced target, a target above
     * the installed version and the same set of signers. Example: installed 41, target 42 and APK
     * version 43 is rejected.
     */
    private static void validateArchive(PackageInfo archiveInfo, PackageInfo installedInfo,
                                        long targetVersionCode) throws IOException {
        if (archiveInfo == null) throw new IOException("O arquivo baixado não é um APK válido.");
        if (!installedInfo.packageName.equals(archiveInfo.packageName)) {
            throw new IOException("O APK não pertence a este jogo.");
        }
        if (versionCode(archiveInfo) != targetVersionCode || targetVersionCode <= versionCode(installedInfo)) {
            throw new IOException("A versão do APK não corresponde à atualização anunciada.");
        }
        Signature[] installed = currentSignatures(installedInfo);
        Signature[] archive = currentSignatures(archiveInfo);
        // Signers are compared as sets, so order is ignored; null or empty lists on either side
        // are rejected.
        if (installed == null || archive == null || installed.length == 0 || archive.length == 0
                || !new HashSet<>(Arrays.asList(installed)).equals(new HashSet<>(Arrays.asList(archive)))) {
            throw new IOException("A assinatura do APK não corresponde à do jogo instalado.");
        }
    }

    private static Signature[] currentSignatures(PackageInfo packageInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Returns null when signingInfo is absent, which validateArchive treats as a mismatch.
            return packageInfo.signingInfo == null ? null : packageInfo.signingInfo.getApkContentsSigners();
        }
        @SuppressWarnings("deprecation")
        Signature[] signatures = packageInfo.signatures;
        return signatures;
    }

    private static boolean isSilentUpdateEligible(PackageInfo archiveInfo) {
        // Never eligible below S, above SDK level 37 or without applicationInfo; otherwise the
        // archive must be this package, meet the target-SDK minimum from the ladder below and the
        // app must hold UPDATE_PACKAGES_WITHOUT_USER_ACTION.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || Build.VERSION.SDK_INT > 37
                || archiveInfo.applicationInfo == null) {
            return false;
        }
        // Minimum target SDK the update must declare for an unattended install on this platform level.
        int requiredTargetSdk = Build.VERSION.SDK_INT >= 37
                ? Build.VERSION_CODES.VANILLA_ICE_CREAM
                : Build.VERSION.SDK_INT >= 36
                ? Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                ? Build.VERSION_CODES.TIRAMISU
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? Build.VERSION_CODES.S
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Build.VERSION_CODES.R : Build.VERSION_CODES.Q;
        return appContext.getPackageName().equals(archiveInfo.packageName)
                && archiveInfo.applicationInfo.targetSdkVersion >= requiredTargetSdk
                && appContext.checkSelfPermission(Manifest.permission.UPDATE_PACKAGES_WITHOUT_USER_ACTION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs on the UI thread and rechecks everything, since state or focus may have changed since
     * pollState posted it; clearing the intent after starting it keeps it from launching twice.
     */
    private static void launchConfirmation(Activity activity) {
        synchronized (LOCK) {
            confirmationScheduled = false;
            if (state != AWAITING_CONFIRMATION || pendingConfirmation == null
                    || activity.isFinishing() || !activity.hasWindowFocus()) return;
            try {
                activity.startActivity(pendingConfirmation);
                pendingConfirmation = null;
            } catch (RuntimeException exception) {
                // If the confirmation cannot be shown the session cannot proceed, so it is
                // abandoned before failing.
                abandonOwnSession(sessionId);
                fail("Não foi possível abrir a confirmação do Android. Tente novamente.", exception);
            }
        }
    }

    /**
     * Only the first call loads from preferences; pendingConfirmation, attempt and the worker
     * flags are not persisted and start from their defaults in a new process.
     */
    private static void initialize(Context context) {
        if (appContext != null) return;
        appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        state = prefs.getInt("state", IDLE);
        sessionId = prefs.getInt("session_id", -1);
        expectedVersionCode = prefs.getLong("expected_version_code", 0L);
        callbackIdentity = prefs.getString("callback_identity", "");
        lastError = prefs.getString("error", "");
        restoredActiveSession = isActive();
    }

    /**
     * commit() writes synchronously, so the persisted state matches memory before the caller
     * continues.
     */
    private static void saveState() {
        appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putInt("state", state)
                .putInt("session_id", sessionId)
                .putLong("expected_version_code", expectedVersionCode)
                .putString("callback_identity", callbackIdentity)
                .putString("error", lastError)
                .commit();
    }

    private static void setState(int newState, String newError) {
        state = newState;
        lastError = newError;
        saveState();
    }

    private static boolean isActive() {
        return state == PREPARING || state == AWAITING_CONFIRMATION || state == INSTALLING;
    }

    private static String callbackAction() {
        // Including sessionId means a broadcast for any other session fails the action comparison
        // in receiveStatus.
        return appContext.getPackageName() + ".ALPHA_INSTALL_RESULT." + sessionId;
    }

    private static void requireCurrentAttempt(int localAttempt) throws IOException {
        // Thrown inside the worker's steps; its catch then abandons the session without
        // overwriting the newer state.
        if (attempt != localAttempt || state == CANCELED) throw new IOException("Atualização cancelada.");
    }

    /**
     * Abandons only a session that still exists and was installed by this app; exceptions are
     * logged, not rethrown, so cleanup cannot replace the original error.
     */
    private static void abandonOwnSession(int id) {
        if (id < 0) return;
        try {
            PackageInstaller installer = appContext.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionInfo info = installer.getSessionInfo(id);
            if (info != null && appContext.getPackageName().equals(info.getInstallerPackageName())) {
                installer.abandonSession(id);
            }
        } catch (RuntimeException exception) {
            Log.w(TAG, "Could not abandon update session " + id, exception);
        }
    }

    private static long installedVersionCode() {
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            return versionCode(info);
        } catch (PackageManager.NameNotFoundException exception) {
            // The app's own package should always resolve, so this unchecked exception propagates
            // to the caller.
            throw new IllegalStateException("Installed application package is unavailable", exception);
        }
    }

    private static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    private static void fail(String message, Exception exception) {
        // The lock is reentrant, so this can be called both from inside LOCK and from the unlocked
        // UI-thread lambda.
        synchronized (LOCK) {
            Log.e(TAG, "Update installation failed", exception);
            setState(FAILED, message);
        }
    }

    private static String errorMessage(Exception exception) {
        // IOExceptions raised by validation already carry user-facing text and pass through; a
        // SecurityException points to the permission and anything else gets a generic storage
        // hint.
        if (exception instanceof IOException && exception.getMessage() != null) return exception.getMessage();
        if (exception instanceof SecurityException) {
            return "O Android bloqueou a instalação. Confira a permissão para atualizar.";
        }
        return "Não foi possível preparar a instalação. Libere espaço e tente novamente.";
    }

    private static String statusMessage(int status) {
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                return "A instalação foi bloqueada pelo Android. Confira as permissões do aparelho.";
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                return "Instalação cancelada no Android. Você pode tentar novamente.";
            case PackageInstaller.STATUS_FAILURE_INVALID:
                return "O Android recusou o APK. Baixe a atualização novamente.";
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                return "O APK é incompatível com a instalação atual do jogo.";
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                return "Não há espaço suficiente para instalar a atualização.";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                return "Esta atualização não é compatível com o aparelho.";
            default:
                return "O Android não concluiu a instalação. Tente novamente.";
        }
    }
}
