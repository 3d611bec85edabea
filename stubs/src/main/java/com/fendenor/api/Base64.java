/*
 * Stand-in for the maker's API library (com.fendenor.api), which is not available: Base64 of a
 * text's UTF-8 bytes, by the JDK.
 */
package com.fendenor.api;

import java.nio.charset.StandardCharsets;

public final class Base64 {

	private Base64() {
	}

	public static String encode(String text) {
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
