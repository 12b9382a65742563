package util;

import java.io.File;

/** File names of stored files: a directory joined with a name, a name with its extension. */
public class ImageNameUtil {

	/**
	 * new File(directory, name) inserts the separator only when needed, and a null directory
	 * leaves the name alone.
	 */
	public static String concat(String directory, String name) {
		return new File(directory, name).getPath();
	}

	/**
	 * No dot is inserted, so pass the extension with its dot, e.g. "0023" and ".png" give
	 * "0023.png".
	 */
	public static String withExtension(String name, String extension) {
		return name + extension;
	}
}
