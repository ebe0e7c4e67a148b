package org.welvovan.mangawatchman.items;

/**
 * One manga of an update run: its title, a state text, and the result: -1 failed, 0 nothing new,
 * n new chapters.
 */
public class UpdateTaskItem {
	public String title;
	public String text;
	public long mangaId;
	public int resultId = 0;
	public long startDt;
	public long endDt = 0;

	public UpdateTaskItem(String title, String text, long mangaId) {
		this.title = title;
		this.text = text;
		this.mangaId = mangaId;
		startDt = System.currentTimeMillis();
	}

	public void endUpdate() {
		endDt = System.currentTimeMillis();
	}
}
