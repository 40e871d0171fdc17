/*
 * Keeps text bodies on disk through one shared instance: put writes a body to a file named after
 * the digest of its name, get reads it back, and clear deletes every file. All three are
 * synchronized on the instance, so within the process a read never sees a half-written file. The
 * folder is created on demand, so no setup call is needed first.
 */
package x.android.net.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import x.android.Config;
import x.android.app.BaseApplication;
import x.android.util.FileUtils;

/**
 * Response bodies kept as files under the application's cache folder, one file per request name
 * (the full URL), so that they outlast the process.
 */
public class XCache {

	private static XCache instance = new XCache();

	public static XCache getInstance() {
		return instance;
	}

	public synchronized void put(String name, String body) {
		// Opening the stream truncates any older body under the same name; write failures are
		// printed and not rethrown.
		try (OutputStream os = new FileOutputStream(file(name))) {
			os.write(body.getBytes(Config.charset));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when nothing is cached under the name.
	 */
	public synchronized String get(String name) {
		try (InputStream is = new FileInputStream(file(name))) {
			return FileUtils.read(is, Config.charset);
		} catch (IOException e) {
			// A missing file, an unreadable one or an absent MD5 algorithm all end here as null.
			return null;
		}
	}

	public synchronized void clear() {
		File[] files = folder().listFiles();
		// listFiles gives null when the folder cannot be listed; the result of each delete is
		// ignored, so a file that fails to go stays.
		if (files != null)
			for (File file : files)
				file.delete();
	}

	private File folder() {
		File folder = new File(BaseApplication.instance.getCacheDir(), "xcache");
		folder.mkdirs();
		return folder;
	}

	private File file(String name) throws IOException {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(name.getBytes(Config.charset));
			// %032x pads with zeros because BigInteger drops leading zero bytes: a digest starting
			// 0x0a would otherwise print as only 31 digits.
			return new File(folder(), String.format("%032x", new BigInteger(1, digest)));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
