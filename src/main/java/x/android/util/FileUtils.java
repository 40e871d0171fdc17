/*
 * Reads a stream to its end in 8 KB chunks and decodes all the bytes at once, so a multi-byte
 * character split across chunks still decodes whole.
 */
package x.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

	/**
	 * Reads the whole stream as a String in the given charset. The stream is left open.
	 */
	public static String read(InputStream is, String charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int length;
		while ((length = is.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
		return out.toString(charset);
	}
}
