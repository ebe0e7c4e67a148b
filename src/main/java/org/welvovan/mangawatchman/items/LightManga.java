/*
 * Lightweight manga entry from a parser listing; its link and cover are made absolute against a
 * host, and its numeric status and rating are parsed on first use and cached.
 */
package org.welvovan.mangawatchman.items;

import java.util.ArrayList;

import org.welvovan.mangawatchman.parser.ParserClass;

public class LightManga {
	public String title;
	public String link;
	public String cover;
	public String status;
	public String rating;
	public String author;
	public String summary;
	public ParserClass parser;
	public ArrayList<BaseMangaItem.MangaGenre> genres = new ArrayList<BaseMangaItem.MangaGenre>();
	public BaseMangaItem manga;
	Integer statusInt;
	Integer ratingInt;

	public LightManga(ParserClass parser) {
		this.parser = parser;
	}
	
	public String getUniq(){
		return ParserClass.getPageName(link)
				.replace(":", "")
				.replace("?", "");
	}
	public String getCoverLink(String host){
		return ParserClass.getAbsolutLink(cover, host);
	}
	public void setGenres(String val){
		BaseMangaItem.setGenresListFromStr(genres, val);
	}
	public String getLink(){
		return ParserClass.getAbsolutLink(link, parser.hostDump);
	}
	/**
	 * For storeDir "/sd/m" the result is "/sd/m/", then getUniq(), then "/"; an existing trailing
	 * slash is not doubled.
	 */
	public String getDirectory(String storeDir){
		return (storeDir.endsWith("/") ? storeDir : storeDir + '/') + this.getUniq() + "/";
	}
	public int getStatus(){
		// The first call parses status and caches it in statusInt; text that is not an integer
		// gives 0.
		if(statusInt != null)
			return statusInt;
		try {
			statusInt = Integer.parseInt(status);
		} catch (Exception e) {
			statusInt = 0;
		}
		return statusInt;
	}
	public int getRating(){
		// Same parse-once caching as getStatus, stored in ratingInt.
		if(ratingInt != null)
			return ratingInt;
		try {
			ratingInt = Integer.parseInt(rating);
		} catch (Exception e) {
			ratingInt = 0;
		}
		return ratingInt;
	}
}
