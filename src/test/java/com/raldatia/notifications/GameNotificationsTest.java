/*
 * Exercises GameNotifications and GameMessagingService against Robolectric's notification manager
 * and permission shadows. Each test starts from a fresh launcher activity, a created messaging
 * service and a cleared session. Messages are delivered by calling onMessageReceived directly with
 * a data map. The tests pin down channel setup and the one-time permission request, the allowed
 * check, token storage and rotation, which messages are shown, and how setSession stores its
 * values and cancels what is shown.
 */
package com.raldatia.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.raldatia.launcher.MainGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameNotificationsTest {
    private Application app;
    private Activity activity;
    /**
     * Shadow of the app's NotificationManager, used both to read posted notifications and to
     * switch notifications off.
     */
    private ShadowNotificationManager notifications;
    private GameMessagingService service;

    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
        activity = startActivity();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // create() runs the service's onCreate, so it is ready to take messages and token updates
        // like a platform-started service.
        service = Robolectric.buildService(GameMessagingService.class).create().get();
        // The in-front flag is static and outlives a test in the sandbox.
        GameNotifications.setSession(activity, "", false);
    }

    private Activity startActivity() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainGameActivity.class, launch).setup().get();
    }

    /**
     * Builds the four data keys the service reads; the body is the title plus " body", which lets
     * assertions tell title and text apart.
     */
    private void receive(String audience, String channel, String title) {
        service.onMessageReceived(new RemoteMessage(Map.of(
                "audience", audience, "channel", channel, "title", title, "body", title + " body")));
    }

    @Test
    public void initializeCreatesChannelsAndAsksForPermissionOncePerInstall() {
        GameNotifications.initialize(activity);
        // Runs work that initialize queued on the main looper before the channels and the request
        // are inspected.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals("Energia cheia", manager.getNotificationChannel("energy").getName());
        assertEquals("Atividades e recompensas", manager.getNotificationChannel("activities").getName());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7712, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // The request was dismissed: a later start does not ask again.
        Activity restarted = startActivity();
        GameNotifications.initialize(restarted);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(restarted).getLastRequestedPermission());
    }

    @Test
    public void allowedNeedsThePermissionAndNotificationsOn() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // allowed needs both the runtime permission and the manager's enabled switch; each of the
        // three steps changes only one of them.
        assertFalse(GameNotifications.allowed(activity));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(GameNotifications.allowed(activity));
        notifications.setNotificationsEnabled(false);
        assertFalse(GameNotifications.allowed(activity));
    }

    @Test
    public void tokenIsFetchedAndStoredOnlyOnceAllowed() {
        GameNotifications.initialize(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Before the permission is granted no token is fetched, so the stored token reads as the
        // empty string.
        assertEquals("", GameNotifications.token(activity));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        GameNotifications.refreshToken(activity);
        shadowOf(Looper.getMainLooper()).idle();
        String token = GameNotifications.token(activity);
        assertFalse(token.isEmpty());

        // A rotated token from the service replaces the stored one without another refreshToken
        // call.
        service.onNewToken("rotated-" + token);
        assertEquals("rotated-" + token, GameNotifications.token(activity));
    }

    @Test
    public void messageIsShownOnItsChannelAndOpensTheGame() {
        GameNotifications.setSession(activity, "players", false);
        receive("players", "energy", "Full");
        receive("players", "energy", "Full again");
        // Both energy messages post under the id "energy".hashCode(), so the second replaces the
        // first; the promo message lands on activities, giving two notifications in all.
        receive("players", "promo", "Reward");

        List<Notification> shown = notifications.getAllNotifications();
        assertEquals(2, shown.size());
        Notification energy = notifications.getNotification("energy".hashCode());
        assertEquals("energy", energy.getChannelId());
        assertEquals("Full again", energy.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full again body", energy.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_game_notice, energy.getSmallIcon().getResId());
        // The shadow of the content PendingIntent returns the intent it wraps, showing that a tap
        // opens the launcher activity.
        Intent tap = shadowOf(energy.contentIntent).getSavedIntent();
        assertEquals(MainGameActivity.class.getName(), tap.getComponent().getClassName());
        // Any channel other than energy falls back to activities.
        assertEquals("activities", notifications.getNotification("activities".hashCode()).getChannelId());
    }

    @Test
    public void nothingIsShownForAnotherAudienceInFrontOrWithNotificationsOff() {
        // An empty stored audience shows nothing, even for a message whose audience is also empty.
        receive("", "energy", "No audience stored");
        assertTrue(notifications.getAllNotifications().isEmpty());
        GameNotifications.setSession(activity, "players", false);
        receive("others", "energy", "Other audience");
        assertTrue(notifications.getAllNotifications().isEmpty());
        notifications.setNotificationsEnabled(false);
        receive("players", "energy", "Notifications off");
        assertTrue(notifications.getAllNotifications().isEmpty());
        notifications.setNotificationsEnabled(true);
        // Notifications are back on and the audience matches, so only the in-front flag keeps this
        // one hidden.
        GameNotifications.setSession(activity, "players", true);
        receive("players", "energy", "In front");
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void setSessionStoresItAndCancelsShownMessagesInFrontOrWithoutAudience() {
        GameNotifications.setSession(activity, "players", false);
        receive("players", "energy", "Full");
        receive("players", "activities", "Reward");
        // Going in front cancels both shown notifications and persists audience and foreground in
        // the prefs returned by GameNotifications.prefs.
        GameNotifications.setSession(activity, "players", true);
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertEquals("players", GameNotifications.prefs(activity).getString("audience", ""));
        assertTrue(GameNotifications.prefs(activity).getBoolean("foreground", false));

        GameNotifications.setSession(activity, "players", false);
        receive("players", "energy", "Full");
        // Clearing the audience while in the background also cancels what was shown.
        GameNotifications.setSession(activity, "", false);
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
