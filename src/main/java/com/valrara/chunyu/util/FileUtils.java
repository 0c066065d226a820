/*
 * Helpers for writing lines to a file, on top of BaseFileUtils. writeLines first calls
 * createParentDirs, which finds the directory through getParentPath. It then writes the lines
 * separated by CRLF, either overwriting the file or appending to it. An IOException is rethrown as
 * a RuntimeException.
 */
package com.valrara.chunyu.util;

import com.support.libs.utils.BaseFileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class FileUtils extends BaseFileUtils {

	
	public static boolean isNullOrEmpty(final CharSequence value) {
		return value == null || value.length() == 0;
	}

	public static boolean writeLines(String filePath, List<String> lines) {
		return writeLines(filePath, lines, false);
	}

	/**
	 * A null or empty list returns false without touching the file. No separator is written before
	 * the first line or after the last, so ["a","b"] writes "a\r\nb", and in append mode the first
	 * line joins directly onto the existing text.
	 */
	public static boolean writeLines(String filePath, List<String> lines, boolean append) {
		boolean result = false;

		if (lines == null || lines.size() == 0) {
			return false;
		}

		FileWriter fw = null;
		try {
			// The result is ignored; if the directory is missing, the FileWriter constructor
			// throws an IOException.
			createParentDirs(filePath);

			fw = new FileWriter(filePath, append);
			int index = 0;
			for (String line : lines) {
				if (index++ > 0) {
					fw.write("\r\n");
				}
				fw.write(line);
			}
			// Closing here flushes the data before result is set; the second close in finally then
			// has no effect.
			fw.close();
			result = true;
		} catch (IOException e) {
			throw new RuntimeException("IOException occurred. ", e);
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					throw new RuntimeException("IOException occurred. ", e);
				}
			}
		}

		return result;
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	public static boolean createParentDirs(String filePath) {
		String parentPath = getParentPath(filePath);
		if (isNullOrEmpty(parentPath)) {
			return false;
		}

		File file = new File(parentPath);
		// An existing directory returns true without calling mkdirs; a regular file at that path
		// makes mkdirs return false.
		boolean result = file.exists() && file.isDirectory();

		if (!result) {
			result = file.mkdirs();
		}

		return result;
	}

	public static String getParentPath(String filePath) {
		if (isNullOrEmpty(filePath)) {
			return filePath;
		}

		// Example: "/sdcard/a/b.txt" gives "/sdcard/a", while "b.txt" and "/b.txt" give "", which
		// makes createParentDirs return false.
		int pos = filePath.lastIndexOf(File.separator);
		return (pos == -1 ? "" : filePath.substring(0, pos));
	}

}
