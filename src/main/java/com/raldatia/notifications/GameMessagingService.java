/*
 * Receives push tokens and data messages from Firebase. Each new token is saved to the shared
 * preferences. A data message becomes a notification only if its audience matches the stored
 * session audience and the game is not in the foreground. GameNotifications supplies the
 * preferences, the foreground flag and the channels.
 */
package com.raldatia.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class GameMessagingService extends FirebaseMessagingService {
	@Override
	public void onNewToken(String token) {
		// Same key that refreshToken writes and token() reads, so either source of a token
		// replaces the other.
		GameNotifications.prefs(this).edit().putString("token", token).apply();
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Map<String, String> data = message.getData();
		String audience = GameNotifications.prefs(this).getString("audience", "");
		// An empty stored audience means no active session, so every message is dropped until
		// setSession stores one.
		if (audience.isEmpty() || !audience.equals(data.get("audience")) || GameNotifications.isForeground())
			return;
		// A missing or unknown channel value falls back to "activities".
		String channel = "energy".equals(data.get("channel")) ? "energy" : "activities";
		NotificationManager manager = getSystemService(NotificationManager.class);
		if (!manager.areNotificationsEnabled()) return;
		GameNotifications.channels(this);
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch == null) return;
		launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// channel.hashCode() serves as both request code and notification id, so each channel
		// shows at most one notification and a newer message replaces it.
		PendingIntent pending = PendingIntent.getActivity(this, channel.hashCode(), launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, channel) : new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.ic_game_notice).setContentTitle(data.get("title")).setContentText(data.get("body")).setStyle(new Notification.BigTextStyle().bigText(data.get("body"))).setContentIntent(pending).setAutoCancel(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_REMINDER);
		// A SecurityException from notify is ignored, so the message is dropped without failing
		// the service.
		try { manager.notify(channel.hashCode(), builder.build()); } catch (SecurityException ignored) {}
	}
}
