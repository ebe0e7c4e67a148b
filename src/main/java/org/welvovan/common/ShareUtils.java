package org.welvovan.common;

import android.app.Activity;
import android.content.Intent;

/**
 * Hands text to other apps: a share chooser and an e-mail.
 */
public class ShareUtils {

	/** Shares text, with the social tag after it when there is one. */
	public static void ShareMessage(Activity activity, String title, String subject, String text, String socialTag) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, GlobalStringUtils.isEmpty(socialTag) ? text : text + " " + socialTag);
		activity.startActivity(Intent.createChooser(intent, title));
	}

	public static Intent GetIntentForEmail(String[] to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		return intent;
	}
}
