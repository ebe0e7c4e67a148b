package org.welvovan.mangawatchman.parser;

import org.welvovan.mangawatchman.items.WrapDir;
import org.welvovan.mangawatchman.items.WrapFile;

/**
 * A source whose manga are folders of files (the card, a file storage): it lists folders and
 * hands on files instead of fetching pages.
 */
public interface ContentBrowser {

	interface OnWrapFileListener {
		/** Whether a file of this name is listed. */
		boolean onFileAdd(String fileName);
	}

	WrapFile getStartDir();

	WrapDir getFromUri(WrapFile dir, OnWrapFileListener listener);

	/** Puts the file src at dst; gives its size, 0 when it fails. */
	long downloadFile(String src, String dst);

	boolean isAuth();
}
