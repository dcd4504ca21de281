package com.torrazo.utilities;

import java.io.File;

/**
 * Finds native libraries by name in the folders of java.library.path
 * and hands their absolute paths to load().
 */
public abstract class AltLibraryLoader {

	protected abstract void load(String filename);

	public void loadLibraries(String[] names) {
		// An empty property splits to one empty entry, which is searched as the current directory.
		String path = System.getProperty("java.library.path", "");
		for (String name : names) {
			// For example "foo" maps to "libfoo.so" on Linux and "foo.dll" on Windows.
			String fileName = System.mapLibraryName(name);
			File found = null;
			// Folders are searched in path order, and the first match wins.
			for (String dir : path.split(File.pathSeparator)) {
				File candidate = new File(dir.isEmpty() ? "." : dir, fileName);
				if (candidate.isFile()) {
					found = candidate;
					break;
				}
			}
			if (found == null) {
				// Names earlier in the array are already loaded when a later one is missing.
				throw new UnsatisfiedLinkError("Native library " + name + " (" + fileName + ") not found in java.library.path: " + path);
			}
			load(found.getAbsolutePath());
		}
	}
}
