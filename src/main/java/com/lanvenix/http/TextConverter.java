/*
 * Reads a Data payload's stream as text in the payload's encoding, UTF-8 when none is given, and
 * closes the stream in a finally block even when reading fails.
 */
package com.lanvenix.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class TextConverter implements IDataConverter<String> {

	public static final TextConverter instance = new TextConverter();

	private TextConverter() {
	}
	
	public String convert(Data data) throws Exception {
		String encoding = data.getEncoding();
		if (encoding == null) {
			encoding = "utf8";
		}
		InputStream in = null;
		try {
			in = data.getInputStream();
			return readInput(in, encoding);
		} finally {
			Data.closeStream(in);
		}
	}

	/**
	 * Rebuilds the text line by line and ends every line with '\n', so CRLF becomes LF and a final
	 * newline is added even if the input lacked one; empty input yields "".
	 */
	private static String readInput(InputStream in, String encoding) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding), 2048);
		StringBuilder out = new StringBuilder();
		String line;
		while (true) {
			line = reader.readLine();
			if (line != null) {
				out.append(line).append('\n');
			} else {
				break;
			}
		}
		return out.toString();
	}
}
