/*
 * Holds one badge's state in preferences: the badge id's key holds its summary, and the id plus
 * ".showed" holds whether it was shown. grant marks it in memory only, and save writes it.
 */
package org.welvovan.mangawatchman.achieves;

import android.content.SharedPreferences;

/**
 * A badge of the account. A granted badge keeps its summary in the achievements preferences.
 */
public class BaseAchievement {
	public final String id;
	public String summary = "";
	public boolean showed = false;
	private boolean granted = false;
	private final SharedPreferences prefs;

	public BaseAchievement(SharedPreferences prefs, String id) {
		this.prefs = prefs;
		this.id = id;
		// A badge counts as granted whenever its key exists, whatever the summary.
		granted = prefs.contains(id);
		summary = prefs.getString(id, "");
		showed = prefs.getBoolean(id + ".showed", false);
	}

	public boolean getGranted() {
		return granted;
	}

	public void grant(String summary) {
		this.summary = summary;
		granted = true;
	}

	public void save() {
		// An ungranted badge is never written.
		if (granted)
			prefs.edit().putString(id, summary).putBoolean(id + ".showed", showed).apply();
	}
}
