package org.welvovan.mangawatchman.parser.test;

/**
 * What a parser's site is known to hold for one manga (ParserClass.getTestTemplate): title,
 * author, link and cover, whether genres and a summary are present, rating and status codes,
 * reading direction and the least number of chapters.
 */
public class MangaTestTemplate {
	public String title;
	public String author;
	public String mangaLink;
	public String cover;
	public boolean genres;
	public boolean summary;
	public boolean readRightToLeft;
	public int rating;
	public int status;
	public int minChapters;
}
