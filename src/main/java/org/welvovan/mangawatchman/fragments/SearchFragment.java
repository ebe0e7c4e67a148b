package org.welvovan.mangawatchman.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

import org.welvovan.mangawatchman.activity.MangaHostActivity;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.items.MangaItem;

/**
 * Searches the library by title: the manga whose title holds the typed text; a tap opens the manga.
 */
public class SearchFragment extends Fragment {
	private final ArrayList<MangaItem> found = new ArrayList<MangaItem>();
	private ArrayAdapter<MangaItem> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.search_library, container, false);
		ListView list = (ListView) root.findViewById(R.id.search_library_list);
		adapter = new ArrayAdapter<MangaItem>(getActivity(), android.R.layout.simple_list_item_1, found) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				((android.widget.TextView) row).setText(getItem(position).Title);
				return row;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MangaItem manga = found.get(position);
				MangaHostActivity.openManga(getActivity(), manga.id, manga.Title, view);
			}
		});
		EditText title = (EditText) root.findViewById(R.id.search_library_title);
		title.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				search(s.toString());
			}
		});
		search("");
		return root;
	}

	void search(String text) {
		String key = text.trim().toLowerCase(Locale.getDefault());
		ArrayList<MangaItem> library = new ArrayList<MangaItem>();
		((ApplicationEx) getActivity().getApplication()).globalData.getPublicMangaList(library);
		found.clear();
		for (MangaItem manga : library) {
			if (manga.Title != null && manga.Title.toLowerCase(Locale.getDefault()).contains(key))
				found.add(manga);
		}
		adapter.notifyDataSetChanged();
	}
}
