/*
 * Declares a random-access file: moving the position by seek or skip, reading it with pos, reading
 * or writing single bytes or ranges, asking the length, and closing, each able to throw
 * IOException.
 */
package nl.zalrerio.io;

import java.io.IOException;

public interface IRandomAccessFile {

	public void close() throws IOException;
	
	public long skip(long s) throws IOException;
	
	public void seek(long pos) throws IOException;
	
	public int read() throws IOException;
	
	public int read(byte b[], int off, int len) throws IOException;
	
	public void write(int b) throws IOException;
	
	public void write(byte b[], int off, int len) throws IOException;
	
	public long pos() throws IOException;
	
	public long length() throws IOException;
	
}
