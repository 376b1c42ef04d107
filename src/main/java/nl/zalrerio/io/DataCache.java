package nl.zalrerio.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Keeps chunks of remote files in memory, up to a number of bytes, dropping the least recently used
 * chunks first. Safe to share between threads.
 */
public class DataCache {

	private static final DataCache defaultInstance = new DataCache(16 * 1024 * 1024); //16MB
	
	private final long maxSize;
	private long size;
	private final LinkedHashMap<String, Chunk> chunks = new LinkedHashMap<String, Chunk>(16, 0.75f, true);
	
	public DataCache(long maxSize) {
		this.maxSize = maxSize;
	}
	
	public static DataCache getDefaultInstance() {
		return defaultInstance;
	}
	
	/**
	 * @return The chunk of <code>url</code> holding the byte at <code>offset</code>, or <code>null</code>.
	 */
	public synchronized Chunk get(URL url, long offset) {
		String file = url.toString();
		for (Chunk chunk : chunks.values()) {
			if (chunk.file.equals(file) && chunk.fileOffset <= offset
					&& offset < chunk.fileOffset + chunk.data.length)
			{
				return chunks.get(chunk.key()); //Marks the chunk as recently used
			}
		}
		return null;
	}
	
	public synchronized Chunk put(URL url, long fileOffset, byte b[], int off, int len) {
		byte data[] = new byte[len];
		System.arraycopy(b, off, data, 0, len);
		Chunk chunk = new Chunk(url.toString(), fileOffset, data);
		
		Chunk old = chunks.put(chunk.key(), chunk);
		if (old != null) size -= old.data.length;
		size += len;
		
		Iterator<Chunk> itr = chunks.values().iterator();
		while (size > maxSize && itr.hasNext()) {
			size -= itr.next().data.length;
			itr.remove();
		}
		return chunk;
	}
	
	//Inner Classes
	public static final class Chunk {
		
		private final String file;
		private final long fileOffset;
		private final byte data[];
		
		private Chunk(String file, long fileOffset, byte data[]) {
			this.file = file;
			this.fileOffset = fileOffset;
			this.data = data;
		}
		
		private String key() {
			return fileOffset + " " + file;
		}
		
		public long getFileOffset() {
			return fileOffset;
		}
		
		public int getLength() {
			return data.length;
		}
		
		public InputStream getInputStream(int skip) {
			return new ByteArrayInputStream(data, skip, data.length - skip);
		}
		
	}
	
}
