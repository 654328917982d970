/*
 * Holds the notification state shared by the activity and the messaging service. That state is a
 * private preferences file with the token, audience, foreground and asked keys, plus a static
 * foreground flag. The activity calls initialize to create channels, request the runtime
 * permission at most once and fetch a token. It then calls setSession whenever the session or
 * visibility changes. The messaging service reads the audience and foreground flag from here to
 * decide whether to post.
 */
package com.raldatia.notifications;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

public final class GameNotifications {
	/**
	 * Keeps token requests from overlapping, and is cleared in the completion listener whether the
	 * fetch succeeded or failed.
	 */
	private static boolean requestingToken;
	/**
	 * Volatile because setSession writes it from the activity while the messaging service reads it
	 * on its own callback thread.
	 */
	private static volatile boolean foreground;

	static boolean isForeground() {
		return foreground;
	}

	private GameNotifications() {}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("game_notifications", Context.MODE_PRIVATE);
	}

	static void channels(Context context) {
		// Channels exist only from API 26. Creating an existing channel id again leaves the user's
		// settings for that channel in place.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		manager.createNotificationChannel(new NotificationChannel("energy", "Energia cheia", NotificationManager.IMPORTANCE_DEFAULT));
		manager.createNotificationChannel(new NotificationChannel("activities", "Atividades e recompensas", NotificationManager.IMPORTANCE_DEFAULT));
	}

	public static void initialize(Activity activity) {
		channels(activity);
		activity.runOnUiThread(() -> {
			// The "asked" flag is written before the permission check, so the prompt appears at
			// most once even if the user declines.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || prefs(activity).getBoolean("asked", false)) return;
			prefs(activity).edit().putBoolean("asked", true).apply();
			if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
				activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 7712);
		});
		// This runs before the user answers the prompt, so on first launch allowed() may still be
		// false and a later refreshToken call is needed to fetch the token.
		refreshToken(activity);
	}

	public static boolean allowed(Activity activity) {
		// Requires both the app-level notification switch and, from API 33, the POST_NOTIFICATIONS
		// grant.
		return activity.getSystemService(NotificationManager.class).areNotificationsEnabled() &&
			(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
	}

	public static void refreshToken(Activity activity) {
		if (!allowed(activity) || requestingToken) return;
		requestingToken = true;
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
			requestingToken = false;
			// On failure the previously stored token is kept.
			if (task.isSuccessful()) prefs(activity).edit().putString("token", task.getResult()).apply();
			else Log.w("GameNotifications", "Token registration deferred");
		});
	}

	public static String token(Activity activity) {
		return prefs(activity).getString("token", "");
	}

	public static void setSession(Activity activity, String audience, boolean foreground) {
		GameNotifications.foreground = foreground;
		prefs(activity).edit().putString("audience", audience).putBoolean("foreground", foreground).apply();
		// Becoming foreground or clearing the audience removes any posted notifications, using the
		// same hashCode ids the service posts with.
		if (foreground || audience.isEmpty()) {
			NotificationManager manager = activity.getSystemService(NotificationManager.class);
			manager.cancel("energy".hashCode());
			manager.cancel("activities".hashCode());
		}
	}
}
