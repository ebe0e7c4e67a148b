/*
 * Sets up process-wide state when the application starts and keeps it for the app's lifetime. It
 * defines storage paths under external storage and static preference flags read by other classes.
 * onCreate opens the database, builds the helpers and sync client, hands the MangaItem factory and
 * app directory to the parser statics before Parsers.init, then loads preference defaults and
 * prepares directories. After that it registers the device, loads global data, refreshes the
 * update alarm and creates the auto-updater. It also tracks every ImageFetcher it hands out
 * through weak references, so cache removals reach each live one. Other members serialise the
 * preference flags into a backup and decide, from connection status and those flags, whether
 * downloads may run.
 */
package org.welvovan.mangawatchman.full;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.sonyericsson.zoom.ImageZoomView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.welvovan.android.bitmap.ImageCache;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.android.bitmap.ImageWorker;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.autoupdate.AutoUpdater;
import org.welvovan.mangawatchman.activity.HistoryLogActivity;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.adapters.MangaShelveAdapter;
import org.welvovan.mangawatchman.backup.BackUpCommandsWriter;
import org.welvovan.mangawatchman.cloud.FTHelper;
import org.welvovan.mangawatchman.cloud.MangaWatcherSync;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.fragments.LibraryFragment;
import org.welvovan.mangawatchman.fragments.MangaInfoFragment;
import org.welvovan.mangawatchman.helpers.AchievementHelper;
import org.welvovan.mangawatchman.helpers.GlobalDataHelper;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;
import org.welvovan.mangawatchman.helpers.StatListening;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.DropboxParser2;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserItems;
import org.welvovan.mangawatchman.parser.ParserSDCard;
import org.welvovan.mangawatchman.parser.YandexDiskParser2;
import org.welvovan.mangawatchman.parser.content.ParserContentMyAnimeList;
import org.welvovan.mangawatchman.service.NetworkMonitorService;
import org.welvovan.mangawatchman.service.UpdatingAlarmService;
import org.welvovan.mangawatchman.stat.NotificationCenter;

public class ApplicationEx extends Application {
	private static final String TAG = "ApplicationEx";
	
	/**
	 * Computed once when the class loads; each derived path ends with a slash, so file names can
	 * be appended directly, as createNomediaFile does.
	 */
	public static String SDCardDir = Environment.getExternalStorageDirectory().toString();
    public static String AppDir = SDCardDir + "/MangaWatcher/";
    public static String CacheDir = AppDir + "Cache/";
    public static String CoversDir = AppDir + "Covers/";
    public static String CharsDir = AppDir + "Characters/";
    public static String SyncDir = AppDir + "Sync/";
	public static String BackupDir = AppDir + "Backup/";
    public static String ZipDir = AppDir + "Zip/";
    /**
     * Each entry gets a .nomedia file in initProg, and the whole list is written to backups as its
     * toString text.
     */
    public static ArrayList<String> AdditionalDirs = new ArrayList<String>();
	public static final String APP_PREF_NAME = "APP_PREF";

    /**
     * Static flags read by getCanDownload, by the per-manga getters below and by
     * SavePreferenceInBackUp.
     */
    public static boolean PrefUseWiFiConnectionOnly = false;
    public static boolean PrefDownloadNewChapter = false;
    public static boolean PrefDeleteAfterReadChapter = false;
    public static boolean PrefDeleteAddFromSD = false;
    public static String prefKeepDownloaded = "none";
    public static boolean PrefAllowRoamingInternet = true;
    public static String VersionApp = "";
    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that loads this
     * class.
     */
    public static final Handler handler = new Handler();

    /**
     * Assigned to ParserClass in onCreate, so parsers produce MangaItem instances.
     */
    public static ParserClass.MangaItemCreator mangaCreator = new ParserClass.MangaItemCreator() {
        public BaseMangaItem createMangaItem() {
            return new MangaItem();
        }
    };

    public DBAdapter DBAdapter;
    public MangaWatcherSync mw7sync;
    public GlobalDataHelper globalData;
    public StatListening statListening;
    public ParserContentMyAnimeList ParserContent = new ParserContentMyAnimeList();
    public ParserSDCard sdcardParser;
    public ParserItems Parsers;
    public long AppLoadCount = 0;
    public long AppLoadAfterUpdateCount = 0;

    public FTHelper ftHelper = new FTHelper(this);
    public YandexDiskParser2 yandexDiskParser;
    public DropboxParser2 dropboxParser;
    public AutoUpdater autoUpdater;
    public PrefsStoreHelper prefStore;
    public AchievementHelper achievementHelper;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any parser is created or initialised below.
        ParserClass.useYQLProxy = true;
        Log.i(TAG, "###App create###");

        // Opened first and closed only in onTerminate.
        DBAdapter = new DBAdapter(this);
        DBAdapter.open();

        prefStore = new PrefsStoreHelper(this);
        globalData = new GlobalDataHelper(this);
        statListening = new StatListening(this);
        achievementHelper = new AchievementHelper(this);

        mw7sync = new MangaWatcherSync(this);
        VersionApp = AppUtils.getVersionApp(this);
        Parsers = new ParserItems(this);

        // Both statics are assigned before Parsers.init runs.
        ParserClass.AppDirectory = AppDir;
        ParserClass.mangaCreator = mangaCreator;

        Parsers.init();
        initAppProc();

        // Runs only after initAppProc, so preferences and directories are in place by then.
        mw7sync.client.registerDevice(this);

        globalData.loadItems();

        UpdatingAlarmService.refreshUpdateRepeating(this, true);

        autoUpdater = new AutoUpdater(this);

        Log.i(TAG, "###Application MW### "+ "AppLoadCount=" + String.valueOf(AppLoadCount));
	}

	void initAppProc() {
		Log.i(TAG, "Init App proc");
        // Passing false applies the XML defaults only if they have never been applied, so user
        // values survive restarts. initProg runs after initPreference and iterates AdditionalDirs
        // as it stands at that point.
        PreferenceManager.setDefaultValues(this, R.xml.preference, false);
        prefStore.initPreference();
		initProg();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
        Log.i(TAG, "Terminate");
		DBAdapter.close();
	}

    /**
     * Weak references keep this list from holding fetchers alive after their screens are gone;
     * cleared entries are dropped by checkFetchers.
     */
    private ArrayList<WeakReference<ImageFetcher>> fetchers = new ArrayList<WeakReference<ImageFetcher>>();

    public ImageFetcher getImageFetcher(FragmentActivity context) {
        checkFetchers();

        int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        // Disk cache in the covers directory, with the memory cache sized at 0.4 of the allowed
        // share.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, ApplicationEx.CoversDir);
        cacheParams.setMemCacheSizePercent(this, 0.4f);
        // The ImageFetcher takes care of loading images into our ImageView children asynchronously
        ImageFetcher mImageWorker = new ImageFetcher(this, ImageWorker.onImageViewWrapper, mImageThumbSize);
        mImageWorker.setLoadingImage(R.drawable.transparent);
        // Bitmaps are loaded and processed in a separate non-UI thread
        mImageWorker.addImageCache(context.getSupportFragmentManager(), cacheParams);

        // Registered so a later removeFromCache reaches this fetcher as long as it is still
        // referenced elsewhere.
        fetchers.add(new WeakReference<ImageFetcher>(mImageWorker));
        return mImageWorker;
    }

    /**
     * Purges dead references first, then forwards the path to each fetcher still alive, so one
     * call evicts the image from every cache.
     */
    public void removeFromCache(String spath) {
        checkFetchers();
        for (WeakReference<ImageFetcher> fetcherRef: fetchers) {
            if (fetcherRef!=null && fetcherRef.get()!=null)
                fetcherRef.get().removeFromCache(spath);
        }
    }

    void checkFetchers() {
        // Iterating from the end means remove(i) never shifts an entry that has not been checked
        // yet.
        for (int i=fetchers.size()-1;i>=0;i--) {
            WeakReference<ImageFetcher> fetcherRef = fetchers.get(i);
            if (fetcherRef==null || fetcherRef.get()==null)
                fetchers.remove(i);
        }
    }


	
	/**
	 * Writes each static flag under its backup key, and some keys differ from the field names,
	 * such as prefInvisibleArrows for PrefUseTapping. An IOException from the writer propagates,
	 * leaving later values unwritten.
	 */
	public void SavePreferenceInBackUp(BackUpCommandsWriter bcommands) throws IOException {
        bcommands.writeValue("prefUseOnlyWiFi", PrefUseWiFiConnectionOnly);
        bcommands.writeValue("prefTurnOffHistoryChangeLog", HistoryLogActivity.PrefTurnOffHistoryChangeLog);
        bcommands.writeValue("prefDownloadNew", PrefDownloadNewChapter);
        bcommands.writeValue("prefDeleteAfterRead", PrefDeleteAfterReadChapter);
        bcommands.writeValue("prefDeleteAddFromSD", PrefDeleteAddFromSD);
        bcommands.writeValue("prefKeepDownloadedChapterAfterRead", prefKeepDownloaded);
        bcommands.writeValue("prefTag", PrefsStoreHelper.PrefSocialTag);
        bcommands.writeValue("prefAllowReadedSync", MangaWatcherSync.PrefAllowReadedSync);
        bcommands.writeValue("prefAllowMangasSync", MangaWatcherSync.PrefAllowMangasSync);
        bcommands.writeValue("prefAllowStatCount", StatListening.PrefAllowStatCount);
        bcommands.writeValue("prefLibraryClassic", MangaShelveAdapter.PrefLibraryClassic);
        bcommands.writeValue("prefAllowDisqus", MangaInfoFragment.PrefAllowDisqus);
        bcommands.writeValue("prefInvisibleArrows", WatchActivity.PrefUseTapping);
        bcommands.writeValue("prefUseFlipping", WatchActivity.PrefUseFlipping);
        bcommands.writeValue("prefUseVolumeButtons", WatchActivity.PrefUseVolumeButtons);
        bcommands.writeValue("prefUseTrackPad", WatchActivity.PrefUseTrackPad);
        bcommands.writeValue("prefUseArrowsButtons", WatchActivity.PrefUseArrowsButtons);
        bcommands.writeValue("prefShowStatusBar", WatchActivity.PrefShowStatusBar);
        bcommands.writeValue("prefAllowOneFingerZoom", ImageZoomView.PrefAllowOneFingerZoom);
        bcommands.writeValue("prefToggleTapMode", WatchActivity.PrefToggleTapMode);
        bcommands.writeValue("prefAutoRotate", WatchActivity.PrefAutoRotate);
        bcommands.writeValue("prefLandscapeOrientation", WatchActivity.PrefLandscapeOrientation);
        bcommands.writeValue("prefZoomCtrls", WatchActivity.PrefZoomCtrls);
        bcommands.writeValue("prefShowNumber", WatchActivity.PrefShowPageNum);
        bcommands.writeValue("prefScaleMode", WatchActivity.PrefScaleMode);
        bcommands.writeValue("prefReaderKind", WatchActivity.PrefReaderKind);
        bcommands.writeValue("prefReadingBackgroundColor", WatchActivity.PrefBackgroundColor);
        bcommands.writeValue("prefReadingDirection", WatchActivity.PrefReadingDir);
        bcommands.writeValue("prefLockScreenMode", WatchActivity.PrefLockScreenMode);
        bcommands.writeValue("prefUseSoundNotification", NotificationCenter.PrefUseSoundNotification);
        bcommands.writeValue("PrefAllowAutoPauseDownloading", NetworkMonitorService.PrefAllowAutoPauseDownloading);
        bcommands.writeValue("prefUpdateOnStartup", UpdatingAlarmService.PrefUpdateOnStartup);
        bcommands.writeValue("prefUpdateOngoing", UpdatingAlarmService.PrefUpdateOngoing);
        bcommands.writeValue("prefUpdateFrequency", UpdatingAlarmService.PrefUpdateFrequency);
        bcommands.writeValue("prefStoreDirectories", AdditionalDirs.toString());
        bcommands.writeValue("prefUsingLanguages", PrefsStoreHelper.PrefUsingLanguages);
        bcommands.writeValue("prefShowAdultContent", PrefsStoreHelper.PrefShowAdultContent);
        bcommands.writeValue("prefAllowCheckNewVersion", AutoUpdater.PrefAllowCheckNewVersion);
        bcommands.writeValue("prefUseCategoryAllLikeUnsort", LibraryFragment.PrefUseCategoryAllLikeUnsort);
        bcommands.writeValue("prefUseNatureSort", MangaItem.UseNatureSort);
    }
	
	/**
	 * Deletes the whole cache tree and recreates the empty directory; mkdirs also rebuilds missing
	 * parents.
	 */
	public static void clearCache() {
    	File dir = new File(CacheDir);
    	GlobalFilesUtils.deleteDirectory(dir);       
    	File dir2 = new File(CacheDir);
    	dir2.mkdirs();
	}

    public static void clearZip() {
        File dir = new File(ZipDir);
        GlobalFilesUtils.deleteDirectory(dir);
        File dir2 = new File(ZipDir);
        dir2.mkdirs();
    }
	 
	/**
	 * Directories are touched only when storage is mounted read-write. Read-only or any other
	 * state skips creation, .nomedia files and clearing.
	 */
	private void initProg() {
        Log.i(TAG, "-start-init");

        boolean mExternalStorageAvailable, mExternalStorageWriteable;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        // True when storage is either unavailable or not writable; the non-short-circuit |
        // evaluates both operands, which does not change the result.
        boolean res = !mExternalStorageAvailable | !mExternalStorageWriteable;

        if (!res) {
            Log.i(TAG, "-init-dir-");

            GlobalFilesUtils.createDirIfNotExist(AppDir);
            GlobalFilesUtils.createDirIfNotExist(CacheDir);
            GlobalFilesUtils.createDirIfNotExist(CharsDir);
            GlobalFilesUtils.createDirIfNotExist(BackupDir);
            GlobalFilesUtils.createDirIfNotExist(SyncDir);

            // A .nomedia file, the Android convention, makes the media scanner skip the folder and
            // its image files; additional directories get a trailing slash added first.
            createNomediaFile(AppDir);

            for (String path : AdditionalDirs)
                createNomediaFile(GlobalLinksUtils.addPathSlash(path));

            // Cache and Zip are emptied on every start with writable storage, and clearZip also
            // creates the Zip folder if it was missing.
            ApplicationEx.clearCache();
            ApplicationEx.clearZip();
        }
    }

    /**
     * Expects a path ending in a slash, since the name is appended directly: "/sd/MangaWatcher/"
     * gives "/sd/MangaWatcher/.nomedia". A failure to create it is printed and ignored.
     */
    void createNomediaFile(String path) {
        File fileNM = new File(path + ".nomedia");
        if (!fileNM.exists()) {
            Log.d(TAG, "CREATE NOMEDIA FILE --> " + path + ".nomedia");
            try {
                fileNM.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean getCanDownload(Context context) {
        // Downloads are allowed for status 3 or 0, and for status 2 only when the Wi-Fi-only flag
        // is off; every other status returns false.
        int stat = AppUtils.getConnectionStatus(context, PrefAllowRoamingInternet);
        return (stat==3 || stat==0 ||
                (!PrefUseWiFiConnectionOnly && stat==2));
    }

	public static boolean getPrefDeleteAfterReadChapter(MangaItem item) {
		// The manga's own parameter overrides the global flag, and the global flag is both the
		// fallback for a null item and the default when the parameter is absent.
		return item==null ? PrefDeleteAfterReadChapter : item.params.getParam("pref_del_readed", PrefDeleteAfterReadChapter);
	}
	
	public static boolean getPrefDownloadNewChapter(MangaItem item) {
		// Same rule as above, using the manga's download-new parameter and the global download
		// flag.
		return item==null ? PrefDownloadNewChapter : item.params.getParam("pref_download_new", PrefDownloadNewChapter);
	}
}
