import java.net.URL;

import nl.zalrerio.io.HttpRandomAccessFile;

/** Prints a remote file's length and COUNT bytes of it from OFFSET on, as text. */
public class ReadAt {

	public static void main(String[] args) throws Exception {
		HttpRandomAccessFile f = new HttpRandomAccessFile(new URL(args[0]));
		System.out.println("length: " + f.length());
		f.seek(Long.parseLong(args[1]));
		byte b[] = new byte[Integer.parseInt(args[2])];
		int read = 0;
		for (int r; read < b.length && (r = f.read(b, read, b.length - read)) > 0; ) read += r;
		System.out.println(new String(b, 0, read, "UTF-8"));
		f.close();
	}
	
}
