package org.welvovan.mangawatchman.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.helpers.LockHelper;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.ServiceTask;
import org.welvovan.mangawatchman.items.UpdateTaskItem;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.sys.NotificationHelper;
import org.welvovan.mangawatchman.sys.NotificationUtils;
import org.welvovan.mangawatchman.sys.UpdateNotification;
import org.welvovan.mangawatchman.sys.UriHelper;

public class UpdateService extends IntentService {
    public static final String TAG = "UpdaterMangaAsyncTask";
    public static boolean isBusyService = false;
    static long updatingMangaId = Long.MAX_VALUE;

    public static final String REPORT_FILE = ApplicationEx.AppDir + "update_report.html";

    public ApplicationEx app;
    Integer newEpisodesCount;
    NotificationUtils notifyManager;
    private UpdateReportMaker reportMaker = new UpdateReportMaker();
    ArrayList<BaseChapterItem> newChapters = new ArrayList<>();

    public UpdateService() {
        super("UpdaterMangaAsyncTask");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        updatingMangaId = Long.MAX_VALUE;
        app = (ApplicationEx) getApplication();
        isBusyService = true;
        notifyManager = new NotificationUtils(app);

        LockHelper.lockDevice(app);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        updatingMangaId = Long.MAX_VALUE;
        isBusyService = false;
        stopForeground(true);

        if (newEpisodesCount != null && newEpisodesCount > 0) {
            app.globalData.addRecent(newChapters);

            String title;
            if (newEpisodesCount == 1)
                title = "Found a new chapter";
            else if (newEpisodesCount == 2)
                title = "Found two new chapters";
            else title = "Found " + newEpisodesCount + " new chapters";

            NotificationHelper.showUpdatingResults(app, title, reportMaker.toStringBuilder());
            reportMaker.save(app);
            app.sendBroadcast(new Intent("_tab_ind_").putExtra("tab_ind_name", "tab_upd").putExtra("tab_ind_value", newEpisodesCount));
        } else if (newEpisodesCount == null) {
            String title = app.getString(R.string.msg_refresh_some_problem);
            NotificationHelper.showUpdatingResults(app, title, null);
            reportMaker.save(app);
        }

        updatingMangaId = Long.MAX_VALUE;
        setQueue(null);
        LockHelper.unlockDevice(app);
    }


    void beginNotification() {
        UpdateNotification un = new UpdateNotification(app);
        notifyManager.addNotificationEx(un);
        startForeground(un.id, un.notification);
    }

    protected void publishProgress(String... values) {
        UpdateNotification n = (UpdateNotification) notifyManager.getNotification(UpdateNotification.ID);

        if (n != null && values.length == 1)   {
            n.text = values[0];
            n.update();
            notifyManager.updateNotification(UpdateNotification.ID);
        }

        app.sendBroadcast(new Intent("MANGA_REFRESH"));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int result;
        Log.i(TAG, "Update doInBackground proc start...");

        if (app == null) {
            return;
        }

        beginNotification();

        try {
            result = 0;

            ArrayList<ServiceTask> downloadTasks = new ArrayList<ServiceTask>();
            ArrayList<ChapterItem> newChaptersForManga = new ArrayList<ChapterItem>();

            boolean hasMangas = false;
            Cursor c = app.DBAdapter.getAllMangaCursor(UpdatingAlarmService.PrefUpdateOngoing);
            try {
                if ((c != null) && (c.moveToFirst())) {
                    hasMangas = true;
                    MangaItem mItem = MangaItem.CreateMangaItem();
                    setQueue(c);

                    do {     // New manga item cycle
                        newChaptersForManga.clear();

                        mItem.loadDb(c, false);
                        UpdateTaskItem task = queuedTask(mItem.id, "updating...");
                        int resultManga;

                        updatingMangaId = mItem.id;
                        publishProgress(mItem.Title);

                        ParserClass parser = app.Parsers.getParserByLocalId(mItem.parserId);
                        if (parser == null) {
                            Log.e(TAG, "Unknown PARSER for manga series: " + mItem.ParserTitle + " parserId=" + mItem.parserId);
                            continue;
                        }

                        MangaItemHelper.loadChaptersDB(mItem, app.DBAdapter, false);

                        resultManga = 0;
                        if (MangaItemHelper.getMangaComplete(parser, mItem, app.DBAdapter)) {
                            int mangaFoundChapters = 0;

                            for (BaseChapterItem chapter : mItem.Chapters) {
                                if (chapter.id.longValue() == Long.MAX_VALUE) {
                                    newChaptersForManga.add((ChapterItem) chapter);
                                    mangaFoundChapters++;
                                }
                            }

                            mItem.calc();
                            // Check if need download new chapters for new episodes

                            app.DBAdapter.insertManga(mItem);
                            newChapters.addAll(newChaptersForManga);

                            if (ApplicationEx.getPrefDownloadNewChapter(mItem)) {
                                for (ChapterItem chapter : newChaptersForManga) {
                                    downloadTasks.add(new ServiceTask(mItem, chapter));
                                }
                            }

                            if (mangaFoundChapters > 0) {
                                final MangaItem manga = new MangaItem();
                                manga.assign(mItem);
                                ApplicationEx.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        app.globalData.setManga(manga, '\u0003');
                                    }
                                });
                            }

                            resultManga += mangaFoundChapters;
                            result += resultManga;
                        } else {
                            resultManga = -1;
                        }

                        mItem.Chapters.clear();
                        task.endUpdate();
                        queuedTask(mItem.id, null);

                        reportMaker.addResult(task, resultManga);
                    } while (c.moveToNext());
                    //ENF OF WHILE
                    for(ServiceTask task : downloadTasks) {
                        DownloadService.startDownloading(app, task);
                    }
                }
            } finally {
                DBAdapter.closeCursor(c);
            }

            // Nothing was checked, so the result stays unknown
            if (!hasMangas) {
                return;
            }

            // Post Update actions
            System.gc(); // collect garbage

            if (app.mw7sync.isAuth()) {
                app.mw7sync.doSyncMangas(null);
                app.mw7sync.doAccountSync();
            }
            System.gc(); // collect again

            newEpisodesCount = result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The update queue that UpdateQueueActivity shows: every manga of the cursor "waiting...", or
     * none for a null cursor.
     */
    void setQueue(Cursor c) {
        synchronized (UpdaterAsyncTask.UpdateTasks) {
            UpdaterAsyncTask.UpdateTasks.clear();
            MangaItem item = MangaItem.CreateMangaItem();
            if (c != null) {
                do {
                    item.loadDb(c, false);
                    UpdaterAsyncTask.UpdateTasks.add(new UpdateTaskItem(item.Title, "waiting...", item.id));
                } while (c.moveToNext());
                c.moveToFirst();
            }
        }
        app.sendBroadcast(new Intent("MANGA_DATA_CHANGE"));
    }

    /** Sets the queued manga's text, or takes it off the queue when text is null. */
    UpdateTaskItem queuedTask(long mangaId, String text) {
        UpdateTaskItem result = null;
        synchronized (UpdaterAsyncTask.UpdateTasks) {
            for (UpdateTaskItem task : UpdaterAsyncTask.UpdateTasks)
                if (task.mangaId == mangaId)
                    result = task;
            if (text == null)
                UpdaterAsyncTask.UpdateTasks.remove(result);
            else
                result.text = text;
        }
        app.sendBroadcast(new Intent("MANGA_DATA_CHANGE"));
        return result;
    }

    public class UpdateReportMaker {
        private static final String KEY_REPORT_TITLE = "{REPORT_TITLE}";
        private static final String KEY_REPORT_SUCCESS_TITLE = "{REPORT_SUCCESS}";
        private static final String KEY_REPORT_CANCEL_TITLE = "{REPORT_CANCEL}";
        private static final String KEY_REPORT_HAVE_NEW_VALUE = "{have_new}";

        public static final String TAG = "UpdateReportMaker";
        private String timeConst, hourConst, minConst, secConst;
        public ArrayList<UpdateTaskItem> Tasks;
        final String HTML_PATTERN =
                "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
                        "<div align=\"center\"><b><span style=\"font-size: large;\"><span style=\"color: #3d85c6;\">" +
                        KEY_REPORT_TITLE +
                        "</span></span></b></div><br/><br/>" +
                        "<span style=\"color: #3d85c6;\">" +
                        KEY_REPORT_SUCCESS_TITLE +
                        "</span><br/>" +
                        KEY_REPORT_HAVE_NEW_VALUE +
                        "<br/><br/><br/></html>";

        public UpdateReportMaker() {
            timeConst = "";
            hourConst = "";
            minConst = "";
            secConst = "";

            Tasks = new ArrayList<>();
        }

        public void addResult(UpdateTaskItem task, int resultUpdating) {
            task.resultId = resultUpdating;
            Tasks.add(task);
        }

        public StringBuilder toStringBuilder() {
            StringBuilder str = new StringBuilder();

            for (UpdateTaskItem task : Tasks) {
                if (task.resultId > 0) {
                    str.append(task.title).append(" - ").append(newChaptersText(task.resultId)).append('\n');
                }
            }

            return str;
        }

        public void save(Context context) {
            timeConst = app.getString(R.string.const_Time);
            hourConst = app.getString(R.string.const_hour);
            minConst = app.getString(R.string.const_min);
            secConst = app.getString(R.string.const_sec);

            StringBuilder sDownload = new StringBuilder();
            for (UpdateTaskItem task : Tasks) {

                String sMsg = String.format("\t<a href=\"%s\" >%s</a>", UriHelper.makeShowMangaUri(task.mangaId, task.title).toString(), task.title);
                sMsg += String.format("\t\t%s: %s\n", timeConst, GlobalStringUtils.getTimeLength(task.startDt, task.endDt, hourConst, minConst, secConst));
                if (task.resultId > 0) {
                    sDownload.append(sMsg).append(' ').append(newChaptersText(task.resultId)).append('\n');
                }
            }

            String sSave = HTML_PATTERN.replace(KEY_REPORT_TITLE, context.getString(R.string.download_log_title))
                    .replace(KEY_REPORT_SUCCESS_TITLE, context.getString(R.string.update_log_have_new))
                    .replace(KEY_REPORT_CANCEL_TITLE, context.getString(R.string.update_log_not_new))
                    .replace(KEY_REPORT_HAVE_NEW_VALUE, sDownload.toString().replace("\t", "&nbsp; ").replace("\n", "<br/>"));

            FileWriter writer = null;
            try {
                writer = new FileWriter(REPORT_FILE);
                writer.write(sSave);
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                GlobalFilesUtils.closeQuietly(writer);
            }
        }

    }

    public static String newChaptersText(int value) {
        if (value == 1)
            return "new chapter";
        else if (value == 2)
            return "two new chapters";
        else
            return value + " new chapters";
    }

    public static boolean isMangaUpdating(long mangaId) {
        return updatingMangaId == mangaId;
    }
}
