/*
 * Builds the settings screen from R.xml.preference and connects its entries to dialogs, cloud sync
 * actions, static preference fields read elsewhere in the app, and a preference backup and
 * restore. onCreate finds each preference by key, attaches listeners, and caches the shared editor
 * as its last step; the dialogs and password handlers later write through that editor. Several
 * listeners return false and set the checkbox themselves once a dialog answers, so the value
 * changes only after a confirmed password. Reader-kind changes and onResume both call updatePrefs
 * to enable or disable the reader options. Sign-in launches AccountActivity, and the result
 * handler sets the box to the actual sign-in state.
 */
package org.welvovan.mangawatchman.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.ShareUtils;
import org.welvovan.mangawatchman.activity.AccountActivity;
import org.welvovan.mangawatchman.activity.MainActivity;
import org.welvovan.mangawatchman.activity.WatchActivity;
import org.welvovan.mangawatchman.adapters.MangaShelveAdapter;
import org.welvovan.mangawatchman.backup.BackUpCommandsWriter;
import org.welvovan.mangawatchman.cloud.MangaWatcherSync;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Android re-creates fragments through a public no-argument constructor, so this must stay
     * public and empty.
     */
    public SettingsFragment() {}

    public static final String TAG = "SettingsFragment";

    /**
     * Set at the end of onCreate; every write below goes through it, and none of them can run
     * before onCreate finishes because they all start from user actions.
     */
    private SharedPreferences.Editor prefEditor;
    private ApplicationEx app;
    private Activity activity;
    private CheckBoxPreference prefSyncSignIn;
    private CheckBoxPreference prefToggleTapping;
    /**
     * Kept as fields so updatePrefs can enable or disable them whenever the reader kind changes or
     * the screen resumes.
     */
    Preference readDirPref, toggleTapPref, useNavsPref, zoomCtrlsPref, scaleModePref;
    /**
     * Request code for the AccountActivity launch; onActivityResult reacts only to this value.
     */
    private static final int AUTH_DIALOG_CODE = 4864;
    /**
     * File name used both by BackUpCommandsWriter when saving and by restorePreferences, which
     * looks for it in ApplicationEx.BackupDir.
     */
    static final String PREFERENCES_BACKUP = "preferences.txt";

    /**
     * Index i here must match item i of R.array.using_languages, because showUsingLangsDialog uses
     * the same index for the checked flags, the displayed items and the rebuilt code list.
     */
    public static final String[] USING_LANGUAGES = new String[]{
            "EN", "RU", "FR", "GER", "SPA", "IT", "POR", "ARA", "TUR", "IN", "VIE", "HUN"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        app = (ApplicationEx)activity.getApplication();

        addPreferencesFromResource(R.xml.preference);

        PreferenceScreen prefscreen = getPreferenceScreen();

        // Contact and feedback entries are optional in the XML, so they are null-checked; each one
        // gets an email intent built from a string resource address, and the feedback mail also
        // carries a subject and the app version in its body.
        PreferenceScreen prefContact = (PreferenceScreen) prefscreen.findPreference("prefContact");
        if (prefContact != null)
            prefContact.setIntent(ShareUtils.GetIntentForEmail(new String[]{getString(R.string.email_contact)}, "", ""));

        PreferenceScreen prefFeedBack = (PreferenceScreen) prefscreen.findPreference("prefFeedBack");
        if (prefFeedBack != null)
            prefFeedBack.setIntent(ShareUtils.GetIntentForEmail(new String[]{getString(R.string.email_feed_back)}, "Feed back", "Version="+ApplicationEx.VersionApp));

        Preference prefVer = prefscreen.findPreference("prefVersion");
        // Java assertions run only when enabled; otherwise a missing key is not caught here and
        // throws at the next call on the null reference.
        assert prefVer != null;
        prefVer.setSummary("MangaWatcher " + ApplicationEx.VersionApp);

        Preference prefLangs = prefscreen.findPreference("prefUsingLanguages");
        assert prefLangs != null;
        prefLangs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showUsingLangsDialog();
                return true;
            }
        });

        useNavsPref = prefscreen.findPreference("prefUsingNavigations");
        assert useNavsPref != null;
        useNavsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showNavsDialog();
                return true;
            }
        });

        // This key is looked up again below as toggleTapPref; both references point to the same
        // preference, and showNavsDialog enables this one only while tapping is on.
        prefToggleTapping = (CheckBoxPreference) prefscreen.findPreference("prefToggleTapMode");

        prefSyncSignIn = (CheckBoxPreference) prefscreen.findPreference("prefSyncSignIn");

        final CheckBoxPreference prefAllowMangasSync = (CheckBoxPreference) prefscreen.findPreference("prefAllowMangasSync");
        assert prefAllowMangasSync != null;
        final CheckBoxPreference prefAllowReadedSync = (CheckBoxPreference) prefscreen.findPreference("prefAllowReadedSync");
        assert prefAllowReadedSync != null;

        // The box shows the real sign-in state instead of the stored value, since the sync object
        // owns authentication.
        prefSyncSignIn.setChecked(app.mw7sync.isAuth());
        prefSyncSignIn.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the box toggle at once. When signed in, the box is disabled
                // during sign-out, and once sign-out ends the items are reloaded and both sync
                // options are unchecked. When signed out, the box is disabled and AccountActivity
                // starts; onActivityResult then corrects the check state and onResume enables the
                // box again.
                if (app.mw7sync.isAuth()) {
                    app.mw7sync.makeSignOut(new MangaWatcherSync.OnSyncProcessListener() {
                        @Override
                        public void onStartSync() {
                            prefSyncSignIn.setEnabled(false);
                        }

                        @Override
                        public void onProgressSync(Object data) {
                        }

                        @Override
                        public void onEndSync(boolean error, long resultStatus) {
                            prefSyncSignIn.setEnabled(true);
                            app.globalData.loadItems();
                            prefAllowMangasSync.setChecked(false);
                            prefAllowReadedSync.setChecked(false);
                        }
                    });
                } else {
                    prefSyncSignIn.setEnabled(false);
                    startActivityForResult(
                            new Intent(app.getApplicationContext(), AccountActivity.class),
                            AUTH_DIALOG_CODE);
                }
                return true;
            }
        });

        prefAllowMangasSync.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only turning the option on asks for confirmation; on Yes a library sync task
                // runs with true and the current MangaWatcherSync.PrefAllowReadedSync value.
                // Turning it off just saves the new value.
                if (newValue instanceof Boolean && ((Boolean)newValue)) {
                    AppUtils.showYesNoDialog(activity,
                            getString(R.string.dlg_title_sync_library),
                            getString(R.string.dlg_text_sync_library),
                            null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new MainActivity.SyncLibraryTask(activity).execute(true, MangaWatcherSync.PrefAllowReadedSync);
                                }
                            }, null);
                }
                return true;
            }
        });

        prefAllowReadedSync.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning this option on starts a library sync task with the arguments false and
                // true, with no dialog; turning it off only saves the new value.
                if (newValue instanceof Boolean && ((Boolean)newValue)) {
                    new MainActivity.SyncLibraryTask(activity).execute(false, true);
                }
                return true;
            }
        });

        final CheckBoxPreference prefAdultContentPassword = (CheckBoxPreference) prefscreen.findPreference("prefAdultContentSecret");
        assert prefAdultContentPassword != null;
        prefAdultContentPassword.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Both branches return false, so the framework leaves the box unchanged and only
                // the dialog callbacks call setChecked.
                boolean retVal = true;
                if ((Boolean)newValue) {
                    AppUtils.showSetPassword(activity,
                            getString(R.string.pref_adult_content_secret),
                            getString(R.string.enter_new_password),
                            new AppUtils.OnTextInputListener() {
                                @Override
                                public void onSetText(String value) {
                                    // A blank or all-whitespace entry, such as "  ", leaves
                                    // protection off; any other text becomes the password and
                                    // checks the box.
                                    if (value.trim().length()>0) {
                                        setAdultPassword(value);
                                        prefAdultContentPassword.setChecked(true);
                                    } else {
                                        prefAdultContentPassword.setChecked(false);
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    prefAdultContentPassword.setChecked(false);
                                }
                            });
                    retVal = false;
                } else {
                    AppUtils.showSetPassword(activity,
                            getString(R.string.pref_adult_content_secret),
                            getString(R.string.enter_current_password),
                            new AppUtils.OnTextInputListener() {
                                @Override
                                public void onSetText(String value) {
                                    String adultPass = getAdultPassword();
                                    // Protection is removed only when the entry matches the stored
                                    // password exactly; the password is cleared to an empty string
                                    // and the box unchecked. A wrong entry or a cancel keeps it
                                    // checked.
                                    if (value.equals(adultPass)) {
                                        setAdultPassword("");
                                        prefAdultContentPassword.setChecked(false);
                                    } else
                                        prefAdultContentPassword.setChecked(true);
                                }

                                @Override
                                public void onCancel() {
                                    prefAdultContentPassword.setChecked(true);
                                }
                            });
                    retVal = false;
                }
                return retVal;
            }
        });

        final CheckBoxPreference prefShowAdultContent = (CheckBoxPreference) prefscreen.findPreference("prefShowAdultContent");
        assert prefShowAdultContent != null;
        prefShowAdultContent.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean retVal = true;
                // A password is asked for only when showing is turned on while protection is
                // checked; turning it off, or turning it on without protection, applies the value
                // directly in the else branch.
                if ((Boolean)newValue && prefAdultContentPassword.isChecked()) {
                    AppUtils.showSetPassword(activity,
                            getString(R.string.pref_show_adult_content),
                            getString(R.string.enter_current_password),
                            new AppUtils.OnTextInputListener() {
                                @Override
                                public void onSetText(String value) {
                                    String adultPass = getAdultPassword();
                                    // A wrong password leaves the box unchecked and skips
                                    // setShowAdultContent, so the static flag and manga data stay
                                    // as they were.
                                    boolean res = value.equals(adultPass);
                                    prefShowAdultContent.setChecked(res);
                                    if (res) {
                                        setShowAdultContent(true);
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    prefShowAdultContent.setChecked(false);
                                }
                            });
                    retVal = false;
                } else {
                    setShowAdultContent((Boolean) newValue);
                }
                return retVal;
            }
        });

        final CheckBoxPreference prefLibraryClassic = (CheckBoxPreference) prefscreen.findPreference("prefLibraryClassic");
        assert prefLibraryClassic != null;
        prefLibraryClassic.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Updates the static layout flag the shelf adapter reads, then broadcasts an
                // app-specific action so registered receivers can redraw the library.
                MangaShelveAdapter.PrefLibraryClassic = (Boolean)newValue;
                app.sendBroadcast(new Intent("org.welvovan.mangawatchman.LIB_CHANGE"));
                return true;
            }
        });

        toggleTapPref = prefscreen.findPreference("prefToggleTapMode");
        zoomCtrlsPref = prefscreen.findPreference("prefZoomCtrls");
        scaleModePref = prefscreen.findPreference("prefScaleMode");
        readDirPref = prefscreen.findPreference("prefReadingDirection");
        Preference readerType = prefscreen.findPreference("prefReaderKind");
        assert readerType != null;
        readerType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The change listener runs before the new value is saved, so updatePrefs is posted
                // to run 100 ms later instead of being called inside the listener.
                ApplicationEx.handler.postDelayed(updatePrefsPost, 100);
                return true;
            }
        });
        // Sets the enabled states once for the reader kind current at creation.
        updatePrefs();

        // These two keys are not null-checked, so a layout without them throws here.
        prefscreen.findPreference("prefBackUp").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                backUpPreferences();
                return true;
            }
        });
        prefscreen.findPreference("prefRestore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                restorePreferences();
                return true;
            }
        });

        // Taken last; nothing earlier in onCreate writes preferences.
        prefEditor = prefscreen.getEditor();
    }

    /** Writes every preference into the backup file in ApplicationEx.BackupDir. */
    void backUpPreferences() {
        // The inner finally closes the writer even if saving throws; an IOException from the
        // constructor, the save or the close all lead to the failure toast, and a close failure
        // shows it even after a complete save.
        try {
            BackUpCommandsWriter writer = new BackUpCommandsWriter(PREFERENCES_BACKUP);
            try {
                app.SavePreferenceInBackUp(writer);
            } finally {
                writer.close();
            }
            Toast.makeText(activity, "Settings backed up to " + writer.file, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(activity, "Backup failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** Restores the backup's preferences; the screens are made again, as at a start, to show them. */
    void restorePreferences() {
        // A missing file shows a toast and returns before the store is touched.
        File file = new File(ApplicationEx.BackupDir, PREFERENCES_BACKUP);
        if (!file.exists()) {
            Toast.makeText(activity, "No settings backup", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            app.prefStore.restoreBackUp(file);
            // Recreating the activity rebuilds this fragment, so every preference widget reloads
            // and shows the restored values.
            activity.recreate();
        } catch (IOException e) {
            Toast.makeText(activity, "Restore failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Updates the static flag, marks manga data for reload, and tells registered observers of
     * parser data that it changed.
     */
    private void setShowAdultContent(Boolean newValue) {
        PrefsStoreHelper.PrefShowAdultContent = newValue;
        app.globalData.setMangaReload();
        app.globalData.parserDataSetObservable.notifyChanged();
    }

    Runnable updatePrefsPost = new Runnable() {
        @Override
        public void run() {
            updatePrefs();
        }
    };

    void updatePrefs() {
        // For example, "simple" and "pagination" enable the four single-page options, while
        // "pagination_vert" disables them and the reading-direction entry; any other kind disables
        // the four but keeps reading direction enabled.
        boolean singlePage = WatchActivity.PrefReaderKind.equals("simple") || WatchActivity.PrefReaderKind.equals("pagination");
        useNavsPref.setEnabled(singlePage);
        toggleTapPref.setEnabled(singlePage);
        zoomCtrlsPref.setEnabled(singlePage);
        scaleModePref.setEnabled(singlePage);
        readDirPref.setEnabled(!WatchActivity.PrefReaderKind.equals("pagination_vert"));
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the sign-in box disabled before AccountActivity was launched;
        // onActivityResult runs before onResume, so the box is already checked correctly by then.
        prefSyncSignIn.setEnabled(true);
        updatePrefs();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case AUTH_DIALOG_CODE:
                // The result code is ignored; the box just follows whether the sync object now
                // reports being signed in.
                prefSyncSignIn.setChecked(app.mw7sync.isAuth());
                break;
        }
    }

    public String getAdultPassword() {
        // A missing key reads as an empty string.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("prefAdultPassword", "");
    }

    public void setAdultPassword(String value) {
        prefEditor.putString("prefAdultPassword", value);
        // commit writes synchronously, so the new password is stored before the dialog callback
        // continues.
        prefEditor.commit();
    }

    public void showUsingLangsDialog() {
        boolean[] LANGS = new boolean[USING_LANGUAGES.length];
        String s = "";
        for(int i = 0; i<LANGS.length; i++) {
            // An empty language setting counts as all languages, so every item starts checked.
            // Otherwise the check is a substring test on the stored string: "RU,IT" checks RU at
            // index 1 and IT at index 5.
            LANGS[i] = GlobalStringUtils.isEmpty(PrefsStoreHelper.PrefUsingLanguages) || PrefsStoreHelper.PrefUsingLanguages.contains(USING_LANGUAGES[i]);
            if (LANGS[i]) {
                s += USING_LANGUAGES[i] + ",";
            }
        }
        // The final copy lets the click listener below update the same array the dialog shows.
        final boolean[] langs = LANGS;

        Log.i(TAG, "USING_LANG="+s);
        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setMultiChoiceItems(R.array.using_languages, langs, new DialogInterface.OnMultiChoiceClickListener(){
                    public void onClick(DialogInterface dialog, int whichButton, boolean isChecked){
                        langs[whichButton] = isChecked;
                        Log.i(TAG, "USING_LANG="+whichButton);

                        // The setting is rebuilt from every flag on each click and saved at once,
                        // so the Close button needs no action. With EN and FR checked the loop
                        // builds "EN,FR"; a comma is added only once the string is non-empty.
                        // Unchecking everything stores an empty string, which the next opening
                        // reads as all languages.
                        PrefsStoreHelper.PrefUsingLanguages = "";
                        int langi = 0;
                        for (boolean l:langs) {
                            if (l) {
                                if (GlobalStringUtils.isNotEmpty(PrefsStoreHelper.PrefUsingLanguages)) {
                                    PrefsStoreHelper.PrefUsingLanguages += ",";
                                }
                                PrefsStoreHelper.PrefUsingLanguages += USING_LANGUAGES[langi];
                            }
                            langi++;
                        }
                        prefEditor.putString("prefUsingLanguages", PrefsStoreHelper.PrefUsingLanguages);
                        prefEditor.commit();
                        app.globalData.parserDataSetObservable.notifyChanged();
                    }
                })
                .setPositiveButton(R.string.close_caption, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create();
        dlg.show();
    }

    public void showNavsDialog() {
        // The flag order must match both the items of R.array.using_navigations_simple and the
        // order unpacked in the click listener, because the dialog and the index i pair them by
        // position.
        final boolean[] navigs = new boolean[]{
                WatchActivity.PrefUseTapping,
                WatchActivity.PrefUseFlipping,
                WatchActivity.PrefUseVolumeButtons,
                WatchActivity.PrefUseTrackPad,
                WatchActivity.PrefUseArrowsButtons
        };

        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setMultiChoiceItems(R.array.using_navigations_simple, navigs, new DialogInterface.OnMultiChoiceClickListener(){
                    public void onClick(DialogInterface dialog, int whichButton, boolean isChecked){
                        navigs[whichButton] = isChecked;
                        Log.i(TAG, "USING_NAVG="+whichButton);
                        int i = 0;
                        // Copies every flag back into the static fields on each click, so the
                        // reader sees the change without reopening the dialog.
                        WatchActivity.PrefUseTapping = navigs[i++];
                        WatchActivity.PrefUseFlipping = navigs[i++];
                        WatchActivity.PrefUseVolumeButtons = navigs[i++];
                        WatchActivity.PrefUseTrackPad = navigs[i++];
                        WatchActivity.PrefUseArrowsButtons = navigs[i];

                        prefToggleTapping.setEnabled(WatchActivity.PrefUseTapping);
                        // The tapping flag is saved under the key prefInvisibleArrows; readers of
                        // that key get the tapping choice.
                        prefEditor.putBoolean("prefInvisibleArrows", WatchActivity.PrefUseTapping);
                        prefEditor.putBoolean("prefUseFlipping", WatchActivity.PrefUseFlipping);
                        prefEditor.putBoolean("prefUseVolumeButtons", WatchActivity.PrefUseVolumeButtons);
                        prefEditor.putBoolean("prefUseTrackPad", WatchActivity.PrefUseTrackPad);
                        prefEditor.putBoolean("prefUseArrowsButtons", WatchActivity.PrefUseArrowsButtons);
                        prefEditor.commit();
                    }
                })
                .setPositiveButton(R.string.close_caption, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create();
        dlg.show();
    }
}
