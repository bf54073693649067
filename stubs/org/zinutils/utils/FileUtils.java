// Stand-in for zinutils' FileUtils (the maker's utility library, not fetched): the members this project calls.
package org.zinutils.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.zinutils.exceptions.WrappedException;

public class FileUtils {
	public static String convertDottedToSlashPath(String dotted) {
		return dotted.replace('.', '/');
	}

	public static File convertDottedToPath(String dotted) {
		return new File(convertDottedToSlashPath(dotted));
	}

	public static String dropExtension(String name) {
		int idx = name.lastIndexOf('.');
		return idx == -1 ? name : name.substring(0, idx);
	}

	public static byte[] readAllStream(InputStream is) {
		try {
			return is.readAllBytes();
		} catch (IOException ex) {
			throw WrappedException.wrap(ex);
		}
	}

	public static String readFile(File f) {
		try {
			return Files.readString(f.toPath(), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			throw WrappedException.wrap(ex);
		}
	}

	public static String readAllReaderAsString(Reader r) {
		try (StringWriter sw = new StringWriter()) {
			r.transferTo(sw);
			return sw.toString();
		} catch (IOException ex) {
			throw WrappedException.wrap(ex);
		}
	}
}
