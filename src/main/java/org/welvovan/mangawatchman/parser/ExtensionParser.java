package org.welvovan.mangawatchman.parser;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.welvovan.mangawatchman.full.ApplicationEx;

/**
 * A source served by another app's ContentProvider at contentUri: the provider gives each page
 * the source asks for (its catalogue among them) as content://.../?url=<link>, and this parser
 * reads it with the hooks of ParserClass.
 */
public class ExtensionParser extends ParserClass {
	public final ApplicationEx app;
	public final String contentUri;
	public String folderName;
	public String logo;
	public String prefs;
	public String email;
	/** The row id in t_parsers. */
	public long id = 0;
	private final String lang;

	public ExtensionParser(ApplicationEx app, String contentUri, String title, String catalog, String folder, String logo, String lang, long parserId) {
		super(title, catalog, AppDirectory + folder + "/", contentUri, "", parserId, 0);
		this.app = app;
		this.contentUri = contentUri;
		this.folderName = folder;
		this.logo = logo;
		this.lang = lang;
		allowYQLProxy = false;
	}

	@Override
	public String getParserUri() {
		return contentUri;
	}

	@Override
	public String getDirectoryName() {
		return folderName;
	}

	@Override
	public String getLanguage() {
		return lang;
	}

	@Override
	public String getPublicCatalog() {
		return catalog;
	}

	@Override
	protected BufferedReader getPageReader(String link, String referer) {
		try {
			InputStream stream = app.getContentResolver().openInputStream(
					Uri.parse(contentUri).buildUpon().appendQueryParameter("url", link).build());
			return stream == null ? null : new BufferedReader(new InputStreamReader(stream, getEncoding()));
		} catch (Exception e) {
			log(1, "ExtensionParser", link + ": " + e);
			return null;
		}
	}
}
