package org.welvovan.mangawatchman.items;

import java.io.File;

/**
 * A file or folder of a browsed store (the card, a file storage): its link and the name shown.
 */
public class WrapFile {
	private final String fileLink;
	private String name;
	public final boolean isDirectory;

	public WrapFile(File file) {
		this(file.getAbsolutePath(), file.getName(), file.isDirectory());
	}

	public WrapFile(String fileLink, String name, boolean isDirectory) {
		this.fileLink = fileLink;
		this.name = name;
		this.isDirectory = isDirectory;
	}

	public String getFileLink() {
		return fileLink;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
