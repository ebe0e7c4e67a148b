package org.welvovan.mangawatchman.activity;

import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;

/**
 * Loads a catalogue manga whole (information and chapters) through its parser. The listener gets
 * the manga and its cover link, or null when it could not be loaded.
 */
public class OpenMangaAsyncTask extends AsyncTaskEx<MangaItem, Void, MangaItem> {
	public interface IOpenProcessListener {
		void onStart();

		void onFinnish(MangaItem result, String cover);
	}

	private final ApplicationEx app;
	private final IOpenProcessListener listener;

	public OpenMangaAsyncTask(ApplicationEx app, IOpenProcessListener listener) {
		this.app = app;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		listener.onStart();
	}

	@Override
	protected MangaItem doInBackground(MangaItem... params) {
		MangaItem manga = params[0];
		ParserClass parser = app.Parsers.getParserByLocalId(manga.parserId);
		return (parser != null && parser.getMangaComplete(manga, null)) ? manga : null;
	}

	@Override
	protected void onPostExecute(MangaItem result) {
		listener.onFinnish(result, result != null ? result.ImageLink : null);
	}
}
