/*
 * Reuses the ParserMangaEdenEn parsing for another site, changing only the host, catalog, storage
 * folder and image host, and setting the isAdultContent and external flags. The reader overload
 * runs the parent's manga parsing unchanged, then sets Mature = 1 on the manga and returns the
 * parent's result.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.util.ArrayList;

import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

public class ParserHentaiParadEn extends ParserMangaEdenEn
{
	public static final String TITLE = "HentaiParad";
	public static final String DIRECTORY_NAME = "hentaiparadeEn";
	public static final String HOST = "http://www.perveden.com/";
	public static final long ID = 0x2700;
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String CATALOG = "assets://hentaiparadeEn.dump";

	

	@Override
	public String getPublicCatalog() {
		return "http://www.perveden.com/en-directory/";
	}
	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}


	
	public ParserHentaiParadEn(int image_id)
	{
		// The image host passed to super differs from HOST.
		super(TITLE,CATALOG,DIRECTORY,HOST,"http://cdn.mangaeden.com/mangasimg/",ID,image_id);

		// Assigned after super, so it replaces whatever the parent constructors set.
		hostDump = "http://www.perveden.com//en-manga/";
		isAdultContent = true;
		external = true;
	}
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> uniqChapters	)
	{
		boolean r = super.getMangaCompleteFromString(mItem, reader, uniqChapters);
		// Set after the parent returns, so the manga is marked even when parsing reports failure.
		mItem.Mature = 1;
		return r;
	}

	@Override
	public MangaTestTemplate getTestTemplate() {
		// Expected values for one known title, used by the test template.
		return new MangaTestTemplate() {{
			title = "Sinful Mother";
			author = "BAI Asuka";
			mangaLink = "http://www.perveden.com/en-manga/sinful-mother/";
			genres = true;
			summary = true;
			cover = "http://cdn.perveden.com/mangasimg/2a/2a7922b7f663e11187d68e96a36452f16a2b498f31eb2d15d3137ef2_r.jpg";
			rating = 1;
			status = 2;
			readRightToLeft = true;
			minChapters = 23;

		}};
	}
}
