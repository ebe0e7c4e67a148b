/*
 * Copies the manga's and chapter's ids, link and titles into fields when the task is made, so the
 * task holds them on its own; the second constructor duplicates another task, its progress, size
 * and times included.
 */
package org.welvovan.mangawatchman.items;

/**
 * A chapter queued for download, with what the download service shows and reports of it.
 */
public class ServiceTask {
	public long chapterId;
	public long mangaId;
	public long parserId;
	public String mangaLink;
	public String mangaTitle;
	public String chapterTitle;
	public int progress = 0;
	public int maxProgress = 0;
	public long size = 0;
	public long startDt = 0;
	public long endDt = 0;

	public ServiceTask(MangaItem manga, ChapterItem chapter) {
		chapterId = chapter.id;
		mangaId = manga.id;
		parserId = manga.parserId;
		mangaLink = manga.getMangaLink();
		mangaTitle = manga.Title;
		chapterTitle = chapter.title;
	}

	/**
	 * Copies all eleven fields; a field added to the class needs a line here too.
	 */
	public ServiceTask(ServiceTask task) {
		chapterId = task.chapterId;
		mangaId = task.mangaId;
		parserId = task.parserId;
		mangaLink = task.mangaLink;
		mangaTitle = task.mangaTitle;
		chapterTitle = task.chapterTitle;
		progress = task.progress;
		maxProgress = task.maxProgress;
		size = task.size;
		startDt = task.startDt;
		endDt = task.endDt;
	}
}
