package org.welvovan.mangawatchman.helpers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.ShareUtils;
import org.welvovan.mangawatchman.activity.CategoryEditActivity;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.cloud.MangaWatcherSync;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.ServiceTask;
import org.welvovan.mangawatchman.items.helper.MangaItemHelper;
import org.welvovan.mangawatchman.parser.DropboxParser2;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserSDCard;
import org.welvovan.mangawatchman.parser.YandexDiskParser2;

import yuku.iconcontextmenu.IconContextMenu;

public abstract class MangaContextMenu extends IconContextMenu {

    final ActionBarActivity activity;
    final ApplicationEx app;

    MenuItem share;
    MenuItem continueRead;
    MenuItem delete;
    MenuItem changeCategories;
    MenuItem syncManga;
    MenuItem downloadNew;

    final Menu menu;

    ActionMode groupMode;
    ArrayList<MangaItem> selectedMangas = new ArrayList<>();

    IconContextMenu.IconContextItemSelectedListener onItemSelectedListener = new IconContextMenu.IconContextItemSelectedListener() {
        @Override
        public void onIconContextItemSelected(MenuItem item, Object info) {
            MangaItem manga = (MangaItem) getInfo();
            switch (item.getItemId()) {
                case R.id.mi_share:
                    String url = manga.Title + " " + manga.getMangaLink();
                    ShareUtils.ShareMessage(activity, activity.getString(R.string.title_share),
                            "", url, PrefsStoreHelper.PrefSocialTag);
                    break;

                case R.id.mi_continue_read:
                    WatchActivity.readThisManga(activity, manga);
                    break;

                case R.id.mi_delete:
                    ArrayList<MangaItem> items = new ArrayList<>();
                    items.add(manga);
                    deleteManga(items);
                    break;

                case R.id.mi_change_categories:
                    Intent intent = new Intent().setClass(app, CategoryEditActivity.class)
                            .putExtra("action", 1)
                            .putExtra("manga_id", manga.id);
                    activity.startActivity(intent);
                    break;

                case R.id.mi_sync_manga:
                    app.mw7sync.makeSyncThisManga(manga, new MangaWatcherSync.OnSyncProcessListener() {
                        @Override
                        public void onStartSync() {
                        }

                        @Override
                        public void onProgressSync(Object o) {
                            if (o instanceof MangaItem) {
                                MangaItem mItem = (MangaItem) o;
                                manga.dateLong = mItem.dateLong;
                            }
                        }

                        @Override
                        public void onEndSync(boolean result, long mangaDateUpdate) {
                            manga.dateLong = mangaDateUpdate;
                            app.globalData.setManga(manga, '\u0001');
                        }
                    });
                    break;

                case R.id.mi_download_new:
                    if (manga.newChapterCount > 0) {
                        new AsyncTaskEx<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                Cursor c = app.DBAdapter.getNewChaptersCursor(manga.id);
                                try {
                                    if (c != null && c.moveToFirst()) {
                                        do {
                                            ChapterItem chapter = new ChapterItem(manga.hash);
                                            chapter.loadDb(c, false);
                                            chapter.checkDownload(manga.parserId);
                                            if (!chapter.isDownloaded) {
                                                ServiceTask download = new ServiceTask(manga, chapter);
                                                DownloadService.startDownloading(app, download);
                                            }
                                        } while (c.moveToNext());
                                    }
                                } finally {
                                    DBAdapter.closeCursor(c);
                                }
                                return null;
                            }
                        }.execute();
                    }
                    break;
                case R.id.mi_group_select:
                    selectManga(manga);
                    break;
            }
        }
    };

    public MangaContextMenu(ActionBarActivity activity) {
        super(activity, R.menu.manga_context);
        this.activity = activity;
        this.app = (ApplicationEx) activity.getApplication();
        this.menu = getMenu();

        this.continueRead = menu.findItem(R.id.mi_continue_read);
        this.delete = menu.findItem(R.id.mi_delete);
        this.changeCategories = menu.findItem(R.id.mi_change_categories);
        this.share = menu.findItem(R.id.mi_share);
        this.syncManga = menu.findItem(R.id.mi_sync_manga);
        this.downloadNew = menu.findItem(R.id.mi_download_new);

        setOnIconContextItemSelectedListener(onItemSelectedListener);
    }

    @Override
    public void show() {
        menu.removeItem(this.syncManga.getItemId());
        menu.removeItem(this.downloadNew.getItemId());

        MangaItem manga = (MangaItem) getInfo();

        if (this.app.mw7sync.isAuth()) {
            if (manga.dateLong <= 0) {
                menu.add(0, syncManga.getItemId(), syncManga.getOrder(), syncManga.getTitle());
            }
        }
        if (manga.newChapterCount > 0) {
            menu.add(0, downloadNew.getItemId(), downloadNew.getOrder(), downloadNew.getTitle());
        }
        super.show();
    }

    public void finishSelection() {
        if (groupMode != null) {
            groupMode.finish();
        }
    }

    public void selectManga(MangaItem manga) {
        manga.selected = !manga.selected;

        if (groupMode == null) {

            groupMode = activity.startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    menu.add(0, R.id.mi_delete, 0, R.string.menu_del_manga)
                            .setIcon(R.drawable.ic_delete);
                    menu.add(0, R.id.mi_edit_categories, 0, R.string.menu_edit_categories)
                            .setIcon(R.drawable.ic_edit_categories);
                    menu.add(0, R.id.mi_edit, 0, "Move mangas to folder");
                    return true;
                }
                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    return false;
                }
                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    switch (menuItem.getItemId()) {

                        case R.id.mi_edit:
                            LinearLayout layout = new LinearLayout(activity);
                            layout.setOrientation(LinearLayout.VERTICAL);

                            final Spinner spinnerFolders = new Spinner(activity);
                            final ArrayAdapter<CharSequence> foldersAdapter = new ArrayAdapter<>(app, R.layout.dir_item, R.id.dir_item_text);
                            spinnerFolders.setAdapter(foldersAdapter);
                            refreshMangaDir(foldersAdapter);
                            layout.addView(spinnerFolders);

                            final CheckBox checkBoxOverride = new CheckBox(activity);
                            checkBoxOverride.setText("Allow override if exists");
                            layout.addView(checkBoxOverride);

                            final ArrayList<MangaItem> mangas = new ArrayList<>();
                            for (MangaItem manga : selectedMangas) {
                                MangaItem clone = new MangaItem();
                                clone.assign(manga);
                                mangas.add(clone);
                            }

                            AppUtils.showYesNoDialog(activity, "Move mangas to",
                                    "Please choose folder to move manga series.", layout, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            int index = spinnerFolders.getSelectedItemPosition();
                                            if (index > 0) {
                                                boolean allowOverride = checkBoxOverride.isChecked();
                                                CharSequence folder = foldersAdapter.getItem(index);
                                                moveMangasTo(mangas, allowOverride, folder.toString());
                                            }
                                        }
                                    }, null);
                            break;

                        case R.id.mi_edit_categories:
                            long[] ids = new long[selectedMangas.size()];
                            for (int i = 0; i < selectedMangas.size(); i++) {
                                ids[i] = selectedMangas.get(i).id;
                            }
                            Intent intent = new Intent().setClass(app, CategoryEditActivity.class)
                                    .putExtra("action", 1)
                                    .putExtra("mangas_id", ids);
                            activity.startActivity(intent);
                            break;

                        case R.id.mi_delete:
                            ArrayList<MangaItem> mangaItems = new ArrayList<>();
                            mangaItems.addAll(selectedMangas);
                            deleteManga(mangaItems);
                            break;
                        default:
                            break;
                    }
                    groupMode.finish();
                    return true;
                }
                @Override
                public void onDestroyActionMode(ActionMode actionMode) {
                    if (actionMode == groupMode) {
                        for (MangaItem mangaItem : selectedMangas) {
                            mangaItem.selected = false;
                        }
                        selectedMangas.clear();
                        groupMode = null;
                    }
                    notifyMangaSetInvalidate();
                }
            });
        }
        if (manga.selected) {
            selectedMangas.add(manga);
        }
        else {
            selectedMangas.remove(manga);
        }
        groupMode.setTitle("Selected: " + selectedMangas.size());
        if (selectedMangas.size() == 0) {
            groupMode.finish();
        }
        notifyMangaSetInvalidate();
    }

    private void moveMangasTo(final ArrayList<MangaItem> mangas, final boolean allowOverride, final String folder) {

        new AsyncTaskEx<Void, Void, Boolean>()
        {
            ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                dialog = new ProgressDialog(MangaContextMenu.this.activity);
                dialog.setMessage("Move manga series to folder \"" + folder + "\"");
                dialog.setCancelable(false);
                dialog.show();
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        dialog = null;
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dlg) {
                        dialog = null;
                    }
                });
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    for (MangaItem manga : mangas) {
                        if (manga.parserId != ParserSDCard.ID && manga.parserId != DropboxParser2.ID && manga.parserId != YandexDiskParser2.ID) {
                            ParserClass p = MangaContextMenu.this.app.Parsers.getParserByLocalId(manga.parserId);
                            if (p != null) {
                                String dstDir = GlobalLinksUtils.addPathSlash(folder) + p.getDirectoryName() + "/" + manga.Uniq + "/";
                                if (allowOverride || !(new File(dstDir)).exists()) {
                                    String srcDir = manga.Directory;
                                    System.out.println("ChangeMangaDir " + srcDir + " -> " + dstDir);
                                    MangaItemHelper.loadChaptersDB(manga, MangaContextMenu.this.app.DBAdapter, false);
                                    for (BaseChapterItem chItem : manga.Chapters) {
                                        chItem.setStoreDir(chItem.storeDir.replace(srcDir, dstDir));
                                    }
                                    manga.setDirectory(dstDir);

                                    GlobalFilesUtils.move(srcDir, dstDir, null);
                                    MangaContextMenu.this.app.DBAdapter.insertManga(manga);
                                }
                            }
                        }
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (dialog != null) {
                    dialog.dismiss();
                }
                MangaContextMenu.this.app.globalData.loadItems();
                Toast.makeText(MangaContextMenu.this.app, result != null && result ? R.string.msg_move_folder_complete : R.string.msg_move_folder_fail, Toast.LENGTH_LONG).show();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (dialog != null) {
                    dialog.dismiss();
                }
                Toast.makeText(MangaContextMenu.this.app, R.string.msg_move_folder_fail, Toast.LENGTH_LONG).show();
            }

        }.execute();

    }

    void refreshMangaDir(ArrayAdapter<CharSequence> adapter) {

        adapter.clear();

        adapter.add(app.getString(R.string.not_to_move));

        adapter.add(ApplicationEx.AppDir);
        for (int i = 0; i < ApplicationEx.AdditionalDirs.size(); i++) {
            String dir = ApplicationEx.AdditionalDirs.get(i);
            dir = GlobalLinksUtils.addPathSlash(dir);
            adapter.add(dir);
        }

        adapter.notifyDataSetChanged();
    }

    public boolean getIsGroupSelectMode() {
        return groupMode != null;
    }

    private void deleteManga(final ArrayList<MangaItem> mangas) {

        final CheckBox box = (this.app.mw7sync.isAuth()) ? new CheckBox(activity) : null;
        if (box != null) {
            box.setText(R.string.msg_delete_from_cloud);
            if (MangaWatcherSync.PrefAllowMangasSync) {
                box.setChecked(true);
                box.setEnabled(false);
            }
        }
        AppUtils.showYesNoDialog(activity, activity.getString(R.string.app_name),
                activity.getString(R.string.msg_delete_manga), box, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (box != null && box.isChecked()) {
                            for (MangaItem m : mangas) {
                                app.mw7sync.makeRemoveMangaQuick(m.getMangaLink(), null);
                            }
                        }
                        if (deleterAsyncTask == null
                                || deleterAsyncTask.getStatus() != AsyncTaskEx.Status.RUNNING) {

                            for (MangaItem m : mangas) {
                                DownloadService.cancelTasks(app, m.id);
                            }

                            deleterAsyncTask = new MangaDeleter();
                            deleterAsyncTask.execute(mangas.toArray(new MangaItem[mangas.size()]));
                        }
                    }
                }, null);

    }

    class MangaDeleter extends AsyncTaskEx<MangaItem, Void, ArrayList<MangaItem>> {

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected ArrayList<MangaItem> doInBackground(MangaItem... params) {
            if (params == null || params.length == 0) {
                return null;
            }
            publishProgress();
            ArrayList<MangaItem> result = new ArrayList<>();
            for (MangaItem mItem : params) {
                result.add(mItem);
                app.DBAdapter.removeManga(mItem.id);
                if (ApplicationEx.PrefDeleteAddFromSD || mItem.parserId != ParserSDCard.ID) {
                    mItem.Remove();
                }
            }
            System.gc();

            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<MangaItem> result) {
            super.onPostExecute(result);
            if (result != null) {
                for (MangaItem manga : result) {
                    app.globalData.removeManga(manga);
                }
            }
            DownloadService.announceDownloadFinish(activity, 0, 0);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            DownloadService.announceDownloadFinish(activity, 0, 0);
        }
    }

    public abstract void notifyMangaSetInvalidate();

    private MangaDeleter deleterAsyncTask;

}
