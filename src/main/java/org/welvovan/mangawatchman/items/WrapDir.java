package org.welvovan.mangawatchman.items;

import java.util.ArrayList;
import java.util.List;

/**
 * The listing of a browsed folder: the folder and its entries.
 */
public class WrapDir {
	public final WrapFile dir;
	public List<WrapFile> files = new ArrayList<WrapFile>();

	public WrapDir(WrapFile dir) {
		this.dir = dir;
	}
}
