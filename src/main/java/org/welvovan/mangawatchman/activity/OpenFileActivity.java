/*
 * Lets the user browse the file system from a start folder and returns one absolute path. onCreate
 * reads the flags, wires the list and the choose button, then calls showDir. showDir keeps the
 * shown folder in current, and both click handlers read it, either to resolve a tapped name or to
 * return the folder itself. choose finishes the activity with RESULT_OK, so any other way out ends
 * without a result.
 */
package org.welvovan.mangawatchman.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.welvovan.common.AlphanumComparator;
import org.welvovan.mangawatchman.full.R;
import org.welvovan.mangawatchman.parser.ParserSDCard;

/**
 * A folder (and archive) picker. It starts in start_dir and lists its folders, and with
 * open_archive its .zip and .cbz files too; a folder opens, ".." goes up. With open_dir the
 * button chooses the folder shown; a tapped archive is chosen. The choice comes back as store_dir.
 */
public class OpenFileActivity extends ActionBarActivity {
	public static final String KEY_OPEN_DIR = "open_dir";
	public static final String KEY_START_DIR = "start_dir";
	public static final String KEY_OPEN_ARCHIVE = "open_archive";
	public static final String KEY_STORE_DIR = "store_dir";
	/**
	 * This is the first row of every folder that has a parent, and a tap on it resolves to the
	 * parent of current.
	 */
	private static final String UP = "..";

	private File current;
	private boolean openArchive;
	private ArrayAdapter<String> adapter;
	private TextView pathView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_file);
		Intent intent = getIntent();
		openArchive = intent.getBooleanExtra(KEY_OPEN_ARCHIVE, false);
		String start = intent.getStringExtra(KEY_START_DIR);

		pathView = (TextView) findViewById(R.id.open_file_path);
		ListView list = (ListView) findViewById(R.id.open_file_list);
		adapter = new ArrayAdapter<String>(this, R.layout.dir_item, R.id.dir_item_text);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = adapter.getItem(position);
				// A tapped name is resolved against current; anything that is not a folder can
				// only be an archive, because showDir lists nothing else.
				File file = UP.equals(name) ? current.getParentFile() : new File(current, name);
				if (file.isDirectory())
					showDir(file);
				else
					choose(file);
			}
		});

		View choose = findViewById(R.id.open_file_choose);
		// The button shows unless open_dir is passed as false, so a caller that wants an archive
		// only can hide it.
		choose.setVisibility(intent.getBooleanExtra(KEY_OPEN_DIR, true) ? View.VISIBLE : View.GONE);
		choose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choose(current);
			}
		});

		// A missing start extra, or a path that is not a folder, falls back to the root.
		File dir = new File(start != null ? start : "/");
		showDir(dir.isDirectory() ? dir : new File("/"));
	}

	private void showDir(File dir) {
		current = dir;
		pathView.setText(dir.getAbsolutePath());
		ArrayList<String> names = new ArrayList<String>();
		// listFiles gives null for a folder it cannot read, which leaves only the ".." row.
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isDirectory() || (openArchive && ParserSDCard.isArchive(f.getName())))
					names.add(f.getName());
		// Sorting happens before ".." is added, so the up row always stays first.
		Collections.sort(names, new AlphanumComparator());
		adapter.clear();
		// The root has no parent, so it gets no up row.
		if (dir.getParentFile() != null)
			adapter.add(UP);
		adapter.addAll(names);
	}

	private void choose(File file) {
		setResult(RESULT_OK, new Intent().putExtra(KEY_STORE_DIR, file.getAbsolutePath()));
		finish();
	}
}
