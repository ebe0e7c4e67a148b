/*
 * Robolectric tests of the library screens: the main activity's pager of manga shelves and the
 * fragment inside LibraryActivity. Each test fills the database through AppTestSupport, starts an
 * activity and reads the pager's page grids through MainActivityTest helpers. Static preferences
 * such as LibraryFragment.PrefUseCategoryAllLikeUnsort and MangaShelveAdapter.CoverMode are set
 * directly on their fields. resetPrefs puts the cover mode back after each test, because a static
 * field outlives the test that changed it.
 */
package org.welvovan.mangawatchman.fragments;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.welvovan.mangawatchman.AppTestSupport;
import org.welvovan.mangawatchman.activity.LibraryActivity;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.activity.MainActivityTest;
import org.welvovan.mangawatchman.adapters.MangaShelveAdapter;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.service.UpdateService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvovan.mangawatchman.AppTestSupport.addCategory;
import static org.welvovan.mangawatchman.AppTestSupport.addManga;

@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {
	/**
	 * Runs after every test; without it the Small cover mode that
	 * gridColumnsFollowTheWidthAndTheCoverSize sets would carry into later tests in the same JVM.
	 */
	@After
	public void resetPrefs() {
		MangaShelveAdapter.CoverMode = MangaShelveAdapter.CoverModeKind.Normal;
	}

	@Test
	public void homeHoldsEveryMangaWhenItIsAll() throws Exception {
		AppTestSupport.startSite();
		addManga(0);
		// Manga 0 stays in no category while manga 1 goes into Favourites, so page 0 lists both
		// titles only if it holds every manga rather than just the unsorted ones.
		addCategory("Favourites", addManga(1));
		LibraryFragment.PrefUseCategoryAllLikeUnsort = false;
		MainActivity main = MainActivityTest.startMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		assertEquals("All", pager.getAdapter().getPageTitle(0));
		assertEquals(List.of("Lantern Keeper", "Paper Moon Cafe"), MainActivityTest.titles(MainActivityTest.page(main, 0)));
	}

	@Test
	public void theUpdatesProgressRedrawsTheSpinnerOfTheMangaBeingUpdated() throws Exception {
		AppTestSupport.startSite();
		MangaItem manga = addManga(0);
		MainActivity main = MainActivityTest.startMain();
		assertEquals(View.INVISIBLE, spinner(main).getVisibility());
		// updatingMangaId is a static field of UpdateService that is reached by reflection; the
		// null receiver in setLong works only because the field is static.
		Field updating = UpdateService.class.getDeclaredField("updatingMangaId");
		updating.setAccessible(true);
		updating.setLong(null, manga.id);
		try {
			main.sendBroadcast(new Intent("MANGA_REFRESH")); // as UpdateService.publishProgress sends it
			// Advances the paused main looper by 100 ms, so the broadcast receiver and anything it
			// posts run before the visibility check.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertEquals(View.VISIBLE, spinner(main).getVisibility());
		} finally {
			// Reset in finally so that a failed assertion does not leave this manga's id in the
			// static field for later tests.
			updating.setLong(null, Long.MAX_VALUE);
		}
	}

	/**
	 * Finds the cover_progress view inside the first cell of page 0, which is the single manga
	 * that the spinner test adds.
	 */
	static View spinner(MainActivity main) {
		return MainActivityTest.page(main, 0).getChildAt(0).findViewById(R.id.cover_progress);
	}

	@Test
	public void theLibraryScreenKeepsItsPageAndTheSearchKeyGoesHome() {
		addCategory("Favourites");
		ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
		fragment(controller).selectScreen(1);
		// recreate destroys and rebuilds the activity, so the fragment is looked up again; the
		// selected screen must come back from saved state.
		controller.recreate();
		assertEquals(1, fragment(controller).getSelectScreen());
		// onKeyUp is called directly with the search key, and the test then expects the fragment
		// back on screen 0.
		controller.get().onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
		assertEquals(0, fragment(controller).getSelectScreen());
	}

	@Test
	public void backClosesTheLibraryScreen() {
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		// Both the down and the up event are sent, because the framework handles back as a down-up
		// pair.
		library.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		library.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(library.isFinishing());
	}

	static LibraryFragment fragment(ActivityController<LibraryActivity> controller) {
		return (LibraryFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragm_library);
	}

	@Test
	public void gridColumnsFollowTheWidthAndTheCoverSize() {
		MainActivity main = MainActivityTest.startMain();
		GridView grid = new GridView(main);
		// Worked numbers from the assertions: at 1008 dp with normal covers the item size is 200
		// and the grid has 5 columns; in Small mode the same width gives 125 and 8 columns, and
		// 208 dp gives 100 and 2.
		assertEquals(200, layout(main, grid, 1008));
		assertEquals(5, grid.getNumColumns());
		MangaShelveAdapter.CoverMode = MangaShelveAdapter.CoverModeKind.Small;
		assertEquals(125, layout(main, grid, 1008));
		assertEquals(8, grid.getNumColumns());
		assertEquals(100, layout(main, grid, 208));
		assertEquals(2, grid.getNumColumns());
	}

	/** Lays the grid out at a width (mdpi, so pixels are dp) and gives the item size picked for it. */
	static int layout(MainActivity main, GridView grid, int width) {
		// An EXACTLY spec forces the width, and the same spec is reused as the height.
		int w = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
		grid.measure(w, w);
		int size = LibraryFragment.onGridLayout(main, grid);
		// Measured a second time so that getNumColumns reflects what onGridLayout configured;
		// GridView works out its columns during measure.
		grid.measure(w, w);
		return size;
	}
}
