/*
 * Checks the content provider and the cover widget against a library stored in the app's database
 * before each test. setUp inserts one manga with two chapters and writes an 8 by 12 pixel PNG as
 * its cover file. The provider tests read that manga, its chapters and a character back through
 * the content resolver by URI. The widget tests configure a widget through its configuration
 * activity and inspect the views the shadow widget manager renders. The chapter count of two and
 * the cover height of 12 that the tests expect both come from setUp.
 */
package org.welvovan.mangawatchman.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.welvovan.mangawatchman.activity.CoverWidgetConfigActivity;
import org.welvovan.mangawatchman.items.CharacterItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.helper.ItemHelper;

@RunWith(RobolectricTestRunner.class)
public class MangaProviderTest {
	private ApplicationEx app;
	private MangaItem manga;

	@Before
	public void setUp() throws Exception {
		app = (ApplicationEx) RuntimeEnvironment.getApplication();
		manga = MangaItem.CreateMangaItem();
		manga.Title = "Cover Manga";
		manga.setMangaLink("http://site.example/manga/cover");
		manga.Directory = app.getFilesDir() + "/cover/";
		for (int i = 1; i <= 2; i++) {
			ChapterItem ch = (ChapterItem) manga.createChapterItem();
			ch.setTitle("Chapter " + i);
			ch.setLinkDir(manga.getMangaLink() + "/c" + i);
			manga.Chapters.add(ch);
		}
		app.DBAdapter.insertManga(manga);
		// The folder is created after the insert and before the stream is opened, because
		// FileOutputStream fails when the parent folder does not exist.
		new File(manga.Directory).mkdirs();
		// Width 8 and height 12 differ, so the widget test can tell from the height alone that the
		// decoded bitmap is this cover and not a rotated one.
		Bitmap cover = Bitmap.createBitmap(8, 12, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(manga.getImageFile());
		cover.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void providerGivesMangaChaptersAndCharacter() {
		ContentValues values = new ContentValues();
		values.put("name", "Hero");
		values.put("summary", "The lead");
		values.put("link", "http://site.example/character/hero");
		values.put("manga_id", String.valueOf(manga.id));
		// The character row is written straight into the table, with manga_id as text, so the
		// provider has a row to find both by the id returned here and by the manga id.
		long charId = app.DBAdapter.db.insert("t_character", null, values);

		Cursor c = app.getContentResolver().query(MangaProvider.getMangaUri(manga.id), null, null, null, null);
		assertTrue(c.moveToFirst());
		MangaItem back = MangaItem.CreateMangaItem();
		back.loadDb(c, true);
		assertEquals("Cover Manga", back.Title);
		c.close();

		c = app.getContentResolver().query(MangaProvider.getChaptersUri(manga.id), null, null, null, null);
		// Two rows, the two chapters added in setUp.
		assertEquals(2, c.getCount());
		c.close();

		// as the character screen reads it
		c = app.getContentResolver().query(MangaProvider.getCharacterUri(charId), null, null, null, null);
		assertTrue(c.moveToFirst());
		CharacterItem hero = new CharacterItem();
		ItemHelper.loadCharacterDb(hero, c, false);
		assertEquals("Hero", hero.name);
		assertEquals("http://site.example/character/hero", hero.link);
		c.close();

		c = app.getContentResolver().query(MangaProvider.getCharactersUri(manga.id), null, null, null, null);
		// Only the one character inserted above belongs to this manga.
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void providerKeepsTheCallersSortOrder() {
		// With titles "Chapter 1" and "Chapter 2", "title DESC" puts "Chapter 2" in the first row,
		// so this row shows that the caller's sort argument reached the query.
		Cursor c = app.getContentResolver().query(MangaProvider.getChaptersUri(manga.id), null, null, null, "title DESC");
		assertTrue(c.moveToFirst());
		assertEquals("Chapter 2", c.getString(c.getColumnIndexOrThrow("title")));
		c.close();
	}

	@Test
	public void configuredWidgetShowsTitleAndCoverAndOpensManga() {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		ShadowAppWidgetManager shadowManager = shadowOf(manager);
		// The widget id comes from the shadow manager, so no home screen is involved.
		int widgetId = shadowManager.createWidget(MangaCoverWidgetProvider.class, R.layout.widget_cover);

		// setup() drives the configuration activity through create, start and resume with the
		// configure action and this widget id.
		ActivityController<CoverWidgetConfigActivity> controller = Robolectric.buildActivity(CoverWidgetConfigActivity.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
		ListView list = controller.get().getListView();
		assertEquals("Cover Manga", list.getAdapter().getItem(0));
		// Clicking the first row picks the stored manga, and the activity must answer RESULT_OK
		// for the widget to count as placed.
		shadowOf(list).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());

		View widget = shadowManager.getViewFor(widgetId);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.tile_layout).getVisibility());
		assertEquals("Cover Manga", ((TextView) widget.findViewById(R.id.tile_title)).getText().toString());
		BitmapDrawable image = (BitmapDrawable) ((ImageView) widget.findViewById(R.id.tile_image)).getDrawable();
		assertNotNull(image);
		// 12 is the height of the cover written in setUp.
		assertEquals(12, image.getBitmap().getHeight());

		widget.findViewById(R.id.tile_layout).performClick();
		// Idling the main looper lets the click's pending intent be delivered before the started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("mw-full", opened.getData().getScheme());
		assertEquals("show", opened.getData().getAuthority());
		assertTrue(opened.getData().toString().contains(String.valueOf(manga.id)));
	}

	@Test
	public void widgetWithoutItsMangaShowsTheEmptyView() {
		ShadowAppWidgetManager shadowManager = shadowOf(AppWidgetManager.getInstance(app));
		int widgetId = shadowManager.createWidget(MangaCoverWidgetProvider.class, R.layout.widget_cover);
		View widget = shadowManager.getViewFor(widgetId);
		// A widget that was never configured has no manga, so the empty view shows and the tile
		// stays invisible.
		assertEquals(View.VISIBLE, widget.findViewById(R.id.empty_view).getVisibility());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.tile_layout).getVisibility());

		// configured, then the manga leaves the library
		app.getSharedPreferences("cover_widget", 0).edit().putLong(String.valueOf(widgetId), manga.id).commit();
		app.DBAdapter.removeManga(manga.id);
		// The update is called directly, and because the stored id now points at no manga, the
		// empty view must come back.
		MangaCoverWidgetProvider.updateCoverWidget(app, AppWidgetManager.getInstance(app), widgetId);
		assertEquals(View.VISIBLE, shadowManager.getViewFor(widgetId).findViewById(R.id.empty_view).getVisibility());
	}
}
