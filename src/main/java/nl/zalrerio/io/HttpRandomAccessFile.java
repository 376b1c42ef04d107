package nl.zalrerio.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpRandomAccessFile implements IRandomAccessFile {
	
	private final URL url;
	private final DataCache cache;
	
	private volatile long position;
	private volatile long length;

	private int minReadChunkLength = 16384;
	private int maxReadChunkLength = 5 * 1024 * 1024; //5MB
	private int skipOrSeekTippingPoint = 8192; //Decides when to use seek vs. skip
	private int maxCachableSize = 1*1024*1024; //1MB
	
	//State
	private boolean connectionSeekable = true;	
	private InputStream stream;
	private long streamRemaining;
	
	public HttpRandomAccessFile(URL u) throws IOException {
		this(u, DataCache.getDefaultInstance());
	}
	
	public HttpRandomAccessFile(URL u, DataCache dc) throws IOException {
		url = u;
		cache = dc;
		
		//Connect once to determine the file length
		try {
			openStream(0);
		} finally {
			closeStream();
		}
	}
	
	@Override
	public void close() throws IOException {
		closeStream();
	}
	
	@Override
	public long skip(long s) throws IOException {
		synchronized (this) {
			long start = position;
			seek(position + Math.max(0, Math.min(s, length - position)));
			return position - start;
		}
	}
	
	@Override
	public void seek(long pos) throws IOException {
		synchronized (this) {
			pos = Math.max(0, Math.min(pos, length));
			
			//A word needs to be said for the connectionSeekable flag: If the connection is
			//non-seekable it can be used to mimic seek by skipping over data.  So if the seek
			//destination is reasonably close, we still try to do it.  In addition, for a
			//non-seekable connection we always skip if the destination lies ahead and the
			//stream is not yet exhausted.
			long maxStreamSkip = Math.min(streamRemaining, skipOrSeekTippingPoint);
			if (pos >= position && streamRemaining > 0 && (pos - position <= maxStreamSkip || !connectionSeekable)) {
				//Seek forward, simulate by skipping
				int toSkip = (int)Math.max(0, pos - position);
				ensureStreamOpen(toSkip);
				try {
					StreamUtil.forceSkip(stream, toSkip);
				} catch (IOException ioe) {
					//error reading properly skip, close the stream
					closeStream();
				}
				position  += toSkip;
				streamRemaining -= toSkip;				
			} else {
				closeStream();
				position = pos;
				if (position < length) openStream(Math.min(length - position, minReadChunkLength));
			}
		}
	}

	@Override
	public int read() throws IOException {
		byte temp[] = new byte[1];
		if (read(temp, 0, 1) > 0) {
			return temp[0] & 0xFF;
		}
		return -1;
	}
	
	@Override
	public int read(byte b[], int off, int len) throws IOException {
		int r = -1;
		synchronized (this) {
			try {
				ensureStreamOpen(len);
				r = stream.read(b, off, len);
			} catch (EOFException e) {
				//coming up short on the last block is normal
			}
			if (r < 0) {
				//Connection probably closed, try again with a new connection				
				closeStream();					
				
				try {
					ensureStreamOpen(len);
					r = stream.read(b, off, len);
				} catch (EOFException e) {
					//Report end of file as a negative return value instead of an exception
				}
			}
			if (r > 0) {
				position += r;
				streamRemaining -= r;
			}			
		}
		return r;
	}
	
	@Override
	public void write(int b) throws IOException {
		throw new IOException("Can't write to remote file: "+url);
	}
	
	@Override
	public void write(byte b[], int off, int len) throws IOException {
		throw new IOException("Can't write to remote file: "+url);
	}
	
	//Internal Methods
	protected void ensureStreamOpen(int requestedLength) throws IOException {
		synchronized (this) {
			if (stream == null) {
				try {
					//Connect network
					openStream(Math.max(minReadChunkLength,
							Math.min(maxReadChunkLength, requestedLength)));
				} catch (EOFException eof) {
					throw eof;
				} catch (Exception e) {
					throw new IOException("Error connecting to remote file: "+url, e);
				}
			}
		}
	}
	
	protected final void openStream(long len) throws IOException {		
		synchronized (this) {
			long off = position;
			if (len > 0 && off >= length) throw new EOFException(url.toString());
			
			if (cache != null && length > 0 && len > 0) {
				DataCache.Chunk chunk = cache.get(url, off);
				if (chunk != null) {
					//Local cache hit
					long toSkip = (off - chunk.getFileOffset());
					assert toSkip >= 0 && toSkip <= Integer.MAX_VALUE;
					stream = chunk.getInputStream((int)toSkip);
					
					streamRemaining = chunk.getLength() - toSkip;
					return;
				}
			}
			
			URLConnection con = url.openConnection();
			connectionSeekable = false;

			if (con instanceof HttpURLConnection) {
				HttpURLConnection urlcon = (HttpURLConnection)con;
				urlcon.setRequestProperty("Connection", "Keep-Alive");
				
				String rangeS = "bytes="+off+"-";
				if (len > 0 && off + len < length) rangeS += (off+(len-1));
				if (off > 0 || len != length) urlcon.setRequestProperty("Range", rangeS);
				urlcon.setRequestProperty("Content-Type", "application/octet-stream");
			}
			stream = con.getInputStream();
			
			if (length == 0) {
				length = con.getHeaderFieldLong("content-length", -1);
				length  = con.getHeaderFieldLong("Content-Length", length);
			}
			long responseOff = 0;
			long responseEnd = length;
			
			//Parse "Content-Range" header to see where we actually ended up
			if (con instanceof HttpURLConnection) {
				HttpURLConnection urlcon = (HttpURLConnection)con;
				String rangeS = urlcon.getHeaderField("Content-Range");
				if (rangeS != null) {
					int start = rangeS.indexOf(' ') + 1;
					int end = rangeS.indexOf('-', start);
					String offS = rangeS.substring(start, end).trim();
					responseOff = Long.parseLong(offS);
					start = end + 1;
					end = rangeS.indexOf('/', start);
					String endS = rangeS.substring(start, end).trim();
					responseEnd = 1 + Long.parseLong(endS);
				}
				connectionSeekable = true; //Assume streams returned by HttpURLConnection are seekable manually.
			}
			
			//Adjust stream to the desired position
			StreamUtil.forceSkip(stream, off - responseOff);
			responseOff = off; //Might not be true if skip() fails
			if (responseOff != off) {
				throw new IOException("Error skipping to desired position, requested="+off
						+", current="+responseOff);
			}
			
			streamRemaining = responseEnd - responseOff;

			if (cache != null && streamRemaining > 0
					&& Math.min(len, streamRemaining) <= maxCachableSize)
			{
				//Turn the stream for this chunk into a byte array so we can add it to the file cache
				byte contents[] = new byte[(int)Math.min(len, streamRemaining)];
				int read = 0;
				while (read < contents.length) {
					int r = stream.read(contents, read, contents.length - read);
					if (r < 0) throw new EOFException();
					read += r;
					streamRemaining -= r;
				}
								
				//Add this chunk to the cache
				DataCache.Chunk chunk = cache.put(url, off, contents, 0, contents.length);
				
				//Use the chunk's data as our response stream
				stream.close();
				stream = chunk.getInputStream(0);
				streamRemaining = chunk.getLength();				
			}
		}
	}
	
	protected final void closeStream() throws IOException {
		synchronized (this) {
			if (stream != null) {
				stream.close();
				stream = null;
				streamRemaining = 0;
			}
		}
	}
	
	//Getters
	@Override
	public long pos() throws IOException {
		return position;
	}
	
	@Override
	public long length() throws IOException {
		return length;
	}
	
}
