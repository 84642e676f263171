/*
 * Stream helpers: build buffered readers and streams, close quietly, and copy data. The char copy
 * moves a whole reader into a writer. The byte copy can skip a leading offset, limit the number of
 * bytes, report progress and stop on request. Both copies flush the destination and leave both
 * streams open for the caller to close.
 */
package shz;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

public final class IOHelp {
	private IOHelp() {
		throw new IllegalStateException();
	}
	public static BufferedReader getBr(InputStream is, Charset charset) {
		return new BufferedReader(new InputStreamReader(is, charset));
	}
	public static BufferedInputStream getBis(File file) {
		try {
			return new BufferedInputStream(new FileInputStream(file));
		} catch (IOException e) {
			throw PRException.of(e);
		}
	}
	public static void close(Closeable closeable) {
		if(closeable != null) try {
			// An IOException on close is swallowed, so this method can run in cleanup code without
			// masking an earlier exception.
			closeable.close();
		} catch (IOException e) {
		}
	}
	public static void read(BufferedReader br, Writer writer) throws IOException {
		// Copies in 1024-char blocks until end of stream.
		char[] buf = new char[1 << 10];
		for(int n; (n = br.read(buf)) != -1; ) writer.write(buf, 0, n);
		writer.flush();
	}
	/**
	 * 跳过offset字节后复制到输出流
	 * @param length 最多复制的字节数, 0为全部
	 * @param progress 每次写出后接收已复制的字节数, 可为null
	 * @param stop 返回true时停止复制, 可为null
	 * @return 复制的字节数
	 */
	public static long read(InputStream is, long offset, long length, OutputStream os, int bufferSize,
			LongConsumer progress, BooleanSupplier stop) throws IOException {
		// skip may move past fewer bytes than asked, so the loop repeats until the offset is used
		// up or skip returns 0, e.g. at end of stream.
		for(long n; offset > 0 && (n = is.skip(offset)) > 0; ) offset -= n;
		byte[] buf = new byte[bufferSize];
		long total = 0;
		// The stop check runs before each read, so a stop request takes effect after the current
		// block at the latest; any length of zero or below copies everything.
		for(int n; (length <= 0 || total < length) && (stop == null || !stop.getAsBoolean())
				&& (n = is.read(buf, 0, length <= 0 ? bufferSize : (int) Math.min(bufferSize, length - total))) != -1; ) {
			os.write(buf, 0, n);
			total += n;
			// Progress receives the running total after each block, not the size of that block.
			if(progress != null) progress.accept(total);
		}
		os.flush();
		return total;
	}
}
