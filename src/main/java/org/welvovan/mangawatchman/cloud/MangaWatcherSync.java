/*
 * Keeps the local manga library, read-chapter marks, categories, manga-category links,
 * achievements and listening statistics in step with a remote account reached through ApiClient.
 * doSyncMangas pulls the server's mangas page by page and then uploads local mangas that have no
 * server date, doSyncReaded pulls and then pushes read marks, and doAccountSync reconciles
 * categories, links, badges and stats from the user object the server returns. The static
 * PrefAllow* switches gate each kind of sync, and the bulk methods return early unless the client
 * is authorized. The make* and async* methods run single operations on background tasks and report
 * through OnSyncProcessListener. Static merge helpers are shared with callers outside this class.
 */
package org.welvovan.mangawatchman.cloud;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.achieves.BaseAchievement;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.helpers.SortHelper;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.LinkCategory;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.stat.StatItem;

public class MangaWatcherSync {
    /**
     * Static switches, so one setting covers every instance; categories sync is on by default
     * while manga and read-mark sync start off.
     */
    public static boolean PrefAllowMangasSync = false;
    public static boolean PrefAllowReadedSync = false;
    public static boolean PrefAllowCategoriesSync = true;

    /**
     * Keys read from server responses and written into the payloads built here; JSON_DATE_LONG
     * carries the server-side timestamp that marks an item as synced.
     */
    public static final String JSON_TITLE = "title";
    public static final String JSON_ID = "id";
    public static final String JSON_DATE_LONG = "date_long";
    public static final String JSON_SUMMARY = "summary";
    public static final String JSON_BADGES = "badges";
    public static final String JSON_CATEGORIES = "categories";
    public static final String JSON_MANGA_LINK = "manga_link";
    public static final String JSON_LINKS = "links";
    public static final String JSON_MANGA_SYNC = "manga_sync";
    public static final String JSON_CATEGORY_SYNC = "category_sync";
    public static final String JSON_READED = "readed";


    /**
     * Receives human-readable status lines from doSyncMangas, each a resource string with the
     * manga title appended.
     */
    public interface OnPublicProgressListener {
        void onPublicProgress(String message);
    }

    /**
     * The client holds the login state; isAuth and getName read it, and every server call in this
     * class goes through it.
     */
    public final ApiClient client;

    public MangaWatcherSync(ApplicationEx app) {
        this.client = new ApiClient(app);
        this.app = app;
    }

    /**
     * Shows the client's login when authorized and the literal "Unregistered" otherwise.
     */
    public String getName(){
        return (this.client.isAuth()) ? this.client.login: "Unregistered";
    }

    public boolean isAuth() { return this.client.isAuth(); }

    /**
     * Gives access to globalData, DBAdapter, Parsers, achievementHelper and statListening, which
     * the sync steps read and write.
     */
    private ApplicationEx app;

    /**
     * Returns the mangas inserted or updated locally; an empty list when not authorized or
     * disabled, and null when an exception occurs or an upload fails twice, so callers can tell
     * "nothing changed" from "failed".
     */
    public ArrayList<MangaItem> doSyncMangas(OnPublicProgressListener listenerPublicProgress) {
        ArrayList<MangaItem> listLocal = new ArrayList<>();
        // A copy is sorted so the binary searches below have a hash-ordered list while
        // globalData.mangas keeps its own order; mangas inserted during this run are not added to
        // this snapshot.
        listLocal.addAll(this.app.globalData.mangas);
        Collections.sort(listLocal, MangaItem.MangaHashComparator);

        ArrayList<MangaItem> result = new ArrayList<>();

        if(!this.isAuth() || !PrefAllowMangasSync)
            return result;

        try {
            if(listenerPublicProgress!=null)
                listenerPublicProgress.onPublicProgress(this.app.getString(R.string.sync_list_mangas));

            // skip is the paging offset and grows by each page's size; with pages of 50, 50 and 20
            // followed by an empty page it goes 50, 100, 120 and the loop ends on the empty page.
            int skip = 0, count;
            JSONArray mangas;
            MangaItem manga;
            JSONObject mangaJson;
            while((mangas=this.client.getMangas(0, skip, null))!=null
                    && mangas.length()>0){
                skip+=(count=mangas.length());
                for(int i=0; i<count; i++) {
                    mangaJson = mangas.getJSONObject(i);
                    manga = new MangaItem(mangaJson, app);
                    // The search uses the same comparator as the sort above; a negative position
                    // means no local manga has this hash, so it is new.
                    int posLocal = Collections.binarySearch(listLocal, manga, MangaItem.MangaHashComparator);
                    if(posLocal<0){
                        if(listenerPublicProgress!=null)
                            listenerPublicProgress.onPublicProgress(this.app.getString(R.string.sync_add_new_manga)+manga.Title);
                        // The parser fills in the storage directory and completes the item before
                        // it is stored.
                        prepareMangaItem(manga, this.app);
                        this.app.DBAdapter.insertManga(manga);
                        // Read marks sent along with the manga are applied only after the manga
                        // row exists.
                        if(mangaJson.has(JSON_READED)){
                            this.app.DBAdapter.updateReadedChapters(mangaJson.getJSONArray(JSON_READED));
                        }
                        result.add(manga);
                    } else if(listLocal.get(posLocal).dateLong < manga.dateLong){
                        if(listenerPublicProgress!=null)
                            listenerPublicProgress.onPublicProgress(this.app.getString(R.string.sync_update_manga)+manga.Title);

                        MangaItem localManga = listLocal.get(posLocal);
                        localManga.Title = manga.Title;
                        localManga.Author = manga.Author;
                        // An empty server description never overwrites a local one; the other
                        // fields are always taken from the server.
                        if(GlobalStringUtils.isNotEmpty(manga.Description))
                            localManga.Description = manga.Description;
                        localManga.Status = manga.Status;
                        localManga.ImageLink = manga.ImageLink;
                        localManga.Mature = manga.Mature;
                        localManga.setGenreLine(manga.getGenreLine());
                        localManga.setDateLong(manga.dateLong);
                        // insertManga is also used to store changes to an existing manga.
                        this.app.DBAdapter.insertManga(localManga);
                        result.add(localManga);
                    }
                }
            }

            // Upload phase: walks the snapshot and uploads only mangas whose parser allows sync
            // and that have never received a server date (dateLong <= 0).
            for(MangaItem localManga : listLocal){
                ParserClass parser = this.app.Parsers.getParserByLocalId(localManga.parserId);
                if(parser!=null && parser.canSync){
                    if(localManga.dateLong<=0){
                        JSONObject mangaStr = localManga.toJson(this.app);
                        if(listenerPublicProgress!=null)
                            listenerPublicProgress.onPublicProgress(this.app.getString(R.string.sync_upload_manga)+localManga.Title);

                        // A returned date of 0 means the upload failed; it is retried once, and a
                        // second failure marks the whole run as failed and stops uploading the
                        // remaining mangas, while earlier uploads stay saved.
                        long dateLong = this.client.addManga(mangaStr);
                        if(dateLong==0){
                            dateLong = this.client.addManga(mangaStr);
                            if(dateLong==0) {
                                result = null;
                                break;
                            }
                        }
                        localManga.setDateLong(dateLong);
                        this.app.DBAdapter.insertManga(localManga);
                    }
                }
            }

        } catch (Exception e) {
            // Any exception in either phase turns the result into null; changes already written to
            // the database are not rolled back.
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Pulls read marks newer than the latest local one, then pushes chapters the database reports
     * as unsynced; does nothing unless authorized and read sync is enabled.
     */
    public void doSyncReaded() {
        if(!this.isAuth() || !PrefAllowReadedSync)
            return;

        try {
            long maxDateReaded = this.app.DBAdapter.getChaptersMaxReadedDate();
            int skip=0;
            JSONArray itemsJson;
            // Without a local max date all pages are loaded, otherwise only the first one
            while((itemsJson=this.client.getReaded(skip, maxDateReaded))!=null
                    && itemsJson.length()>0) {
                // The offset only matters on the full download, because with a nonzero local date
                // the loop ends after the first page.
                skip+=itemsJson.length();
                this.app.DBAdapter.updateReadedChapters(itemsJson);
                if(maxDateReaded!=0) break;
            }

            // One ChapterItem is reused for every cursor row and refilled by loadDb.
            Cursor cursor = this.app.DBAdapter.getChaptersUnsync(0);
            try {
                if (cursor.moveToFirst()) {
                    ChapterItem chapter = new ChapterItem("");
                    itemsJson = new JSONArray();
                    MangaItem manga;
                    do {
                        chapter.loadDb(cursor, false);
                        // Chapters whose manga is not in globalData are left out of the payload,
                        // because the server needs the manga link to place them.
                        manga = this.app.globalData.getMangaById(chapter.mangaId);
                        if (manga != null)
                            itemsJson.put(chapter.toJson().put(JSON_MANGA_LINK, manga.getMangaLink()));
                    } while (cursor.moveToNext());
                    if (itemsJson.length() > 0) {
                        // On success every sent object is stamped with the server date and written
                        // back; when the date is zero or negative the local rows are left
                        // unchanged.
                        long dateLong = this.client.arrayReaded(itemsJson);
                        if (dateLong > 0) {
                            for (int i = 0; i < itemsJson.length(); i++)
                                itemsJson.getJSONObject(i).put(JSON_DATE_LONG, dateLong);
                            this.app.DBAdapter.updateReadedChapters(itemsJson);
                        }
                    }
                }
            } finally {
                // The cursor is closed in finally, so an exception while building or sending the
                // payload does not leave it open.
                DBAdapter.closeCursor(cursor);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the server's read marks for one manga, found by its link; this method does not check
     * authorization, uses only the first match, and lets errors reach the caller.
     */
    public void syncManga(MangaItem mangaItem) throws JSONException, UnsupportedEncodingException {
        JSONArray mangas = this.client.getMangas(0, 0, mangaItem.getMangaLink());
        JSONObject mangaJson;
        if(mangas!=null && mangas.length()!=0) {
            mangaJson = mangas.getJSONObject(0);
            JSONArray readed = MangaItem.getReadedItems(mangaJson);
            if (readed != null && readed.length() > 0)
                this.app.DBAdapter.updateReadedChapters(readed);
        }
    }

    /**
     * Merges one server category into localList, matched by title or sync id. A missing category
     * is created with the server id. A locally removed category is deleted on the server if it was
     * ever synced, and restored otherwise. An unsynced local one adopts the server id, and a
     * synced one takes the server title when the titles differ beyond case. The category is stored
     * every time, and its Modify flag is returned.
     */
    public static boolean mergeCategoryAndJSONObject(ApplicationEx app, JSONObject itemJson, ArrayList<CategoryItem> localList) throws JSONException {
        String title = itemJson.getString(JSON_TITLE);
        int syncId = itemJson.getInt(JSON_ID);

        CategoryItem localCategory = CategoryItem.getBy(title, syncId, localList);
        if(localCategory==null){
            localCategory = new CategoryItem(title);
            localCategory.syncId = syncId;
            localList.add(localCategory);
        } else if(localCategory.removed) {
            // A sync id of zero or more means the server knows this category, so the local removal
            // is sent there instead of being undone.
            if(localCategory.syncId>=0){
                try {
                    app.mw7sync.client.removeCategory(localCategory.Title, localCategory.syncId);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                localCategory.removed = false;
                localCategory.Modify = true;
            }
        } else if(localCategory.syncId<0){
            localCategory.syncId = syncId;
            localCategory.Modify = true;
        } else if(!localCategory.Title.equalsIgnoreCase(title)){
            localCategory.setTitle(title);
        }

        boolean result = localCategory.Modify;
        app.DBAdapter.insertCategory(localCategory);
        return result;
    }

    /**
     * Merges every server category into localList, optionally collecting the server titles, and
     * returns true if any merge reported a change. A null array changes nothing and returns false.
     */
    public static boolean syncCategoriesAndJSONArray(ApplicationEx app, ArrayList<CategoryItem> localList, JSONArray categories, ArrayList<String> categoriesTitle) throws JSONException {
        boolean modified = false;
        if(categories!=null) {
            JSONObject itemJson;
            for (int i = 0; i < categories.length(); i++) {
                itemJson = categories.getJSONObject(i);
                if (categoriesTitle != null)
                    categoriesTitle.add(itemJson.getString(JSON_TITLE));
                // The merge is evaluated before the flag, so short-circuiting never skips a merge
                // once modified is already true.
                if(MangaWatcherSync.mergeCategoryAndJSONObject(app, itemJson, localList) || modified)
                    modified = true;
            }
        }
        return modified;
    }

    /**
     * Reconciles one server link between a manga and a category with the local list. The compare
     * objects are reusable probes whose sync ids are overwritten and then searched with
     * SortHelper. That requires linksSortLibrary sorted by comparatorLinks and mangasSortSyncId by
     * comparatorBySyncId, while null probes fall back to the get* lookups. Returns false on bad
     * JSON or when the manga or category is not found locally, and true otherwise, including when
     * nothing needed changing.
     */
    public static boolean syncLinkMangaWithCategory(JSONObject linkJson,
                                                 ApplicationEx app,
                                                 List<LinkCategory> linksSortLibrary,
                                                 List<MangaItem> mangasSortSyncId,
                                                 List<CategoryItem> categoriesLibrary,
                                                 LinkCategory compareLink,
                                                 MangaItem compareManga) {
        try {
            String mangaSyncId = linkJson.getString(JSON_MANGA_SYNC);
            int categorySyncid = linkJson.getInt(JSON_CATEGORY_SYNC);
            long dateLong = linkJson.getLong(JSON_DATE_LONG);

            LinkCategory linkLocal;
            if(compareLink!=null){
                compareLink.mangaSync = mangaSyncId;
                compareLink.categorySync = categorySyncid;
                linkLocal = SortHelper.findItemFromSortList(compareLink, linksSortLibrary, SortHelper.comparatorLinks);
            } else
                 linkLocal = LinkCategory.getBySync(mangaSyncId, categorySyncid, linksSortLibrary);

            // No local link yet: one is created only when both the manga and the category exist
            // locally, and it is appended to the list and stored with the server date.
            if(linkLocal==null) {
                MangaItem manga;
                if(compareManga!=null){
                    compareManga.syncId = mangaSyncId;
                    manga = SortHelper.findItemFromSortList(compareManga, mangasSortSyncId, SortHelper.comparatorBySyncId);
                } else
                    manga = MangaItem.getMangaBySyncId(mangaSyncId, mangasSortSyncId);
                if (manga == null)
                    return false;
                CategoryItem category = CategoryItem.getBySyncId(categorySyncid, categoriesLibrary);
                if (category == null)
                    return false;

                linkLocal = new LinkCategory(manga, category);
                linksSortLibrary.add(linkLocal);
                linkLocal.dateLong = dateLong;
                app.DBAdapter.insertLinkToCategories(linkLocal);
            } else if(linkLocal.removed){
                // A removed link that was synced before is deleted on the server; one that never
                // reached the server is revived, because the server still has it.
                if(linkLocal.dateLong>0){
                    try {
                        app.mw7sync.client.removeLinkMangaWithCategory(linkLocal);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Возвращаем линк назад
                    MangaItem manga;
                    if(compareManga!=null){
                        compareManga.syncId = mangaSyncId;
                        manga = SortHelper.findItemFromSortList(compareManga, mangasSortSyncId, SortHelper.comparatorBySyncId);
                    } else
                        manga = MangaItem.getMangaBySyncId(mangaSyncId, mangasSortSyncId);
                    if (manga == null)
                        return false;
                    CategoryItem category = CategoryItem.getBySyncId(categorySyncid, categoriesLibrary);
                    if (category == null)
                        return false;

                    linkLocal.removed = false;
                    linkLocal.dateLong = dateLong;
                    app.DBAdapter.insertLinkToCategories(linkLocal);
                }
            } else if(linkLocal.dateLong<=dateLong){
                linkLocal.dateLong = dateLong;
                app.DBAdapter.insertLinkToCategories(linkLocal);
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs the account-wide sync from one getUser response, in a fixed order: categories, then
     * links (both only when category sync is enabled), then badges in both directions, listening
     * durations, a first-time stats download, the upload of unsynced stats, and finally a
     * broadcast if the library changed.
     */
    public void doAccountSync() {
        if(!this.isAuth())
            return;

        try {
            JSONObject user = this.client.getUser();
            if(user!=null) {
                boolean changeLibrary = false;
                JSONArray categories;

                // Список ач пользователя на сервере
                ArrayList<String> usersBadges = new ArrayList<>();

                if(PrefAllowCategoriesSync) {
                    //Загружаем список категорий из БД
                    ArrayList<CategoryItem> libraryCategories = new ArrayList<>();
                    // Local categories are loaded into a fresh list, which the merges below extend
                    // with categories that exist only on the server.
                    CategoryItem.loadItemsFromDb(app, libraryCategories, true);

                    // список категорий пользователя на сервере
                    // нужно для поиска категорий в либарии, которые отсутствуют у пользователя
                    ArrayList<String> usersCategories = new ArrayList<>();

                    if (user.has(JSON_CATEGORIES)) {
                        categories = user.getJSONArray(JSON_CATEGORIES);
                        // Besides merging, this fills usersCategories with the server titles used
                        // for the deletion check below.
                        changeLibrary = syncCategoriesAndJSONArray(this.app, libraryCategories, categories, usersCategories);
                    } else categories = null;

                    // ишем оффлайновые категории в либрари
                    ArrayList<CategoryItem> addCategories = null;
                    for (CategoryItem category: libraryCategories) {
                        // Пропускаем элементы с нулевым id и удалённые
                        if (category.id == 0 || category.removed)
                            continue;

                        // A negative sync id means the category was made offline and is queued for
                        // upload; local deletion happens only when the server response carried a
                        // categories array, so a missing key deletes nothing.
                        if (category.syncId < 0) {
                            if (addCategories == null)
                                addCategories = new ArrayList<>();
                            addCategories.add(category);
                        } else if (categories != null) {
                            // Удаленная категория нужно удаляем в приложении
                            if (usersCategories.indexOf(category.Title) < 0) {
                                app.DBAdapter.removeCategory(category.id);
                                changeLibrary = true;
                            }
                        }
                    }

                    // если существуют добавленные категории в либрари
                    if (addCategories != null) {
                        // отправляем на сервер массив новых категорий
                        categories = this.client.addCategories(addCategories);
                        // The server's answer for the new categories is merged back so the local
                        // rows receive their sync ids; the merge runs before changeLibrary is
                        // tested, so it always takes place.
                        if (syncCategoriesAndJSONArray(this.app, libraryCategories, categories, null) || changeLibrary)
                            changeLibrary = true;
                    }

                    // сразу создаем 2 переменные для последующего поиска линков
                    LinkCategory compareLink = new LinkCategory();
                    MangaItem compareManga = MangaItem.CreateMangaItem();

                    //Подготовка к довавлению связей манга - категория
                    usersCategories.clear();
                    // Mangas sorted by sync id, as the probe lookups in syncLinkMangaWithCategory
                    // require.
                    List<MangaItem> sortMangas = SortHelper.cloneListAndSort(this.app.globalData.mangas, SortHelper.comparatorBySyncId);
                    ArrayList<LinkCategory> linksLibrary = new ArrayList<>();
                    LinkCategory.loadItemsFromDb(this.app, linksLibrary, Long.MAX_VALUE);
                    // Links are sorted with comparatorLinks so findItemFromSortList can search
                    // them.
                    Collections.sort(linksLibrary, SortHelper.comparatorLinks);

                    // синхронизация линков: добавлении/удаление новых линков
                    if (user.has(JSON_LINKS)) {
                        // The categories variable is reused for the links array from here on.
                        categories = user.getJSONArray(JSON_LINKS);
                        if (categories.length() > 0) {
                            JSONObject linkJson;
                            for (int i = 0; i < categories.length(); i++) {
                                linkJson = categories.getJSONObject(i);
                                usersCategories.add(linkJson.getString(JSON_MANGA_SYNC) + "-" + linkJson.getInt(JSON_CATEGORY_SYNC));
                                if (syncLinkMangaWithCategory(linkJson, this.app, linksLibrary, sortMangas, libraryCategories, compareLink, compareManga))
                                    changeLibrary = true;
                            }
                        }
                    }

                    // Пробегаем по линкам в либрари: новые линки отправляем на сервер,
                    // синхронизированные линки, которых нет у пользователя, удаляем
                    Collections.sort(sortMangas, SortHelper.comparatorByLocalId);
                    ArrayList<LinkCategory> addArrayLinks = new ArrayList<>();
                    for (LinkCategory link : linksLibrary) {
                        // Если это новый линк
                        if (link.dateLong <= 0) {
                            // если манга существует, но отсутствует syncId
                            if (link.mangaSync == null) {
                                compareManga.id = link.mangaId;
                                MangaItem manga = SortHelper.findItemFromSortList(compareManga, sortMangas, SortHelper.comparatorByLocalId);
                                if (manga != null) {
                                    link.mangaSync = manga.syncId;
                                    if (link.mangaSync == null)
                                        continue;
                                } else
                                    continue;
                            }
                            // если категория существует, но отсутствует syncId
                            if (link.categorySync < 0) {
                                CategoryItem cat = CategoryItem.getByLocalId(link.categoryId, libraryCategories);
                                if (cat != null) {
                                    link.categorySync = cat.syncId;
                                    if (link.categorySync < 0)
                                        continue;
                                } else
                                    continue;
                            }
                            if (link.mangaSync == null || link.categorySync < 0)
                                continue;

                            addArrayLinks.add(link);
                            // Links are sent in batches once more than 20 have gathered, so each
                            // batch holds 21; they are stored only on success, but the batch is
                            // cleared either way. For example, 45 new links go out as 21, 21 and
                            // then the last 3 after the loop.
                            if (addArrayLinks.size() > 20) {
                                if (this.client.arrayLinksMangaWithCategory(addArrayLinks))
                                    this.app.DBAdapter.insertLinksToCategories(addArrayLinks);
                                addArrayLinks.clear();
                            }
                            // Удаляем все синхронизованные линки, которых нету у юзверя
                        } else if (!usersCategories.contains(link.mangaSync + "-" + link.categorySync)) {
                            this.app.DBAdapter.removeLinkToCategories(link.id, Long.MAX_VALUE, Long.MAX_VALUE, true);
                            changeLibrary = true;
                        }
                    }
                    // Sends whatever remains below the batch threshold.
                    if (addArrayLinks.size() > 0) {
                        if (this.client.arrayLinksMangaWithCategory(addArrayLinks))
                            this.app.DBAdapter.insertLinksToCategories(addArrayLinks);
                        addArrayLinks.clear();
                    }
                }

                // ****************************************************************
                // Получаем ач пользователя
                // ****************************************************************
                // **** Отбираем ач от сервера
                usersBadges.clear();
                if(user.has(JSON_BADGES)){
                    JSONArray badgesJson = user.getJSONArray(JSON_BADGES);
                    BaseAchievement achieve;
                    JSONObject item;
                    String idAchieve;
                    for(int i=0; i<badgesJson.length(); i++) {
                        // Each array entry is a JSON string that is parsed into an object before
                        // its id and summary are read.
                        item = new JSONObject(badgesJson.getString(i));
                        idAchieve = item.getString(JSON_ID);
                        usersBadges.add(idAchieve);
                        achieve = this.app.achievementHelper.getAchievementById(idAchieve);
                        // Server badges not yet granted locally are granted with the server
                        // summary, marked as showed and saved.
                        if (achieve != null && !achieve.getGranted()) {
                            achieve.grant(item.getString(JSON_SUMMARY));
                            achieve.showed = true;
                            achieve.save();
                        }
                    }
                }

                // **** Сравниваем ач с сервером, отбираем новые
                JSONArray newBadges = null;
                JSONObject item;
                // Every achievement granted locally but missing on the server is queued; newBadges
                // stays null when there are none.
                for(BaseAchievement achieve : this.app.achievementHelper.achievements){
                    if(achieve.getGranted() && !usersBadges.contains(achieve.id)) {
                        if (newBadges == null)
                            newBadges = new JSONArray();
                        item = new JSONObject();
                        item.put(JSON_ID, achieve.id);
                        item.put(JSON_SUMMARY, achieve.summary);
                        newBadges.put(item);
                    }
                }

                // **** Отправляем на сервер ач и прочие данные
                JSONArray durations = new JSONArray();
                durations.put(this.app.statListening.getMonth());
                durations.put(this.app.statListening.getYear());
                durations.put(this.app.statListening.getAllTime());
                this.client.setBadgesAndTimes(newBadges, durations);

                // Server stats are downloaded only while no local stat is marked as synced; an
                // empty local table takes all of them, otherwise only those not found by
                // comparatorStats are added.
                if(!this.app.DBAdapter.getStatsAnySynced()){
                    ArrayList<StatItem> statsServer = this.client.getStats(null, 0);
                    if(statsServer!=null){
                        ArrayList<StatItem> statsLocal = this.app.DBAdapter.getStat(0, 0, 0, 0L);
                        if (statsLocal.size() > 0){
                            ArrayList<StatItem> statsAdd = new ArrayList<>();
                            // Sorting first lets the binary search use the same comparator.
                            Collections.sort(statsLocal, StatItem.comparatorStats);
                            for (StatItem stat : statsServer)
                                if (Collections.binarySearch(statsLocal, stat, StatItem.comparatorStats) < 0)
                                    statsAdd.add(stat);
                            this.app.DBAdapter.insertStats(statsAdd);
                        } else {
                            this.app.DBAdapter.insertStats(statsServer);
                        }
                    }
                }

                // **** Отправляем не отосланные статистики на сервер
                ArrayList<StatItem> statsUnsync = this.app.DBAdapter.getStatsUnsynced();
                // Unsynced stats are written back only after the server accepts them.
                if (statsUnsync.size() > 0)
                    if (this.client.addStats(statsUnsync))
                        this.app.DBAdapter.insertStats(statsUnsync);


                // The library-change broadcast goes out only when categories or links actually
                // changed in this run.
                if(changeLibrary)
                    this.app.sendBroadcast(new Intent("org.welvovan.mangawatchman.LIB_CHANGE"));


            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * onStartSync fires before the work starts, onProgressSync relays values published from the
     * background thread, and onEndSync reports success with a result value such as a server date.
     */
    public interface OnSyncProcessListener {
        void onStartSync();
        void onEndSync(boolean isOk, long param);
        void onProgressSync(Object progress);
    }

    /**
     * Signs out without checking authorization: device registration is sent with an empty value,
     * the sync data of the captured mangas is cleared, and only then is the login removed. The
     * listener is always told the run succeeded.
     */
    public void makeSignOut(final OnSyncProcessListener listener){
        new AsyncTaskEx<Void, Void, Void>() {
            // The field initializer runs when the task is created on the calling thread, so the
            // background work clears sync data for the mangas present at that moment.
            ArrayList<MangaItem> mangas = new ArrayList<>(app.globalData.mangas);

            @Override protected void onPreExecute() {
                if(listener!=null)
                    listener.onStartSync();
                Toast.makeText(app, R.string.toast_logout, Toast.LENGTH_SHORT).show();
            }

            @Override protected Void doInBackground(Void... params) {
                client.registrationDevice("", false);
                app.DBAdapter.clearSync(mangas);
                client.clearAuth();
                return null;
            }
            @Override protected void onPostExecute(Void aVoid) {
                if(listener!=null)
                    listener.onEndSync(true, 0L);
            }
        }.execute();
    }

    /**
     * Syncs one manga on a background task, working on a copy so the caller's object is not
     * changed from the background thread. When not authorized nothing runs and the listener gets
     * no callback. Progress first publishes true when server read marks were applied, then the
     * copy once it has its server date.
     */
    public void makeSyncThisManga(final MangaItem manga, final OnSyncProcessListener listener){
        if(this.isAuth()) {
            if (listener != null)
                listener.onStartSync();

            final MangaItem clone = new MangaItem();
            clone.assign(manga);

        new AsyncTaskEx<MangaItem, Object, Long>() {

            @Override protected void onProgressUpdate(Object... values) {
                if(listener!=null && values.length>0)
                    listener.onProgressSync(values[0]);
            }

            @Override protected Long doInBackground(MangaItem... params) {
                Long dateLong = null;
                try {
                    JSONArray mangas = client.getMangas(0, 0, params[0].getMangaLink());
                    JSONObject mangaJson;
                    // A manga unknown to the server is uploaded; otherwise the server date is kept
                    // and its read marks are applied locally.
                    if (mangas == null || mangas.length() == 0) {

                        dateLong = client.addManga(params[0].toJson(app));
                    } else {
                        mangaJson = mangas.getJSONObject(0);
                        dateLong = mangaJson.getLong(JSON_DATE_LONG);
                        JSONArray readed = MangaItem.getReadedItems(mangaJson);
                        if (readed != null && readed.length() > 0) {
                            app.DBAdapter.updateReadedChapters(readed);
                            publishProgress(true);
                        }
                    }
                    // A missing or non-positive date makes the task return null, which the
                    // listener receives as a failure.
                    if (dateLong<=0)
                        return null;

                    publishProgress(params[0]);
                    // The copy gets the server date and is stored; the caller learns of it through
                    // the copy passed to onProgressSync.
                    params[0].setDateLong(dateLong);
                    app.DBAdapter.insertManga(params[0]);

                    Cursor cursor = app.DBAdapter.getAllChaptersCursor(params[0].id);
                    try {
                        if (cursor.moveToFirst()) {
                            JSONArray readed = new JSONArray();
                            ChapterItem chapter = new ChapterItem(params[0].hash);
                            do {
                                chapter.loadDb(cursor, false);
                                // Sends chapters that are read or have no server date, then stamps
                                // them with the returned date when it is positive.
                                if(chapter.isRead || chapter.dateLong==0)
                                    readed.put(chapter.toJson().put(JSON_MANGA_LINK, params[0].getMangaLink()));
                            } while (cursor.moveToNext());
                            if (readed.length() > 0) {
                                long dateLong2 = client.arrayReaded(readed);
                                if (dateLong2 > 0) {
                                    for (int i = 0; i < readed.length(); i++)
                                        readed.getJSONObject(i).put(JSON_DATE_LONG, dateLong2);
                                    app.DBAdapter.updateReadedChapters(readed);
                                }
                            }
                        }
                    } finally {
                        DBAdapter.closeCursor(cursor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dateLong = null;
                }
                return dateLong;
            }

            @Override protected void onPostExecute(Long dateLong) {
                if(listener!=null) {
                    if (dateLong == null) {
                        listener.onEndSync(false, 0L);
                    } else {
                        listener.onEndSync(true, dateLong);
                    }
                }
            }
        }.execute(clone);

        }
    }

    /**
     * Sends one chapter's read mark in the background when read sync is enabled; the JSON is built
     * on the calling thread, where a JSONException is caught, and a positive server date is stored
     * for that chapter by hashId.
     */
    public void makeReadedQuick(final ChapterItem chapter, final String manga_link){
        if(this.isAuth() && PrefAllowReadedSync) {
            try {
                new AsyncTaskEx<JSONObject, Void, Void>() {
                    @Override protected Void doInBackground(JSONObject... params) {
                        try {
                            JSONArray mas = new JSONArray();
                            for (JSONObject param : params)
                                mas.put(param);
                            long dateLong = client.arrayReaded(mas);
                            if(dateLong>0)
                                app.DBAdapter.updateReadedChapter(chapter.hashId, dateLong);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.execute(chapter.toJson().put(JSON_MANGA_LINK, manga_link));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server to remove a manga by link; the listener gets the returned value on success,
     * or false with 0 when the call throws.
     */
    public void makeRemoveMangaQuick(final String linkManga, final OnSyncProcessListener listener){
        if(this.isAuth()){
            if(listener!=null)
                listener.onStartSync();
            new AsyncTaskEx<Void, Void, Long>() {
                @Override protected Long doInBackground(Void... params) {
                    Long result = 0L;
                    try {
                        result = client.removeManga(linkManga);
                    } catch (Exception e){
                        e.printStackTrace();
                        result = null;
                    }
                    return result;
                }
                @Override protected void onPostExecute(Long aResult) {
                    if(listener!=null) {
                        if (aResult == null)
                            listener.onEndSync(false, 0L);
                        else
                            listener.onEndSync(true, aResult);
                    }
                }
            }.execute();
        }
    }

    /**
     * Sends one category change on a plain AsyncTask: a removed category is deleted by title and
     * sync id; otherwise it is added and its sync id is set to the server result, which is stored
     * only when positive, so a result of 0 leaves syncId at 0 in memory without a database write.
     */
    public void asyncMakeCategory(final CategoryItem category){
        if(this.isAuth() && PrefAllowCategoriesSync) {
            new AsyncTask<Void, Void, Void>() {
                @Override protected Void doInBackground(Void... params) {
                    try {
                        if(category.removed) {
                            client.removeCategory(category.Title, category.syncId);
                        } else {
                            if((category.syncId = client.addCategory(category.Title)) > 0)
                                app.DBAdapter.insertCategory(category);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Sends either one link or a batch of links; an empty list returns at once, and with both
     * arguments null the task does nothing.
     */
    public void asyncMakeLinkMangaWithCategory(final LinkCategory link, final ArrayList<LinkCategory> links){
        if(this.isAuth() && PrefAllowCategoriesSync) {
            if(links!=null && links.size()==0)
                return;
            new AsyncTask<Void, Void, Void>() {
                @Override protected Void doInBackground(Void... params) {
                    try {
                        if(link!=null) {
                            if (link.removed) {
                                client.removeLinkMangaWithCategory(link);
                            } else {
                                // The returned value becomes the link's date even when it is zero
                                // or negative; only a positive one is stored.
                                if ((link.dateLong = client.addLinkMangaWithCategory(link)) > 0)
                                    app.DBAdapter.insertLinkToCategories(link);
                            }
                        } else if(links!=null) {
                            // Walking backwards lets removed links be dropped by index without
                            // skipping the next element; this changes the caller's list.
                            for (int i=links.size()-1; i>=0; i--){
                                LinkCategory lnk = links.get(i);
                                if(lnk.removed) {
                                    client.removeLinkMangaWithCategory(lnk);
                                    links.remove(i);
                                }
                            }
                            if (client.arrayLinksMangaWithCategory(links)) {
                                app.DBAdapter.insertLinksToCategories(links);
                                app.DBAdapter.insertLinksToCategories(links);
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Prepares a manga for storage with its parser: the directory becomes the parser directory
     * plus Uniq plus a slash, so "/x/" and "abc" give "/x/abc/", and the parser then completes the
     * item. An unknown parser id leaves the item unchanged.
     */
    public static void prepareMangaItem(MangaItem item, ApplicationEx app){
        ParserClass parser = app.Parsers.getParserByLocalId(item.parserId);
        if(parser!=null){
            item.Directory = parser.directory + item.Uniq + "/";
            parser.getMangaComplete(item, null);
        }
    }


}
