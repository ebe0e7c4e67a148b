package org.welvovan.mangawatchman.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.achieves.BaseAchievement;

/**
 * The account's badges, as MangaWatcherSync exchanges them with the sync server.
 */
public class AchievementHelper {
	public final ArrayList<BaseAchievement> achievements = new ArrayList<BaseAchievement>();
	private final SharedPreferences prefs;

	public AchievementHelper(ApplicationEx app) {
		prefs = app.getSharedPreferences("achievements", Context.MODE_PRIVATE);
		for (String key : prefs.getAll().keySet())
			if (!key.endsWith(".showed"))
				achievements.add(new BaseAchievement(prefs, key));
	}

	/** The badge with this id; a badge not held yet is added, not granted. */
	public BaseAchievement getAchievementById(String id) {
		for (BaseAchievement achieve : achievements)
			if (achieve.id.equals(id))
				return achieve;
		BaseAchievement achieve = new BaseAchievement(prefs, id);
		achievements.add(achieve);
		return achieve;
	}
}
