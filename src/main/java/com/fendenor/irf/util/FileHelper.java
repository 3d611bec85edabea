package com.fendenor.irf.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;

/**
 * Reads text resources; both methods give null when there is nothing to read.
 */
public class FileHelper {

	public static String loadFromClassPath(String path) throws IOException {
		InputStream in = FileHelper.class.getClassLoader().getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/**
	 * Its callers (MockResponder, CatalogProcessor) handle no checked exception: a file that cannot
	 * be read gives an UncheckedIOException.
	 */
	public static String loadFromFile(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
