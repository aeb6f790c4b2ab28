package org.dorrorix.services.repository;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for reading repository responses.
 */
public final class ProviderUtils {

	private ProviderUtils() {
	}

	/**
	 * @return the whole stream, read as UTF-8
	 */
	public static String getStringFromInputStream(InputStream is) throws IOException {
		return new String(is.readAllBytes(), StandardCharsets.UTF_8);
	}
}
