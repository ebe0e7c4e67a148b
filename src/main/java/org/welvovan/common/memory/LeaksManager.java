package org.welvovan.common.memory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.welvovan.common.DebugUtils;

/**
 * Keeps weak references to the objects it is given, so the count of those still alive shows
 * what is leaking.
 */
public class LeaksManager {

	private final String name;
	private final ArrayList<WeakReference<Object>> objects = new ArrayList<WeakReference<Object>>();

	public LeaksManager(String name) {
		this.name = name;
	}

	public synchronized <T> T monitorObject(T obj) {
		if (obj != null)
			objects.add(new WeakReference<Object>(obj));
		return obj;
	}

	/** Drops the collected objects and returns how many are still alive. */
	public synchronized int getCheckAndCount() {
		for (int i = objects.size() - 1; i >= 0; i--) {
			if (objects.get(i).get() == null)
				objects.remove(i);
		}
		DebugUtils.Logging(3, "LeaksManager", name + ": " + objects.size());
		return objects.size();
	}
}
