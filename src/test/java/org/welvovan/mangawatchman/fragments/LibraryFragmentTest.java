package org.welvovan.mangawatchman.fragments;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.welvovan.mangawatchman.activity.LibraryActivity;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.activity.MainActivityTest;
import org.welvovan.mangawatchman.adapters.MangaShelveAdapter;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.MangaItem;

import static org.junit.Assert.assertEquals;
import static org.welvovan.mangawatchman.MainTestSupport.addCategory;
import static org.welvovan.mangawatchman.MainTestSupport.addManga;
import static org.welvovan.mangawatchman.MainTestSupport.app;

@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {
	@After
	public void resetPrefs() {
		LibraryFragment.PrefUseCategoryAllLikeUnsort = true;
		MangaShelveAdapter.CoverMode = MangaShelveAdapter.CoverModeKind.Normal;
	}

	@Test
	public void homeHoldsEveryMangaWhenItIsAll() {
		MangaItem alone = addManga("Alone", app().Parsers.get(3).parserId, 1);
		addCategory("Favourites", addManga("Linked", alone.parserId, 1));
		app().globalData.loadItems();
		LibraryFragment.PrefUseCategoryAllLikeUnsort = false;
		MainActivity main = MainActivityTest.startMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		assertEquals("All", pager.getAdapter().getPageTitle(0));
		assertEquals(List.of("Alone", "Linked"), MainActivityTest.titles(MainActivityTest.page(main, 0)));
	}

	@Test
	public void theLibraryScreenKeepsItsPageAndTheSearchKeyGoesHome() {
		addCategory("Favourites");
		ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
		fragment(controller).selectScreen(1);
		controller.recreate();
		assertEquals(1, fragment(controller).getSelectScreen());
		controller.get().onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
		assertEquals(0, fragment(controller).getSelectScreen());
	}

	static LibraryFragment fragment(ActivityController<LibraryActivity> controller) {
		return (LibraryFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragm_library);
	}

	@Test
	public void gridColumnsFollowTheWidthAndTheCoverSize() {
		MainActivity main = MainActivityTest.startMain();
		GridView grid = new GridView(main);
		int exactly = View.MeasureSpec.EXACTLY;
		grid.measure(View.MeasureSpec.makeMeasureSpec(1008, exactly), View.MeasureSpec.makeMeasureSpec(500, exactly));
		assertEquals(200, LibraryFragment.onGridLayout(main, grid));
		assertEquals(5, grid.getNumColumns());
		MangaShelveAdapter.CoverMode = MangaShelveAdapter.CoverModeKind.Small;
		assertEquals(125, LibraryFragment.onGridLayout(main, grid));
		assertEquals(8, grid.getNumColumns());
		grid.measure(View.MeasureSpec.makeMeasureSpec(208, exactly), View.MeasureSpec.makeMeasureSpec(500, exactly));
		assertEquals(100, LibraryFragment.onGridLayout(main, grid));
		assertEquals(2, grid.getNumColumns());
	}
}
