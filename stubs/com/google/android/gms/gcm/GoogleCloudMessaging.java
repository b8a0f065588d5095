// Plain stand-in for Google Play services' GoogleCloudMessaging: register() makes a new
// registration id on this device from the sender ids and a random UUID, without network.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("No sender id");
		}
		return TextUtils.join(",", senderIds) + ":" + UUID.randomUUID();
	}
}
