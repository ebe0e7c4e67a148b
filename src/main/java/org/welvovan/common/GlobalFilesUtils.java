package org.welvovan.common;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and folder helpers.
 */
public class GlobalFilesUtils {

	private static final String INVALID_CHARS = "\\/:*?\"<>|";

	/** Told of each file that copyFile or move has handled. */
	public interface OnFileProcessListener {
		void onFileProcessed(String file);
	}

	/** A name a file or folder may take: not empty, no path or reserved characters. */
	public static boolean isValidName(String name) {
		if (name == null || name.trim().length() == 0 || name.equals(".") || name.equals(".."))
			return false;
		for (int i = 0; i < name.length(); i++) {
			if (INVALID_CHARS.indexOf(name.charAt(i)) >= 0 || name.charAt(i) < ' ')
				return false;
		}
		return true;
	}

	/** The name with each character a file name may not hold replaced by '_'. */
	public static String createValidFileName(String name) {
		StringBuilder sb = new StringBuilder(name.trim());
		for (int i = 0; i < sb.length(); i++) {
			if (INVALID_CHARS.indexOf(sb.charAt(i)) >= 0 || sb.charAt(i) < ' ')
				sb.setCharAt(i, '_');
		}
		return sb.toString();
	}

	/** Deletes the folder with all it holds; a missing folder is no error. */
	public static void deleteDirectory(File dir) {
		if (dir == null || !dir.exists())
			return;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory())
					deleteDirectory(f);
				else
					f.delete();
			}
		}
		dir.delete();
	}

	public static void createDirIfNotExist(String path) {
		File dir = new File(path);
		if (!dir.exists())
			dir.mkdirs();
	}

	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	/** A stored image: a file that is there and not empty. */
	public static boolean existBitmap(String path) {
		if (path == null)
			return false;
		File file = new File(path);
		return file.isFile() && file.length() > 0;
	}

	/**
	 * Copies a file, or a folder with its content, to dst. An existing file is kept unless
	 * overwrite is set. Returns false when something could not be copied.
	 */
	public static boolean copyFile(String src, String dst, boolean overwrite, OnFileProcessListener listener) {
		File from = new File(src);
		File to = new File(dst);
		if (from.isDirectory()) {
			to.mkdirs();
			boolean result = true;
			File[] files = from.listFiles();
			if (files != null) {
				for (File f : files)
					result &= copyFile(f.getPath(), new File(to, f.getName()).getPath(), overwrite, listener);
			}
			return result;
		}
		if (!from.isFile())
			return false;
		if (to.exists() && !overwrite)
			return true;
		if (to.getParentFile() != null)
			to.getParentFile().mkdirs();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
		if (listener != null)
			listener.onFileProcessed(dst);
		return true;
	}

	/** Moves a file or folder: renamed where it can be, else copied and the source deleted. */
	public static boolean move(String src, String dst, OnFileProcessListener listener) {
		File from = new File(src);
		File to = new File(dst);
		if (!from.exists())
			return false;
		if (!to.exists()) {
			if (to.getParentFile() != null)
				to.getParentFile().mkdirs();
			if (from.renameTo(to)) {
				if (listener != null)
					listener.onFileProcessed(dst);
				return true;
			}
		}
		if (!copyFile(src, dst, true, listener))
			return false;
		if (from.isDirectory())
			deleteDirectory(from);
		else
			from.delete();
		return true;
	}
}
