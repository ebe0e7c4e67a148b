/*
 * Fills a list with the library's manga, narrows it by the text typed in the title field, and
 * opens the tapped manga in MangaHostActivity.
 */
package org.welvovan.mangawatchman.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import org.welvovan.mangawatchman.activity.MangaHostActivity;
import org.welvovan.mangawatchman.adapters.MangaListAdapter;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.MangaItem;

/**
 * Searches the library by title (or author) through MangaListAdapter's filter; a tap opens the manga.
 */
public class SearchFragment extends Fragment {
	private MangaListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.search_library, container, false);
		ApplicationEx app = (ApplicationEx) getActivity().getApplication();
		ArrayList<MangaItem> library = new ArrayList<MangaItem>();
		app.globalData.getPublicMangaList(library);
		// The adapter is given a copy for display while mangas keeps the original list, so the two
		// lists are separate objects.
		adapter = new MangaListAdapter(getActivity(), new ArrayList<MangaItem>(library), app.getImageFetcher(getActivity()));
		adapter.mangas = library;
		final ListView list = (ListView) root.findViewById(R.id.search_library_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is taken from the adapter at this position, so after filtering it is
				// the manga shown in the row.
				MangaItem manga = adapter.getItem(position);
				MangaHostActivity.openManga(getActivity(), manga.id, manga.Title, view);
			}
		});
		((EditText) root.findViewById(R.id.search_library_title)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				// Trimming means surrounding spaces never change the match; each edit starts a new
				// filter pass.
				adapter.getFilter().filter(s.toString().trim());
			}
		});
		return root;
	}
}
