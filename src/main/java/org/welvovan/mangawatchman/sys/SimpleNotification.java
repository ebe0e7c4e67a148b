/*
 * Builds an auto-cancelling notification titled with the app name whose intent opens the report
 * log, adding the update service's report file for update notifications.
 */
package org.welvovan.mangawatchman.sys;

import android.content.Intent;

import org.welvovan.mangawatchman.activity.ReportLogActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.service.UpdateService;

public class SimpleNotification extends OldNotification {
	// Result identifiers
	public final static int DOWNLOAD_RESULT_ID = 272;
	public final static int UPDATE_RESULT_ID = 528;
	
	// Constructors
	public SimpleNotification(ApplicationEx app, String text, boolean download) {
		// The download flag picks the result id, which getIntent compares against to choose the
		// intent.
		super(app, download ? DOWNLOAD_RESULT_ID : UPDATE_RESULT_ID, app.getString(R.string.app_name), text);
		flagAutoCancel = true;
	}
	
	@Override
	protected int getIconId() {
		return R.drawable.ic_stat_mw;
	}

	@Override
	protected void setContent() {
		setLatestEventInfo(app, title, text, notification.contentIntent);
	}
	
	public void update() {
		// Reapplies the current title and text, keeping the existing content intent.
		setLatestEventInfo(app, title, text, notification.contentIntent);
	}

	@Override
	protected Intent getIntent(int id) {
		if (id == DOWNLOAD_RESULT_ID) {
			return new Intent(app, ReportLogActivity.class);
		} else {
			// Any id other than DOWNLOAD_RESULT_ID, including UPDATE_RESULT_ID, gets the report
			// file under the "fn" extra.
			return new Intent(app, ReportLogActivity.class).putExtra("fn", UpdateService.REPORT_FILE);
		}
	}
}
