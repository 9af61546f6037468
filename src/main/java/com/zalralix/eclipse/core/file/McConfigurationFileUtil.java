package com.zalralix.eclipse.core.file;

import com.zalralix.util.McOpt;
import com.zalralix.util.MiOpt;

import java.io.File;
import java.net.URI;

/**
 * Resolves configuration files.
 */
public final class McConfigurationFileUtil {

	private static final McConfigurationFileUtil INSTANCE = new McConfigurationFileUtil();

	public static McConfigurationFileUtil get() {
		return INSTANCE;
	}

	/**
	 * @param fileName the file's name; a relative name is resolved against the working directory
	 * @return the URI of the file when it exists, else none
	 */
	public MiOpt<URI> getUriToConfigurationFile(final String fileName) {
		// A relative name resolves against the working directory. A directory or a missing path
		// gives none.
		final File file = new File(fileName).getAbsoluteFile();
		return file.isFile() ? McOpt.opt(file.toURI()) : McOpt.none();
	}

	private McConfigurationFileUtil() {
	}
}
