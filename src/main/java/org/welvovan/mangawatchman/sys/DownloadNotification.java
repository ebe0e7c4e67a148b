/*
 * Shows the chapter download's progress bar under the fixed id 256.
 */
package org.welvovan.mangawatchman.sys;

import org.welvovan.mangawatchman.full.ApplicationEx;

/**
 * The progress of the chapter being downloaded.
 */
public class DownloadNotification extends BaseNotification {
	public static final int ID = 256;
	public String text;

	public DownloadNotification(ApplicationEx app, String text) {
		super(app, ID);
		this.text = text;
		// Building at once means notification is never null when it is posted.
		update(0, 0);
	}

	public void update(int progress, int max) {
		// A max of 0 shows an indeterminate bar, as at construction.
		notification = builder(text).setProgress(max, progress, max == 0).build();
	}
}
