package org.welvovan.mangawatchman.items;

import org.welvovan.mangawatchman.parser.ParserClass;

/**
 * One page of a chapter: the image link, the link of the page that shows it, and the name of its
 * file in the chapter's store folder. The file name follows the image link, so a page whose image
 * link is not known yet has no file name until setLink.
 */
public class PageItem {
	private String link = "";
	public String LinkPage = "";
	public String PageName = "";
	public String LinkDir = "";

	public PageItem() {
	}

	public PageItem(String image, String page) {
		setLink(image);
		LinkPage = page == null ? "" : page;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String value) {
		link = value == null ? "" : value;
		PageName = ParserClass.getPageName(link);
	}

	/** True while the image link is not known. */
	public boolean IsEmpty() {
		return link.length() == 0;
	}

	public PageItem getClone() {
		PageItem page = new PageItem();
		page.link = link;
		page.LinkPage = LinkPage;
		page.PageName = PageName;
		page.LinkDir = LinkDir;
		return page;
	}
}
