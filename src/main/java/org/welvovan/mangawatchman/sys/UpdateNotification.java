package org.welvovan.mangawatchman.sys;

import org.welvovan.mangawatchman.full.ApplicationEx;

/**
 * The running library update; its text is the manga being checked.
 */
public class UpdateNotification extends BaseNotification {
	public static final int ID = 512;
	public String text = "";

	public UpdateNotification(ApplicationEx app) {
		super(app, ID);
		update();
	}

	public void update() {
		notification = builder(text).setProgress(0, 0, true).build();
	}
}
