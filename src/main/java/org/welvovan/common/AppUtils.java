/*
 * Static helpers grouped by the Android service each one touches. The dialog builders report the
 * user's choice through the listeners they are given. URLs open through a VIEW intent.
 * PackageManager and ConnectivityManager lookups fall back to fixed values. The rest is pure
 * formatting of byte counts, millisecond lengths and URL-encoded text, and no helper keeps state
 * beyond the SDK level read when the class loads.
 */
package org.welvovan.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * App-wide helpers: dialogs, the browser, version, connection state and display formats.
 */
public class AppUtils {

	private static final String TAG = "AppUtils";

	public static int VersionSDK = Build.VERSION.SDK_INT;

	public static int getVersionSDK() {
		return VersionSDK;
	}

	/** Told of the text a text dialog took, or that it was cancelled. */
	public interface OnTextInputListener {
		void onSetText(String value);
		void onCancel();
	}

	public static String getEditText(EditText ed) {
		// A null Editable becomes "", so listeners never get null text.
		return ed.getText() == null ? "" : ed.getText().toString();
	}

	public static void ShowOkDialog(Activity activity, String msg) {
		new AlertDialog.Builder(activity)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	/** A question with Yes and No; extra, when given, shows below the message. */
	public static void showYesNoDialog(Activity activity, String title, String msg, View extra,
			DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setTitle(title)
			.setMessage(msg)
			.setPositiveButton(android.R.string.yes, onYes)
			.setNegativeButton(android.R.string.no, onNo);
		// The view shows below the message in place of other custom content.
		if (extra != null)
			builder.setView(extra);
		builder.show();
	}

	/** Asks for a password; OK hands on the text, Cancel or Back calls onCancel. */
	public static void showSetPassword(Activity activity, String title, String prompt, final OnTextInputListener listener) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(activity);
		text.setText(prompt);
		layout.addView(text);
		final EditText edit = new EditText(activity);
		// The password variation only takes effect together with TYPE_CLASS_TEXT, so the two flags
		// are combined.
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(edit);
		new AlertDialog.Builder(activity)
			.setTitle(title)
			.setView(layout)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onSetText(getEditText(edit));
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onCancel();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					listener.onCancel();
				}
			})
			.show();
	}

	/** Opens the url in the browser. */
	public static void BrowseUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; otherwise
		// startActivity throws.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			DebugUtils.Logging(0, TAG, "No browser for " + url);
		}
	}

	public static String getVersionApp(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 1 no connection (also mobile in roaming when roaming is not allowed), 2 mobile, 3 Wi-Fi,
	 * 0 any other connection.
	 */
	public static int getConnectionStatus(Context context, boolean allowRoaming) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, counts as no connection.
		if (info == null || !info.isConnected())
			return 1;
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return 3;
		case ConnectivityManager.TYPE_MOBILE:
			// For example, mobile while roaming with allowRoaming false gives 1, so callers treat
			// it the same as offline.
			return info.isRoaming() && !allowRoaming ? 1 : 2;
		default:
			// Network types other than Wi-Fi and mobile, such as Ethernet, end up here.
			return 0;
		}
	}

	/** "512 B", "1.5 KB", "2.3 MB", "1.1 GB". */
	public static String getSizeString(long size) {
		if (size < 1024)
			return size + " B";
		String[] units = { "KB", "MB", "GB" };
		double value = size;
		int unit = -1;
		// Since unit starts at -1, the loop divides at least once. For 1,572,864 it gives 1536
		// with unit 0, then 1.5 with unit 1, so the result is "1.5 MB". Values past GB stay in GB,
		// so 2 TB shows as "2048.0 GB".
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}

	/** Milliseconds as "h:mm:ss"; the hours and the seconds only when asked for. */
	public static String getTimeLengthToString(int length, boolean withHours, boolean withSeconds) {
		// A negative length counts as 0, and integer division drops the leftover milliseconds.
		int sec = Math.max(0, length) / 1000;
		// Without hours the minutes do not wrap at 60. For 3,725,000 ms, sec is 3725, which gives
		// "1:02:05" with hours and "62:05" without them.
		int min = withHours ? sec / 60 % 60 : sec / 60;
		StringBuilder sb = new StringBuilder();
		if (withHours)
			sb.append(sec / 3600).append(':').append(String.format(Locale.US, "%02d", min));
		else
			sb.append(min);
		if (withSeconds)
			sb.append(':').append(String.format(Locale.US, "%02d", sec % 60));
		return sb.toString();
	}

	public static String encodeUrl(String s) {
		try {
			// null becomes "" here while decodeUrl keeps null; URLEncoder writes a space as '+'.
			return s == null ? "" : URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	public static String decodeUrl(String s) {
		try {
			// URLDecoder turns '+' into a space, and an IllegalArgumentException from a malformed
			// '%' escape is not caught here, so it reaches the caller.
			return s == null ? null : URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
