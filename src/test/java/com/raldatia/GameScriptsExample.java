/*
 * Plays the part of the game's scripts on a Robolectric-built app and prints each plug-in answer
 * instead of asserting it. The launcher activity is started and notifications are set up. A token
 * is fetched after the permission is granted, and then the update installer's facts and state are
 * read.
 */
package com.raldatia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.raldatia.launcher.MainGameActivity;
import com.raldatia.notifications.GameNotifications;
import com.raldatia.updates.AlphaUpdateInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the part of the game's C# scripts, which can't run here: Android (Robolectric) starts the
 * launcher activity, then the scripts call each plug-in and this prints what it returns.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScriptsExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so the activity started is the one the
        // manifest marks as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(MainGameActivity.class, launch).setup().get();
        System.out.println("started: " + activity.getClass().getName());

        GameNotifications.initialize(activity);
        // Reads the permission that initialize just asked for, as recorded by the activity's
        // shadow; no grant has happened yet.
        System.out.println("permission asked: " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        System.out.println("allowed before the grant: " + GameNotifications.allowed(activity));
        // Granted before refreshToken because, as GameNotificationsTest shows, the token is
        // fetched only once notifications are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        GameNotifications.refreshToken(activity);
        // Runs queued main-looper work so the token fetch completes and is stored before it is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("allowed after the grant: " + GameNotifications.allowed(activity));
        System.out.println("token: " + GameNotifications.token(activity));
        GameNotifications.setSession(activity, "players", false);

        System.out.println("installed version code: " + AlphaUpdateInstaller.getInstalledVersionCode(activity));
        System.out.println("private cache directory: " + AlphaUpdateInstaller.getPrivateCacheDirectory(activity));
        System.out.println("available storage bytes: " + AlphaUpdateInstaller.getAvailableStorageBytes(activity));
        System.out.println("can request installs: " + AlphaUpdateInstaller.canRequestInstalls(activity));
        System.out.println("update state: " + AlphaUpdateInstaller.pollState(activity));
        // Quoted so that an empty error, the value expected when nothing failed, still shows in
        // the output.
        System.out.println("last update error: \"" + AlphaUpdateInstaller.getLastError(activity) + "\"");
    }
}
