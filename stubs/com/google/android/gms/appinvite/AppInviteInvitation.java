// Stand-in for App Invites (play-services-appinvite needs a basement that can't stand beside
// analytics 8.4.0's): the builder makes the intent for the invite screen.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public class AppInviteInvitation {

	public static final String ACTION_APP_INVITE = "com.google.android.gms.appinvite.ACTION_APP_INVITE";

	public static class IntentBuilder {

		private final Intent intent = new Intent(ACTION_APP_INVITE);

		public IntentBuilder(CharSequence title) {
			intent.putExtra("title", title);
		}

		public IntentBuilder setMessage(CharSequence message) {
			intent.putExtra("message", message);
			return this;
		}

		public IntentBuilder setCustomImage(Uri imageUri) {
			intent.putExtra("image", imageUri);
			return this;
		}

		public IntentBuilder setCallToActionText(CharSequence text) {
			intent.putExtra("callToAction", text);
			return this;
		}

		public Intent build() {
			return intent;
		}
	}
}
