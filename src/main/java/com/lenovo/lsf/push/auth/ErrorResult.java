/*
 * parse picks the Code and Message elements out with regular expressions rather than an XML
 * parser, so markup around them does not need to be well formed.
 */
package com.lenovo.lsf.push.auth;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An auth server's error body: <Error><Code>c</Code><Message>m</Message></Error>; other text is kept as the message. */
public class ErrorResult {
	private String code;
	private String message;

	public static ErrorResult parse(String text) {
		ErrorResult result = new ErrorResult();
		result.code = element(text, "Code");
		result.message = element(text, "Message");
		// Both missing means the body was not in that form, e.g. "Service unavailable" gives that
		// message and a null code; null text gives both null.
		if (result.code == null && result.message == null) {
			result.message = text;
		}
		return result;
	}

	private static String element(String text, String name) {
		// Non-greedy and case-insensitive: the first pair wins, <code> matches too, and DOTALL
		// lets the content span lines. The name goes in unquoted, so it must be a plain word.
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
				.matcher(text == null ? "" : text);
		return m.find() ? m.group(1).trim() : null;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
