package org.welvovan.mangawatchman.parser;

import java.util.Comparator;

import org.welvovan.common.AlphanumComparator;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.items.WrapFile;

/**
 * A source over a folder tree: a manga is a folder, a chapter its sub-folder of images (or an
 * archive of them), a page an image file. Its manga are not synced.
 */
public abstract class BrowserParser extends ParserClass implements ContentBrowser {

	/** The lowercase extensions of the files read as pages. */
	public static final String[] IMAGES_FILES = { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp" };

	/** Pages in the natural order of their file names. */
	public static final Comparator<PageItem> pageComparator = new Comparator<PageItem>() {
		@Override
		public int compare(PageItem p1, PageItem p2) {
			return AlphanumComparator.compareStrings(p1.PageName, p2.PageName);
		}
	};

	public BrowserParser(String title, String catalog, String directory, String host, String coverHost, long parserId, int imageId) {
		super(title, catalog, directory, host, coverHost, parserId, imageId);
		canSync = false;
		allowYQLProxy = false;
	}

	public static boolean isImage(String fileName) {
		String name = fileName.toLowerCase();
		for (String ext : IMAGES_FILES)
			if (name.endsWith(ext))
				return true;
		return false;
	}

	protected abstract WrapFile getWrapFile(String fileLink);
}
