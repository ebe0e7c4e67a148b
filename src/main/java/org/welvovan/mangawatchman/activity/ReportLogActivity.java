/*
 * Displays an HTML report file in a WebView, using the download report path by default and
 * switching to a caller-supplied file, with an updating title, when the launching intent carries
 * one; the Home action returns to the main screen.
 */
package org.welvovan.mangawatchman.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;

import java.io.File;

import org.welvovan.common.wrap.WrapActionBars;
import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.full.R;

/**
 * Views the html report file
 */
public class ReportLogActivity extends BaseAppActivity {

    /**
     * Intent extra key holding the report's file path; its presence alone also selects the
     * updating title.
     */
    public static final String KEY_FILENAME = "fn";
    public static final String TAG = "DownloadLogActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_log);

        String   sTitle = getString(R.string.report_downloading);
        WebView  logView = (WebView) findViewById(R.id.download_log_view);
        String   sfn    = DownloadService.REPORT_FILE;

        Intent intent = getIntent();
        if (intent!= null && intent.hasExtra(KEY_FILENAME)) {
            sfn = intent.getStringExtra(KEY_FILENAME);
            sTitle = getString(R.string.report_updating);
        }

        WrapActionBars mab = new WrapActionBars(this, true);
        mab.setTitle(sTitle);

        Log.i(TAG, "Report log file: "+sfn);
        File fileLog = new File(sfn);
        // A missing file leaves the WebView blank, with no error shown.
        if(fileLog.exists()){
            logView.loadUrl("file://"+sfn);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRes = false;
        if (item.getItemId() == android.R.id.home){
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP reuses an existing MainActivity in the task and finishes the activities
            // above it, including this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            bRes = true;
        }
        // Any other item is reported as not handled.
        return bRes;
    }
}
