/*
 * Stand-in for the push service's client (Google Cloud Messaging), which no registry serves any more.
 * Only the members the app calls: registration gives this install a token of its own, kept in its preferences,
 * and a received push intent is told apart by its "message_type" extra, a data message having none.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context _context;

	private GoogleCloudMessaging(Context context) {
		_context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String senderId) throws IOException {
		if (senderId == null || senderId.isEmpty())
			throw new IOException("INVALID_SENDER");
		SharedPreferences preferences = _context.getSharedPreferences("GoogleCloudMessaging", Context.MODE_PRIVATE);
		String key = "token_" + senderId;
		String token = preferences.getString(key, null);
		if (token == null) {
			// The token is made locally, unlike GCM's, which comes from Google's servers.
			token = senderId + ":" + UUID.randomUUID();
			preferences.edit().putString(key, token).commit();
		}
		return token;
	}

	public String getMessageType(Intent intent) {
		if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
			return null;
		String messageType = intent.getStringExtra("message_type");
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}
