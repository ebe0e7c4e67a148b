package org.welvovan.mangawatchman.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.welvovan.mangawatchman.CloudTestSupport.waitUntil;

import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvovan.mangawatchman.AppStart;
import org.welvovan.mangawatchman.AppTestSupport;
import org.welvovan.mangawatchman.CloudTestSupport;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.LinkCategory;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserMangaEdenEn;

import stubs.gcm.PushService;
import stubs.sync.SyncServer;

/** Cloud sync and push through the app's own classes, against the sync server and push service stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
	/**
	 * A test that stops the server early sets this to null so tearDown does not stop it a second
	 * time.
	 */
	HttpServer server;
	ApplicationEx app;

	@Before
	public void setUp() throws Exception {
		server = AppStart.startStandIns();
		// Every test uses this application's database, in-memory library and sync client.
		app = CloudTestSupport.device("device-b");
	}

	@After
	public void tearDown() {
		// Null when mangaSyncRules has already stopped the server to make an upload fail.
		if (server != null)
			server.stop(0);
	}

	@Test
	public void libraryGoesUpAndComesBackOnAnEmptyLibraryOfTheSameAccount() throws Exception {
		// One manga with its first chapter read and a link to one category: the state that must
		// survive the round trip.
		MangaItem manga = AppTestSupport.addManga(0);
		ChapterItem read = (ChapterItem) manga.Chapters.get(0);
		read.setRead(true);
		// Stored again after setRead so the database row carries the read flag.
		app.DBAdapter.insertChapter(read, manga.id);
		CategoryItem category = new CategoryItem("Favourites");
		app.DBAdapter.insertCategory(category);
		app.DBAdapter.insertLinkToCategories(new LinkCategory(manga, category));
		// The sync works from the in-memory library, so it is reloaded after the direct database
		// writes.
		app.globalData.loadItems();
		CloudTestSupport.signUp(app);
		CloudTestSupport.sync(app);

		// a second, empty library signs in to the same account
		app.DBAdapter.close();
		// Closing first lets the database file be deleted; reopening creates a new, empty one, as
		// the isEmpty check confirms.
		app.deleteDatabase("manga_watcher.db");
		app.DBAdapter.open();
		app.globalData.loadItems();
		assertTrue(app.globalData.mangas.isEmpty());
		// Dropping the stored auth and signing in with the same login, instead of signing up,
		// joins the existing account.
		app.mw7sync.client.clearAuth();
		assertTrue(app.mw7sync.client.signIn(CloudTestSupport.LOGIN, CloudTestSupport.PASS));
		CloudTestSupport.sync(app);
		// links name manga in memory: they come with the sync after the library is reloaded
		CloudTestSupport.sync(app);

		// Row ids change when rows come back into a new database, so the manga is found by link
		// and the chapter by its hash.
		MangaItem back = (MangaItem) app.globalData.getMangaByLink(manga.getMangaLink());
		assertEquals(manga.Title, back.Title);
		assertEquals(manga.Chapters.size(), back.Chapters.size());
		assertTrue(back.getChapterById(chapterIdByHash(back, read.hashId)).isRead);
		ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
		CategoryItem.loadItemsFromDb(app, categories, false);
		CategoryItem categoryBack = CategoryItem.getBy("Favourites", -1, categories);
		ArrayList<LinkCategory> links = new ArrayList<LinkCategory>();
		LinkCategory.loadItemsFromDb(app, links, back.id);
		assertEquals(1, links.size());
		assertEquals((long) categoryBack.id, links.get(0).categoryId);
	}

	/**
	 * Finds a chapter's database id from its hashId, which survives the move between databases. A
	 * missing hash fails the test with AssertionError instead of returning a sentinel id.
	 */
	long chapterIdByHash(MangaItem manga, String hashId) {
		for (int i = 0; i < manga.Chapters.size(); i++)
			if (((ChapterItem) manga.Chapters.get(i)).hashId.equals(hashId))
				return manga.Chapters.get(i).id;
		throw new AssertionError("no chapter " + hashId);
	}

	@Test
	public void removingAMangaOrACategoryOnOneDeviceReachesTheOther() throws Exception {
		MangaItem manga = AppTestSupport.addManga(1);
		app.DBAdapter.insertCategory(new CategoryItem("Later"));
		CloudTestSupport.signUp(app);
		CloudTestSupport.sync(app);
		CategoryItem later = category("Later");
		// A server sync id is needed for the removal from device A to name this category.
		assertTrue(later.syncId > 0);

		// device A: the same account, another push registration
		MangaWatcherSync deviceA = new MangaWatcherSync(app);
		deviceA.client.regId = "device-a";
		// The removal is made on the server by device A, and this device learns of it
		// asynchronously. The poll waits until the manga is gone from both the database and the
		// in-memory library.
		deviceA.makeRemoveMangaQuick(manga.getMangaLink(), null);
		waitUntil("manga removed", () -> !app.DBAdapter.hasManga(manga.getMangaLink()) && app.globalData.getMangaById(manga.id) == null);

		// A category is removed by sending it with its removed flag set; the check reads the
		// database, where it must vanish.
		later.removed = true;
		deviceA.asyncMakeCategory(later);
		waitUntil("category removed", () -> category("Later") == null);
	}

	/**
	 * Loads all categories from the database and looks one up by title; returns null when none
	 * matches, which the tests use to check removals.
	 */
	CategoryItem category(String title) {
		ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
		CategoryItem.loadItemsFromDb(app, categories, false);
		return CategoryItem.getBy(title, -1, categories);
	}

	void push(String message, Object object) throws Exception {
		Map<String, String> data = new HashMap<String, String>();
		data.put("message", message);
		data.put("object", object.toString());
		assertTrue(PushService.send(SyncServer.PUSH_SENDER, GCMRegistrar.getRegistrationId(app), data));
	}

	@Test
	public void eachPushMessageChangesTheLibraryAsItSays() throws Exception {
		CloudTestSupport.signUp(app);
		MangaItem sent = MangaItem.CreateMangaItem();
		sent.parserId = ParserMangaEdenEn.ID;
		sent.Title = "Paper Moon Cafe";
		sent.Uniq = "paper-moon-cafe";
		sent.setMangaLink("http://www.mangaeden.com/en-manga/paper-moon-cafe/");
		// The manga arrives only as JSON; once it is added, three chapters are expected for this
		// link.
		push("add.users_mangas", sent.toJson(app));
		waitUntil("manga added", () -> app.globalData.getMangaByLink(sent.getMangaLink()) != null);
		MangaItem manga = (MangaItem) app.globalData.getMangaByLink(sent.getMangaLink());
		assertEquals(3, manga.Chapters.size());
		ChapterItem first = (ChapterItem) manga.Chapters.get(0), second = (ChapterItem) manga.Chapters.get(1);

		// Read state is keyed by chapter hash, so it reaches the chapter created locally from the
		// pushed manga.
		push("array.users_readed", new JSONArray().put(new JSONObject().put("hash", first.hashId).put("is_read", true).put("date_long", 5)));
		waitUntil("chapter read", () -> app.DBAdapter.getChapterById(first.id).isRead);

		// One category comes as a single object and one inside an array; both message forms are
		// expected to store the server id as syncId.
		push("add.category", new JSONObject().put("title", "Action").put("id", 7));
		push("add.categories", new JSONArray().put(new JSONObject().put("title", "Drama").put("id", 8)));
		waitUntil("categories added", () -> category("Action") != null && category("Drama") != null);
		assertEquals(7, category("Action").syncId);
		// The link pushes below name manga and categories by sync id and are resolved against the
		// in-memory library, so it is reloaded first.
		app.globalData.loadItems();

		// Kept in a variable so that the same manga and category sync ids can be pushed again to
		// remove exactly this link.
		JSONObject link7 = new JSONObject().put("manga_sync", manga.syncId).put("category_sync", 7).put("date_long", 9);
		push("add.links", link7);
		push("array.links", new JSONArray().put(new JSONObject().put("manga_sync", manga.syncId).put("category_sync", 8).put("date_long", 10)));
		waitUntil("links added", () -> linkCategorySyncs(manga).size() == 2);
		app.globalData.loadItems();
		push("remove.links", link7);
		// Only the link to category 8 may stay live; the removed one can remain as a row flagged
		// removed, which linkCategorySyncs skips.
		waitUntil("link removed", () -> linkCategorySyncs(manga).equals(java.util.Collections.singletonList(8)));

		// Asks for the second chapter to be downloaded, naming the manga and the chapter by hash.
		push("download.users_readed", new JSONObject().put("manga_hash", manga.hash)
				.put("chapters", new JSONArray().put(new JSONObject().put("hash", second.chapterHash))));
		// CloudTestSupport records the intents of started services; the first one must target the
		// download service.
		waitUntil("download queued", () -> !CloudTestSupport.startedServices.isEmpty());
		assertEquals(DownloadService.class.getName(), CloudTestSupport.startedServices.get(0).getComponent().getClassName());
	}

	/**
	 * Returns the category sync ids this manga is linked to, in database load order. Links flagged
	 * removed are left out because removal keeps the row for sync.
	 */
	ArrayList<Integer> linkCategorySyncs(MangaItem manga) {
		ArrayList<LinkCategory> links = new ArrayList<LinkCategory>();
		LinkCategory.loadItemsFromDb(app, links, manga.id);
		ArrayList<Integer> syncs = new ArrayList<Integer>();
		for (LinkCategory link : links)
			if (!link.removed)
				syncs.add(link.categorySync);
		return syncs;
	}

	@Test
	public void mangaSyncRules() throws Exception {
		MangaItem manga = AppTestSupport.addManga(0);
		// An empty list means nothing to do; null is kept for a failed sync, checked at the end.
		assertTrue("signed out: nothing to do, not a failure", app.mw7sync.doSyncMangas(null).isEmpty());
		CloudTestSupport.signUp(app);
		// The first sync after sign-up uploads the manga and reports no manga changed by the
		// server; the upload stamps dateLong, checked next.
		assertTrue(app.mw7sync.doSyncMangas(null).isEmpty());
		long uploaded = app.globalData.getMangaById(manga.id).dateLong;
		assertTrue(uploaded > 0);

		// another device sends it again, renamed and without a description
		MangaWatcherSync deviceA = new MangaWatcherSync(app);
		deviceA.client.regId = "device-a";
		// Device A sends the same manga under a new title with an empty summary; the next sync on
		// this device must bring it back as changed.
		deviceA.client.addManga(manga.toJson(app).put("title", "Renamed").put("summary", ""));
		ArrayList<MangaItem> changed = app.mw7sync.doSyncMangas(null);
		assertEquals(1, changed.size());
		assertEquals("Renamed", changed.get(0).Title);
		assertEquals("an empty description keeps the local one", manga.Description, changed.get(0).Description);
		// The merged manga gets a newer sync date than the first upload.
		assertTrue(changed.get(0).dateLong > uploaded);

		// Clearing the sync dates makes the manga need an upload again. With the server stopped
		// that upload fails, and null reports it. server is set to null so tearDown skips stopping
		// it.
		app.DBAdapter.clearSync(app.globalData.mangas);
		server.stop(0);
		server = null;
		assertNull("an upload that fails is a failure", app.mw7sync.doSyncMangas(null));
	}

	/**
	 * Builds a server-side category object holding only a title and a sync id.
	 */
	static JSONObject cat(String title, int id) throws Exception {
		return new JSONObject().put("title", title).put("id", id);
	}

	@Test
	public void categoryMergeRules() throws Exception {
		CloudTestSupport.signUp(app);
		ArrayList<CategoryItem> local = new ArrayList<CategoryItem>();
		// mergeCategoryAndJSONObject returns true when it changes the local list; an unknown id
		// adds a category that takes the server's id.
		assertTrue("an unknown one is added", MangaWatcherSync.mergeCategoryAndJSONObject(app, cat("New", 3), local));
		CategoryItem added = local.get(0);
		assertEquals(3, added.syncId);
		CategoryItem offline = new CategoryItem("Offline");
		app.DBAdapter.insertCategory(offline);
		offline.Modify = false;
		local.add(offline);
		// Titles match regardless of case, so OFFLINE merges into the local Offline, which had no
		// sync id.
		assertTrue(MangaWatcherSync.mergeCategoryAndJSONObject(app, cat("OFFLINE", 4), local));
		assertEquals("one without an id takes the server's", 4, offline.syncId);
		// The same sync id with a new title renames the local category in place.
		MangaWatcherSync.mergeCategoryAndJSONObject(app, cat("Brand New", 3), local);
		assertEquals("renamed on the server", "Brand New", added.Title);

		// Has no sync id, unlike Trash below; that difference decides whether the server's copy
		// restores it or the removal is sent up.
		CategoryItem restored = new CategoryItem("Gone");
		restored.removed = true;
		local.add(restored);
		MangaWatcherSync.mergeCategoryAndJSONObject(app, cat("Gone", 5), local);
		assertFalse("removed before it was ever synced: restored", restored.removed);
		CategoryItem trash = new CategoryItem("Trash");
		// Added on the server first so the category holds a real sync id before it is removed
		// here.
		trash.syncId = app.mw7sync.client.addCategory("Trash");
		trash.removed = true;
		local.add(trash);
		MangaWatcherSync.mergeCategoryAndJSONObject(app, cat("Trash", trash.syncId), local);
		assertTrue(trash.removed);
		// The server's user record is searched as text for any category titled Trash.
		assertFalse("removed here after a sync: removed on the server", app.mw7sync.client.getUser().toString().contains("Trash"));

		// an account sync drops the synced categories the server no longer has
		app.DBAdapter.insertCategory(new CategoryItem("Kept"));
		CategoryItem stale = new CategoryItem("Stale");
		stale.syncId = 99;
		app.DBAdapter.insertCategory(stale);
		// Sync id 99 was never issued by the server, so Stale is one the server lacks. Kept has no
		// sync id yet and must receive one from this call.
		app.mw7sync.doAccountSync();
		assertNull(category("Stale"));
		assertTrue("an offline one is sent", category("Kept").syncId > 0);
	}

	@Test
	public void linkMergeRules() throws Exception {
		MangaItem manga = AppTestSupport.addManga(0);
		CloudTestSupport.signUp(app);
		CategoryItem category = new CategoryItem("Read later");
		category.syncId = app.mw7sync.client.addCategory("Read later");
		app.DBAdapter.insertCategory(category);
		ArrayList<LinkCategory> links = new ArrayList<LinkCategory>();
		ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>(java.util.Collections.singletonList(category));
		JSONObject json = new JSONObject().put("manga_sync", manga.syncId).put("category_sync", category.syncId).put("date_long", 7);
		// Copied through its text, so changing manga_sync here leaves json untouched.
		JSONObject unknown = new JSONObject(json.toString()).put("manga_sync", "nobody");
		// Returns false and adds no link when the manga sync id matches no manga in the library.
		assertFalse("a link of an unknown manga", MangaWatcherSync.syncLinkMangaWithCategory(unknown, app, links, app.globalData.mangas, categories, null, null));
		assertTrue(MangaWatcherSync.syncLinkMangaWithCategory(json, app, links, app.globalData.mangas, categories, null, null));
		LinkCategory link = links.get(0);
		assertEquals(7, link.dateLong);

		link.removed = true;
		// A zero dateLong marks the link as never synced, so the merge below restores it.
		link.dateLong = 0;
		MangaWatcherSync.syncLinkMangaWithCategory(json, app, links, app.globalData.mangas, categories, null, null);
		assertFalse("removed before it was ever synced: restored", link.removed);
		// Once the server holds the link, a local removal is sent up instead of being undone.
		app.mw7sync.client.addLinkMangaWithCategory(link);
		link.removed = true;
		MangaWatcherSync.syncLinkMangaWithCategory(json, app, links, app.globalData.mangas, categories, null, null);
		assertTrue(link.removed);
		assertEquals("removed here after a sync: removed on the server", 0, app.mw7sync.client.getUser().getJSONArray("links").length());
	}
}
