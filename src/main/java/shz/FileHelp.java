/*
 * Detects a stream's file type by comparing the hex text of its first four bytes with a table of
 * prefixes, then resets the stream so the caller can still read it in full; findFile returns a
 * File only for an existing regular file.
 */
package shz;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class FileHelp {
	private FileHelp() {
		throw new IllegalStateException();
	}
	// 文件头(十六进制)与类型
	private static final String[][] MAGICS = {
			{"89504e47", "png"}, {"ffd8ff", "jpg"}, {"47494638", "gif"}, {"424d", "bmp"}, {"25504446", "pdf"}, {"504b0304", "zip"}
	};
	/**
	 * 按文件头判断类型, 读后重置流, 未知时返回"*"
	 */
	public static String getFileType(InputStream is) {
		byte[] head = new byte[4];
		int len;
		try {
			// Only streams that support mark can be passed here, e.g. a BufferedInputStream,
			// because reset must return to the first byte.
			is.mark(head.length);
			len = is.read(head);
			is.reset();
		} catch (IOException e) {
			throw PRException.of(e);
		}
		StringBuilder sb = new StringBuilder();
		// If read returns -1 the loop does not run and the result is "*"; a stream shorter than
		// four bytes gives a shorter hex string.
		for(int i = 0; i < len; i++) sb.append(String.format("%02x", head[i]));
		String hex = sb.toString();
		// Entries are matched as prefixes in table order, so a shorter table entry matches on
		// fewer bytes, and the first match wins.
		for(String[] magic : MAGICS) if(hex.startsWith(magic[0])) return magic[1];
		return "*";
	}
	public static File findFile(String path) {
		File file = new File(path);
		return file.isFile() ? file : null;
	}
}
