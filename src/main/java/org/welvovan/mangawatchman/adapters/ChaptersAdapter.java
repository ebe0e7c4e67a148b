/*
 * Binds each chapter to a list row and reuses rows through a ViewHolder stored in the row's tag.
 * The public listener fields are read only when a row is first inflated. They must therefore be
 * set before the list first asks for views; a later change reaches only rows inflated after it.
 * Every bind re-tags the check box and the four buttons with the chapter now shown, so one shared
 * listener can find its chapter from the clicked view's tag.
 */
package org.welvovan.mangawatchman.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import org.welvovan.mangawatchman.full.DownloadService;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.ChapterItem;

/**
 * Chapter rows: title (and manga title), read state, and the buttons that fit the downloaded state.
 * The row carries its ViewHolder as tag; the buttons and the check box carry the chapter.
 */
public class ChaptersAdapter extends ArrayAdapter<ChapterItem> {
	private final LayoutInflater mInflater;
	private final int mLayout;

	public View.OnClickListener DoChapterClick;
	public View.OnLongClickListener DoChapterLongClick;
	public View.OnClickListener DoCheckClickChapterListener;
	public View.OnClickListener DoClick;
	/**
	 * Read on every bind, so changing it takes effect when the list next redraws its rows.
	 */
	public boolean ShowMangaTitle = false;

	public static class ViewHolder {
		public ChapterItem chItem;
		TextView title;
		TextView mangaTitle;
		CheckBox check;
		Button watch, stream, download, delete;
	}

	public ChaptersAdapter(Activity activity, int layout, ArrayList<ChapterItem> items) {
		super(activity, layout, items);
		mInflater = activity.getLayoutInflater();
		mLayout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is built only when no recycled row is given. Its widgets are looked up once and
		// kept in the holder, and the listeners are attached once for the row's whole life.
		if (convertView == null) {
			convertView = mInflater.inflate(mLayout, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.chapter_title);
			holder.mangaTitle = (TextView) convertView.findViewById(R.id.chapter_manga_title);
			holder.check = (CheckBox) convertView.findViewById(R.id.chapter_check);
			holder.watch = (Button) convertView.findViewById(R.id.bt_chapter_watch);
			holder.stream = (Button) convertView.findViewById(R.id.bt_chapter_stream);
			holder.download = (Button) convertView.findViewById(R.id.bt_chapter_download);
			holder.delete = (Button) convertView.findViewById(R.id.bt_chapter_delete);
			convertView.setTag(holder);
			convertView.setOnClickListener(DoChapterClick);
			convertView.setOnLongClickListener(DoChapterLongClick);
			holder.check.setOnClickListener(DoCheckClickChapterListener);
			holder.watch.setOnClickListener(DoClick);
			holder.stream.setOnClickListener(DoClick);
			holder.download.setOnClickListener(DoClick);
			holder.delete.setOnClickListener(DoClick);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The tags are set on every call, recycled rows included, so a click on a reused row
		// reports the chapter it shows now rather than the one it held before.
		ChapterItem chItem = getItem(position);
		holder.chItem = chItem;
		holder.check.setTag(chItem);
		holder.watch.setTag(chItem);
		holder.stream.setTag(chItem);
		holder.download.setTag(chItem);
		holder.delete.setTag(chItem);

		holder.title.setText(chItem.title);
		// Read chapters are greyed.
		holder.title.setTextColor(chItem.isRead ? Color.GRAY : Color.WHITE);
		holder.mangaTitle.setText(chItem.mangaTitle);
		holder.mangaTitle.setVisibility(ShowMangaTitle ? View.VISIBLE : View.GONE);
		// The check box is hidden whenever no check listener was set, so the same layout serves
		// lists without selection.
		holder.check.setVisibility(DoCheckClickChapterListener != null ? View.VISIBLE : View.GONE);

		boolean downloaded = chItem.isDownloaded;
		holder.watch.setVisibility(downloaded ? View.VISIBLE : View.GONE);
		holder.delete.setVisibility(downloaded ? View.VISIBLE : View.GONE);
		holder.stream.setVisibility(downloaded ? View.GONE : View.VISIBLE);
		// A downloaded chapter offers watch and delete; any other chapter offers stream, and
		// download too unless DownloadService reports its id as already downloading. Example: a
		// chapter that is not downloaded but is downloading shows only stream.
		holder.download.setVisibility(downloaded || DownloadService.isChapterDownloading(chItem.id) ? View.GONE : View.VISIBLE);
		return convertView;
	}
}
