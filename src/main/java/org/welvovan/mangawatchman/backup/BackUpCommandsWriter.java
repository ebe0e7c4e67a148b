/*
 * Writes backup values as UTF-8 text, one key=value line each, creating the backup directory
 * first; the writer must be closed to flush and finish the file.
 */
package org.welvovan.mangawatchman.backup;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.welvovan.mangawatchman.full.ApplicationEx;

/**
 * Writes a backup file under ApplicationEx.BackupDir, one "key=value" line per value.
 */
public class BackUpCommandsWriter implements Closeable {
	public final File file;
	private final Writer writer;

	public BackUpCommandsWriter(String fileName) throws IOException {
		new File(ApplicationEx.BackupDir).mkdirs();
		file = new File(ApplicationEx.BackupDir, fileName);
		writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
	}

	public void writeValue(String key, String value) throws IOException {
		// Newlines become spaces, so a value never spans lines; null is written as an empty value
		// and cannot be told apart from "" when the file is read back.
		writer.write(key + "=" + (value == null ? "" : value.replace("\n", " ")) + "\n");
	}

	public void writeValue(String key, boolean value) throws IOException {
		// Booleans are stored as 1 or 0, e.g. true gives "key=1".
		writeValue(key, value ? "1" : "0");
	}

	public void writeValue(String key, long value) throws IOException {
		writeValue(key, String.valueOf(value));
	}

	public void close() throws IOException {
		writer.close();
	}
}
