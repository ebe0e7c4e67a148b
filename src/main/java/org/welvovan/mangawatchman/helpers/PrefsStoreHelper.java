/*
 * Copies the stored preferences into static fields spread over many classes, so the rest of the
 * code reads plain fields instead of SharedPreferences. initPreference reads every key with the
 * field's current value as its default. It also counts process starts and parses the extra store
 * directories, then registers this object as the change listener. Every later change, whether from
 * the settings screen, saveMangaStoreDirectories or restoreBackUp, runs initPreference again.
 * restoreBackUp only writes values into the editor and leaves applying them to that listener.
 */
package org.welvovan.mangawatchman.helpers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sonyericsson.zoom.ImageZoomView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;

import org.welvovan.common.autoupdate.AutoUpdater;
import org.welvovan.mangawatchman.activity.HistoryLogActivity;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.adapters.MangaShelveAdapter;
import org.welvovan.mangawatchman.cloud.MangaWatcherSync;
import org.welvovan.mangawatchman.fragments.LibraryFragment;
import org.welvovan.mangawatchman.fragments.MangaInfoFragment;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.service.NetworkMonitorService;
import org.welvovan.mangawatchman.service.UpdatingAlarmService;
import org.welvovan.mangawatchman.stat.NotificationCenter;

/**
 * Loads the stored preferences into the static Pref* fields the code reads, under the keys of
 * ApplicationEx.SavePreferenceInBackUp; a field's own value is the default. A change made in the
 * settings is loaded again at once.
 */
public class PrefsStoreHelper implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Read elsewhere as static fields; GlobalDataHelper.getPublicMangaList filters the shown manga
	 * by PrefShowAdultContent.
	 */
	public static String PrefSocialTag = "";
	public static String PrefUsingLanguages = "";
	public static boolean PrefShowAdultContent = false;

	private final ApplicationEx app;
	private final SharedPreferences prefs;

	public PrefsStoreHelper(ApplicationEx app) {
		this.app = app;
		// The app-wide default preferences file, the one PreferenceManager-based settings screens
		// write to, so their changes reach onSharedPreferenceChanged.
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Safe to call repeatedly: a key that was never stored keeps its field's value, because that
	 * value is passed back as the default.
	 */
	public void initPreference() {
		SharedPreferences p = prefs;
		ApplicationEx.PrefUseWiFiConnectionOnly = p.getBoolean("prefUseOnlyWiFi", ApplicationEx.PrefUseWiFiConnectionOnly);
		HistoryLogActivity.PrefTurnOffHistoryChangeLog = p.getBoolean("prefTurnOffHistoryChangeLog", HistoryLogActivity.PrefTurnOffHistoryChangeLog);
		ApplicationEx.PrefDownloadNewChapter = p.getBoolean("prefDownloadNew", ApplicationEx.PrefDownloadNewChapter);
		ApplicationEx.PrefDeleteAfterReadChapter = p.getBoolean("prefDeleteAfterRead", ApplicationEx.PrefDeleteAfterReadChapter);
		ApplicationEx.PrefDeleteAddFromSD = p.getBoolean("prefDeleteAddFromSD", ApplicationEx.PrefDeleteAddFromSD);
		ApplicationEx.prefKeepDownloaded = p.getString("prefKeepDownloadedChapterAfterRead", ApplicationEx.prefKeepDownloaded);
		PrefSocialTag = p.getString("prefTag", PrefSocialTag);
		MangaWatcherSync.PrefAllowReadedSync = p.getBoolean("prefAllowReadedSync", MangaWatcherSync.PrefAllowReadedSync);
		MangaWatcherSync.PrefAllowMangasSync = p.getBoolean("prefAllowMangasSync", MangaWatcherSync.PrefAllowMangasSync);
		StatListening.PrefAllowStatCount = p.getBoolean("prefAllowStatCount", StatListening.PrefAllowStatCount);
		MangaShelveAdapter.PrefLibraryClassic = p.getBoolean("prefLibraryClassic", MangaShelveAdapter.PrefLibraryClassic);
		MangaInfoFragment.PrefAllowDisqus = p.getBoolean("prefAllowDisqus", MangaInfoFragment.PrefAllowDisqus);
		// Some key names differ from their field names, e.g. "prefInvisibleArrows" feeds
		// PrefUseTapping; the stored key, not the field name, is what must stay unchanged.
		WatchActivity.PrefUseTapping = p.getBoolean("prefInvisibleArrows", WatchActivity.PrefUseTapping);
		WatchActivity.PrefUseFlipping = p.getBoolean("prefUseFlipping", WatchActivity.PrefUseFlipping);
		WatchActivity.PrefUseVolumeButtons = p.getBoolean("prefUseVolumeButtons", WatchActivity.PrefUseVolumeButtons);
		WatchActivity.PrefUseTrackPad = p.getBoolean("prefUseTrackPad", WatchActivity.PrefUseTrackPad);
		WatchActivity.PrefUseArrowsButtons = p.getBoolean("prefUseArrowsButtons", WatchActivity.PrefUseArrowsButtons);
		WatchActivity.PrefShowStatusBar = p.getBoolean("prefShowStatusBar", WatchActivity.PrefShowStatusBar);
		ImageZoomView.PrefAllowOneFingerZoom = p.getBoolean("prefAllowOneFingerZoom", ImageZoomView.PrefAllowOneFingerZoom);
		WatchActivity.PrefToggleTapMode = p.getBoolean("prefToggleTapMode", WatchActivity.PrefToggleTapMode);
		WatchActivity.PrefAutoRotate = p.getBoolean("prefAutoRotate", WatchActivity.PrefAutoRotate);
		WatchActivity.PrefLandscapeOrientation = p.getBoolean("prefLandscapeOrientation", WatchActivity.PrefLandscapeOrientation);
		WatchActivity.PrefZoomCtrls = p.getBoolean("prefZoomCtrls", WatchActivity.PrefZoomCtrls);
		WatchActivity.PrefShowPageNum = p.getBoolean("prefShowNumber", WatchActivity.PrefShowPageNum);
		WatchActivity.PrefScaleMode = p.getString("prefScaleMode", WatchActivity.PrefScaleMode);
		WatchActivity.PrefReaderKind = p.getString("prefReaderKind", WatchActivity.PrefReaderKind);
		WatchActivity.PrefBackgroundColor = p.getString("prefReadingBackgroundColor", WatchActivity.PrefBackgroundColor);
		WatchActivity.PrefReadingDir = p.getString("prefReadingDirection", WatchActivity.PrefReadingDir);
		WatchActivity.PrefLockScreenMode = p.getString("prefLockScreenMode", WatchActivity.PrefLockScreenMode);
		NotificationCenter.PrefUseSoundNotification = p.getBoolean("prefUseSoundNotification", NotificationCenter.PrefUseSoundNotification);
		NetworkMonitorService.PrefAllowAutoPauseDownloading = p.getBoolean("PrefAllowAutoPauseDownloading", NetworkMonitorService.PrefAllowAutoPauseDownloading);
		UpdatingAlarmService.PrefUpdateOnStartup = p.getBoolean("prefUpdateOnStartup", UpdatingAlarmService.PrefUpdateOnStartup);
		UpdatingAlarmService.PrefUpdateOngoing = p.getBoolean("prefUpdateOngoing", UpdatingAlarmService.PrefUpdateOngoing);
		UpdatingAlarmService.PrefUpdateFrequency = p.getString("prefUpdateFrequency", UpdatingAlarmService.PrefUpdateFrequency);
		PrefUsingLanguages = p.getString("prefUsingLanguages", PrefUsingLanguages);
		PrefShowAdultContent = p.getBoolean("prefShowAdultContent", PrefShowAdultContent);
		AutoUpdater.PrefAllowCheckNewVersion = p.getBoolean("prefAllowCheckNewVersion", AutoUpdater.PrefAllowCheckNewVersion);
		LibraryFragment.PrefUseCategoryAllLikeUnsort = p.getBoolean("prefUseCategoryAllLikeUnsort", LibraryFragment.PrefUseCategoryAllLikeUnsort);
		MangaItem.UseNatureSort = p.getBoolean("prefUseNatureSort", MangaItem.UseNatureSort);

		// Starts counted once per process; the count after an update restarts at 0 with a new version.
		if (app.AppLoadCount == 0) {
			// Guarded by AppLoadCount == 0, so reloads caused by later preference changes do not
			// count again; a stored count of 4 becomes 5 on this start.
			app.AppLoadCount = p.getLong("AppLoadCount", 0) + 1;
			// The after-update count continues only while the stored version equals the running
			// one; on a first install getString gives null, equals fails and the count starts at
			// 0.
			app.AppLoadAfterUpdateCount = ApplicationEx.VersionApp.equals(p.getString("AppLoadVersion", null))
					? p.getLong("AppLoadAfterUpdateCount", 0) + 1 : 0;
			// Writing these keys fires the change listener, which re-enters initPreference, but
			// the count guard is already non-zero by then.
			p.edit().putLong("AppLoadCount", app.AppLoadCount).putLong("AppLoadAfterUpdateCount", app.AppLoadAfterUpdateCount)
					.putString("AppLoadVersion", ApplicationEx.VersionApp).apply();
		}

		// Stored as the list's toString, "[a, b]", as the backup writes it.
		String dirs = p.getString("prefStoreDirectories", "[]").trim();
		// Cleared first because this runs on every change; without it the directories would be
		// appended again each time.
		ApplicationEx.AdditionalDirs.clear();
		// "[/a, /b]" becomes "/a, /b" after the brackets are cut, then ["/a", "/b"] after the
		// split; "[]" has length 2 and adds nothing.
		if (dirs.length() > 2)
			ApplicationEx.AdditionalDirs.addAll(Arrays.asList(dirs.substring(1, dirs.length() - 1).split(", ")));
		// listens from the first load on, so the defaults written at start do not each load everything again
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	public void saveMangaStoreDirectories() {
		// Writes the list in the "[a, b]" form that initPreference parses back; commit is
		// synchronous, and when the string differs the listener reloads AdditionalDirs from it.
		prefs.edit().putString("prefStoreDirectories", ApplicationEx.AdditionalDirs.toString()).commit();
	}

	/**
	 * Reads a backup that ApplicationEx.SavePreferenceInBackUp wrote back into the preferences, each value
	 * in the type the preference holds (one not held yet is a boolean when written as 1 or 0); the change
	 * listener then applies them.
	 */
	public void restoreBackUp(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		// A snapshot taken before any write, so the type check for each line sees the values held
		// before the restore.
		Map<String, ?> held = prefs.getAll();
		SharedPreferences.Editor editor = prefs.edit();
		try {
			for (String line; (line = reader.readLine()) != null; ) {
				// The key runs up to the first '=', and the value may itself contain '='. A line
				// with no '=' makes substring throw, and the finally block still closes the
				// reader, but nothing is committed.
				String key = line.substring(0, line.indexOf('=')), value = line.substring(key.length() + 1);
				// && binds tighter than ||: "prefUseOnlyWiFi=1" held as a Boolean gives true,
				// while "prefUpdateFrequency=1" held as a String stays the string "1". Values held
				// in any other type are written as strings.
				if (held.get(key) instanceof Boolean || !held.containsKey(key) && value.matches("[01]"))
					editor.putBoolean(key, value.equals("1"));
				else
					editor.putString(key, value);
			}
		} finally {
			reader.close();
		}
		// All lines are committed together; the listener is then called for each key that changed.
		editor.commit();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Every change reloads all fields, whatever the key.
		initPreference();
		// Only a change of update frequency reschedules the repeating update alarm.
		if ("prefUpdateFrequency".equals(key))
			UpdatingAlarmService.refreshUpdateRepeating(app, false);
	}
}
