/*
 * Robolectric tests that drive the category editing screen through its buttons, name dialogs,
 * checkboxes and a drag built from raw touch events, then compare the application's in-memory
 * category list with the rows read back from the database. setUp starts the test site and sets the
 * preference that titles the home category "All". It then adds "First" and "Second" and opens the
 * main screen, so each test starts with the rows All, First, Second and has a live pager to check.
 * After each screen action the helpers drain the main looper, so posted work has finished before
 * the asserts run.
 */
package org.welvovan.mangawatchman.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.welvovan.mangawatchman.AppTestSupport;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.LinkCategory;
import org.welvovan.mangawatchman.items.MangaItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvovan.mangawatchman.AppTestSupport.addCategory;
import static org.welvovan.mangawatchman.AppTestSupport.addManga;
import static org.welvovan.mangawatchman.AppTestSupport.app;

@RunWith(RobolectricTestRunner.class)
public class CategoryEditActivityTest {
	ApplicationEx app;
	MainActivity main;
	/**
	 * Kept from setUp so the link test can compare stored category ids against it.
	 */
	CategoryItem first;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startSite();
		app = app();
		// the home category is named "All", not "Unsorted"
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefUseCategoryAllLikeUnsort", false).commit();
		first = addCategory("First");
		addCategory("Second");
		main = MainActivityTest.startMain();
	}

	/**
	 * setup() runs create, start and resume. Idling the main looper afterwards lets work posted
	 * while the list fills finish before a test touches its rows.
	 */
	CategoryEditActivity open(Intent intent) {
		CategoryEditActivity edit = Robolectric.buildActivity(CategoryEditActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return edit;
	}

	/**
	 * Works on whichever alert dialog was shown last, so it must follow the click that opened the
	 * name dialog. The final idle lets the list and the database take the new name before the
	 * asserts.
	 */
	static void enterName(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * getChildAt counts only attached children, so index 0 is the first visible row ("All" here),
	 * and rows scrolled out of view cannot be reached this way.
	 */
	static View row(CategoryEditActivity edit, int index) {
		return ((ListView) edit.findViewById(R.id.cat_dialog_list)).getChildAt(index);
	}

	/** Drags a row by its grabber onto another row. */
	static void drag(CategoryEditActivity edit, int from, int to) {
		ListView list = (ListView) edit.findViewById(R.id.cat_dialog_list);
		View grabber = row(edit, from).findViewById(R.id.cat_image_grabber);
		// The press lands at the horizontal centre of the grabber, 5 px below the top of the
		// source row.
		float x = grabber.getLeft() + grabber.getWidth() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, row(edit, from).getTop() + 5, 0));
		// The release comes 50 ms later over the target row, with no move events sent in between.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, row(edit, to).getTop() + 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Titles in the in-memory order, which is the order the screen shows.
	 */
	List<String> titles() {
		List<String> result = new ArrayList<String>();
		for (CategoryItem item : app.globalData.categories)
			result.add(item.Title);
		return result;
	}

	/**
	 * Titles as stored in the database. The cursor is closed in finally, even if building an item
	 * from a row throws.
	 */
	List<String> stored() {
		List<String> result = new ArrayList<String>();
		Cursor c = app.DBAdapter.getAllCategories(false);
		try {
			while (c.moveToNext())
				result.add(new CategoryItem(c).Title);
		} finally {
			DBAdapter.closeCursor(c);
		}
		return result;
	}

	/**
	 * Adds "Later" at the end, renames row 1 ("First") to "Top", then drags row 3 ("Later") onto
	 * row 1. Later moves to index 1 and pushes Top and Second down, giving All, Later, Top,
	 * Second. Page 1 of the main screen's pager must follow the new order too.
	 */
	@Test
	public void categoriesAreAddedRenamedAndReordered() {
		CategoryEditActivity edit = open(new Intent());
		edit.findViewById(R.id.cat_dialog_add).performClick();
		enterName("Later");
		assertEquals(List.of("All", "First", "Second", "Later"), titles());
		assertTrue(stored().contains("Later"));

		edit.findViewById(R.id.cat_dialog_edit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		row(edit, 1).findViewById(R.id.cat_item_edit).performClick();
		enterName("Top");
		assertTrue(stored().contains("Top"));
		assertFalse(stored().contains("First"));

		drag(edit, 3, 1);
		assertEquals(List.of("All", "Later", "Top", "Second"), titles());
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		assertEquals("Later", pager.getAdapter().getPageTitle(1));
		ArrayList<CategoryItem> saved = new ArrayList<CategoryItem>();
		CategoryItem.loadItemsFromDb(app, saved, false);
		for (CategoryItem item : saved)
			assertEquals((long) app.globalData.categories.indexOf(CategoryItem.getByLocalId(item.id, app.globalData.categories)), (long) item.Order);
	}

	/**
	 * A name of only spaces adds no row and shows the invalid-name message. Dragging row 2
	 * ("Second") onto row 0 ("All") leaves the order unchanged, so the home row keeps first place.
	 */
	@Test
	public void anEmptyNameIsRefusedAndTheFirstRowStaysFirst() {
		CategoryEditActivity edit = open(new Intent());
		edit.findViewById(R.id.cat_dialog_add).performClick();
		enterName("  ");
		assertEquals(List.of("All", "First", "Second"), titles());
		assertEquals(edit.getString(R.string.category_invalid_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		edit.findViewById(R.id.cat_dialog_edit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		drag(edit, 2, 0);
		assertEquals(List.of("All", "First", "Second"), titles());
	}

	/**
	 * In set-default mode one click on row 2 makes "Second" the only default. A second click
	 * clears it, and the default falls back to row 0, so exactly one flag is true after each
	 * click.
	 */
	@Test
	public void exactlyOneCategoryIsTheDefault() {
		CategoryEditActivity edit = open(new Intent());
		edit.findViewById(R.id.cat_dialog_set_default).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((CheckBox) row(edit, 2).findViewById(R.id.cat_item_check)).performClick();
		assertEquals(List.of(false, false, true), defaults());
		((CheckBox) row(edit, 2).findViewById(R.id.cat_item_check)).performClick();
		assertEquals(List.of(true, false, false), defaults());
	}

	/**
	 * isDefault flags, in the in-memory category order.
	 */
	List<Boolean> defaults() {
		List<Boolean> result = new ArrayList<Boolean>();
		for (CategoryItem item : app.globalData.categories)
			result.add(item.isDefault);
		return result;
	}

	/**
	 * Gives the manga a stored link to "First", then opens the screen in link mode (action 1 with
	 * the manga id). Unchecking First, then checking and unchecking Second before Done, must leave
	 * exactly one stored row: the link to First flagged removed. The link to Second, never stored,
	 * leaves no row at all.
	 */
	@Test
	public void unlinkingMarksAStoredLinkRemovedAndDropsANewOne() {
		MangaItem manga = addManga(2);
		CategoryItem second = CategoryItem.getBy("Second", -1, app.globalData.categories);
		app.DBAdapter.insertLinkToCategories(new LinkCategory(manga, first));
		app.globalData.loadItems();
		// The in-memory links are cleared and refilled from the database, so the screen sees the
		// link just inserted with its stored values.
		app.globalData.linksToCategories.clear();
		LinkCategory.loadItemsFromDb(app, app.globalData.linksToCategories, Long.MAX_VALUE);
		CategoryEditActivity edit = open(new Intent().putExtra("action", 1).putExtra("manga_id", manga.id));
		CheckBox firstBox = (CheckBox) row(edit, 1).findViewById(R.id.cat_item_check);
		CheckBox secondBox = (CheckBox) row(edit, 2).findViewById(R.id.cat_item_check);
		assertTrue(firstBox.isChecked());
		firstBox.performClick();
		secondBox.performClick();
		secondBox.performClick();
		edit.findViewById(R.id.cat_dialog_done).performClick();

		ArrayList<LinkCategory> links = new ArrayList<LinkCategory>();
		LinkCategory.loadItemsFromDb(app, links, manga.id);
		assertEquals(1, links.size());
		assertEquals((long) first.id, links.get(0).categoryId);
		assertTrue(links.get(0).removed);
		assertEquals(null, LinkCategory.getBy(manga.id, second.id, links));
	}
}
