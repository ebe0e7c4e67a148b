package org.welvovan.mangawatchman.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvovan.mangawatchman.CloudTestSupport.waitUntil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.welvovan.mangawatchman.AppStart;
import org.welvovan.mangawatchman.AppTestSupport;
import org.welvovan.mangawatchman.CloudTestSupport;
import org.welvovan.mangawatchman.activity.AccountActivity;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.adapters.MangaShelveAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.LinkCategory;
import org.welvovan.mangawatchman.items.MangaItem;

import stubs.gcm.PushService;
import stubs.sync.SyncServer;

/** The settings as MainActivity shows them: preferences applied, sign-out, the adult-content password. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
	/**
	 * Started by setUp and stopped in tearDown.
	 */
	HttpServer server;
	ApplicationEx app;
	/**
	 * Both activity and settings are null until open() runs, so every test calls open() before
	 * clicking anything.
	 */
	MainActivity activity;
	SettingsFragment settings;

	@Before
	public void setUp() throws Exception {
		server = AppStart.startStandIns();
		// The application as CloudTestSupport.device prepares it; the sign-out test signs this
		// application up for sync.
		app = CloudTestSupport.device("device-b");
	}

	@After
	public void tearDown() {
		server.stop(0);
		// kept by no preference of the xml, so a later test would start with them
		WatchActivity.PrefUseTapping = true;
		PrefsStoreHelper.PrefUsingLanguages = "";
	}

	void open() {
		activity = Robolectric.setupActivity(MainActivity.class);
		// After the menu tap, idling lets the fragment transaction commit, so findFragmentById can
		// see the settings fragment in main_frame.
		shadowOf(activity).clickMenuItem(R.id.mi_main_settings);
		AppTestSupport.idle();
		settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
	}

	/** Clicks the preference's row in the settings list, as a user does. */
	void click(String key) {
		ListView list = (ListView) settings.getView();
		ListAdapter adapter = list.getAdapter();
		// Scans every adapter position and skips entries that are not Preferences; the first
		// matching key is clicked, and if none matches an AssertionError fails the test instead of
		// letting it pass silently.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				// The row view is built fresh from the adapter, and the click goes through the
				// list's item-click path, as a tap would.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				AppTestSupport.idle();
				return;
			}
		throw new AssertionError("no preference " + key);
	}

	boolean checked(String key) {
		// Throws ClassCastException if the key belongs to a preference that is not a checkbox.
		return ((CheckBoxPreference) settings.getPreferenceScreen().findPreference(key)).isChecked();
	}

	/** Types into the latest password dialog and presses OK. */
	void password(String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Takes child 1 of the dialog's custom view as the text field, so this depends on the
		// field keeping that position in the dialog layout.
		EditText edit = (EditText) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
		edit.setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
	}

	@Test
	public void aChangedPreferenceIsApplied() {
		open();
		click("prefLibraryClassic");
		assertTrue(MangaShelveAdapter.PrefLibraryClassic);
		boolean libChange = false;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			libChange |= "org.welvovan.mangawatchman.LIB_CHANGE".equals(i.getAction());
		assertTrue(libChange);

		click("prefUsingLanguages");
		ListView langs = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Toggles the first language in the list; the test then expects EN gone and RU still
		// present in the stored string.
		langs.performItemClick(langs.getAdapter().getView(0, null, langs), 0, 0);
		assertFalse(PrefsStoreHelper.PrefUsingLanguages.contains("EN"));
		assertTrue(PrefsStoreHelper.PrefUsingLanguages.contains("RU"));

		click("prefUsingNavigations");
		ListView navs = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Turning off the first navigation choice clears PrefUseTapping, and the tap-zone
		// preference is then disabled.
		navs.performItemClick(navs.getAdapter().getView(0, null, navs), 0, 0);
		assertFalse(WatchActivity.PrefUseTapping);
		assertFalse("tap zones need tapping", settings.getPreferenceScreen().findPreference("prefToggleTapMode").isEnabled());

		// the vertical reader has no reading direction
		assertTrue(settings.getPreferenceScreen().findPreference("prefReadingDirection").isEnabled());
		click("prefReaderKind");
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Choice 2 is expected to store pagination_vert; the looper is advanced 200 ms so the
		// change, and the disabling of the reading direction, are applied before the checks.
		choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("pagination_vert", WatchActivity.PrefReaderKind);
		assertFalse(settings.getPreferenceScreen().findPreference("prefReadingDirection").isEnabled());
	}

	@Test
	public void aBackedUpPreferenceComesBackOnRestore() {
		// The old backup file is deleted first, so the first restore finds nothing and shows the
		// "No settings backup" toast.
		new java.io.File(ApplicationEx.BackupDir, SettingsFragment.PREFERENCES_BACKUP).delete();
		open();
		click("prefRestore");
		assertEquals("No settings backup", ShadowToast.getTextOfLatestToast());
		// Sequence: turn classic on, back up, turn it off, then restore; classic has to come back
		// on in both the static field and SharedPreferences.
		click("prefLibraryClassic");
		click("prefBackUp");
		click("prefLibraryClassic");
		assertFalse(MangaShelveAdapter.PrefLibraryClassic);
		click("prefRestore");
		assertTrue(MangaShelveAdapter.PrefLibraryClassic);
		assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefLibraryClassic", false));
	}

	@Test
	public void signOutClearsTheSyncStateAndSignInOpensTheAccount() throws Exception {
		MangaItem manga = AppTestSupport.addManga(0);
		CategoryItem category = new CategoryItem("Favourites");
		app.DBAdapter.insertCategory(category);
		app.DBAdapter.insertLinkToCategories(new LinkCategory(manga, category));
		app.globalData.loadItems();
		CloudTestSupport.signUp(app);
		String regId = GCMRegistrar.getRegistrationId(app);
		open();
		assertTrue(checked("prefSyncSignIn"));
		// library sync switched on again: asked, then run
		click("prefAllowMangasSync");
		click("prefAllowMangasSync");
		// The toasts are reset before confirming, so the wait below ends only on a toast shown by
		// the sync itself.
		ShadowToast.reset();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("library synced", () -> ShadowToast.getLatestToast() != null);
		// A dateLong above 0 on the manga shows that the sync stamped it.
		assertTrue(app.globalData.getMangaById(manga.id).dateLong > 0);

		click("prefSyncSignIn");
		// Waits until the account is no longer authorised and the GCM registration id is empty,
		// since sign-out finishes off the main thread.
		waitUntil("signed out", () -> !app.mw7sync.isAuth() && GCMRegistrar.getRegistrationId(app).isEmpty());
		assertFalse(checked("prefAllowMangasSync"));
		// Sign-out clears the sync stamps: the manga's dateLong becomes 0, the category's syncId
		// becomes -1 and the category link's dateLong becomes 0.
		assertEquals(0, app.globalData.getMangaById(manga.id).dateLong);
		ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
		CategoryItem.loadItemsFromDb(app, categories, false);
		assertEquals(-1, CategoryItem.getBy("Favourites", -1, categories).syncId);
		ArrayList<LinkCategory> links = new ArrayList<LinkCategory>();
		LinkCategory.loadItemsFromDb(app, links, manga.id);
		assertEquals(0, links.get(0).dateLong);
		// Push messages sent to the old registration id must fail once the device is signed out.
		assertFalse("no push to a signed-out device", PushService.send(SyncServer.PUSH_SENDER, regId, Collections.singletonMap("message", "x")));

		click("prefSyncSignIn");
		// When signed out, the same row starts AccountActivity for a result.
		assertEquals(AccountActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void adultContentPasswordRules() {
		open();
		click("prefAdultContentSecret");
		// Order of checks: an empty password is rejected, pw sets the protection, a wrong password
		// cannot show adult content, pw shows it, and only pw can lift the protection.
		password("");
		assertFalse("an empty password protects nothing", checked("prefAdultContentSecret"));
		click("prefAdultContentSecret");
		password("pw");
		assertTrue(checked("prefAdultContentSecret"));

		click("prefShowAdultContent");
		password("wrong");
		assertFalse(checked("prefShowAdultContent"));
		assertFalse(PrefsStoreHelper.PrefShowAdultContent);
		click("prefShowAdultContent");
		password("pw");
		assertTrue(PrefsStoreHelper.PrefShowAdultContent);

		click("prefAdultContentSecret");
		password("wrong");
		assertTrue("a wrong password keeps the protection", checked("prefAdultContentSecret"));
		click("prefAdultContentSecret");
		password("needadult");
		assertTrue("no built-in password lifts it", checked("prefAdultContentSecret"));
		click("prefAdultContentSecret");
		password("pw");
		assertFalse("the user's own password lifts it", checked("prefAdultContentSecret"));
	}
}
