package nl.zalrerio.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil {

	private StreamUtil() {
	}
	
	/**
	 * Skips exactly <code>n</code> bytes, reading where <code>skip</code> makes no progress.
	 * @throws EOFException If the stream ends first.
	 */
	public static void forceSkip(InputStream in, long n) throws IOException {
		while (n > 0) {
			long s = in.skip(n);
			if (s <= 0) {
				if (in.read() < 0) throw new EOFException();
				s = 1;
			}
			n -= s;
		}
	}
	
}
