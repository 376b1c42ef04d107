/*
 * Tests HttpRandomAccessFile against two local Jetty servers that serve the same temporary files,
 * one honouring byte ranges and one ignoring them. The fixture writes 100000 seeded random bytes
 * as data.bin, their first 1000 as small.bin, and a sparse big.bin holding the same bytes at
 * offset 2^31. Every request to either server increments one shared counter, so tests can assert
 * how many HTTP requests a run of seeks and reads caused. Reads are checked byte for byte against
 * the in-memory data array.
 */
package nl.zalrerio.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpRandomAccessFileTest {

	private static final byte data[] = new byte[100000];
	private static final AtomicInteger requests = new AtomicInteger();
	private static Server server, noRangeServer;
	
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	
	@BeforeClass
	public static void start() throws Exception {
		// The fixed seed gives the same bytes on every run.
		new Random(1).nextBytes(data);
		Files.write(folder.getRoot().toPath().resolve("data.bin"), data);
		Files.write(folder.getRoot().toPath().resolve("small.bin"), Arrays.copyOf(data, 1000));
		try (RandomAccessFile big = new RandomAccessFile(folder.newFile("big.bin"), "rw")) {
			big.seek(1L << 31); //Sparse, past the reach of an int
			big.write(data);
		}
		server = serve(true);
		noRangeServer = serve(false);
	}
	
	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		noRangeServer.stop();
	}
	
	private static Server serve(boolean acceptRanges) throws Exception {
		ResourceHandler files = new ResourceHandler();
		files.setBaseResourceAsString(folder.getRoot().getPath());
		// With ranges off, the handler ignores Range headers, which serverIgnoringRange relies on.
		files.setAcceptRanges(acceptRanges);
		Server s = new Server();
		ServerConnector connector = new ServerConnector(s);
		// No port is set, so the connector takes a free one and url() asks it for the port.
		connector.setHost("127.0.0.1");
		s.addConnector(connector);
		s.setHandler(new Handler.Wrapper(files) {
			@Override
			public boolean handle(Request request, Response response, Callback callback) throws Exception {
				// Counted before delegating, so requests that fail, such as a missing file, count
				// too.
				requests.incrementAndGet();
				return super.handle(request, response, callback);
			}
		});
		s.start();
		return s;
	}
	
	private static URL url(Server s, String name) throws Exception {
		return new URL("http://127.0.0.1:" + ((ServerConnector)s.getConnectors()[0]).getLocalPort() + "/" + name);
	}
	
	private static HttpRandomAccessFile open(Server s, DataCache cache) throws Exception {
		return new HttpRandomAccessFile(url(s, "data.bin"), cache);
	}
	
	/** Reads n bytes at the current position and checks them against the file. */
	private static void assertReads(IRandomAccessFile f, int n) throws IOException {
		// The cast is fine here because positions in data.bin stay below 100000.
		int start = (int)f.pos();
		byte b[] = new byte[n];
		// Loops because a read may return fewer bytes than asked; a zero or negative result fails
		// the assertion instead of spinning.
		for (int read = 0; read < n; ) {
			int r = f.read(b, read, n - read);
			assertTrue(r > 0);
			read += r;
		}
		assertArrayEquals(Arrays.copyOfRange(data, start, start + n), b);
		assertEquals(start + n, f.pos());
	}
	
	private static byte[] readAll(String name) throws Exception {
		HttpRandomAccessFile f = new HttpRandomAccessFile(url(server, name), new DataCache(1 << 20));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte b[] = new byte[4096];
		// Reads until -1, with a fresh 1 MB cache per call, so earlier tests leave nothing cached.
		for (int r; (r = f.read(b, 0, b.length)) >= 0; ) out.write(b, 0, r);
		return out.toByteArray();
	}
	
	@Test
	public void open() throws Exception {
		assertEquals(data.length, new HttpRandomAccessFile(url(server, "data.bin")).length());
		assertThrows(IOException.class, () -> new HttpRandomAccessFile(url(server, "missing.bin")));
		assertEquals((1L << 31) + data.length, new HttpRandomAccessFile(url(server, "big.bin")).length());
		ServerConnector connector = (ServerConnector)server.getConnectors()[0];
		int connections = connector.getConnectedEndPoints().size();
		for (int i = 0; i < 10; i++) new HttpRandomAccessFile(url(server, "small.bin")).close();
		// Some slack is allowed: 10 opens must leave fewer than 5 extra endpoints connected.
		assertTrue("connections are closed or reused", connector.getConnectedEndPoints().size() < connections + 5);
	}
	
	@Test
	public void read() throws Exception {
		HttpRandomAccessFile f = open(server, new DataCache(1 << 20));
		// read() returns 0 to 255, while a byte is signed, hence the mask.
		assertEquals(data[0] & 0xFF, f.read());
		assertReads(f, 40000);
		assertArrayEquals(data, readAll("data.bin"));
		assertArrayEquals(Arrays.copyOf(data, 1000), readAll("small.bin"));
	}
	
	@Test
	public void seekAndSkip() throws Exception {
		HttpRandomAccessFile f = open(server, new DataCache(1 << 20));
		f.seek(100);
		assertReads(f, 10);
		f.skip(1000); //Short, skipped on the open stream
		assertReads(f, 10);
		f.seek(70000);
		assertReads(f, 10);
		f.seek(5);
		assertReads(f, 10);
		int before = requests.get();
		// Seeking 10 past the end leaves pos at the length, and the read then returns -1 without
		// touching the server.
		f.seek(data.length + 10);
		assertEquals(data.length, f.pos());
		assertEquals(-1, f.read());
		assertEquals("no request at the end", before, requests.get());
	}
	
	@Test
	public void serverIgnoringRange() throws Exception {
		HttpRandomAccessFile f = open(noRangeServer, new DataCache(1 << 20));
		f.seek(50000);
		assertReads(f, 20000);
		// A null cache, and a seek past the int range, on a server that ignores ranges.
		f = new HttpRandomAccessFile(url(noRangeServer, "big.bin"), null);
		f.seek(1L << 31);
		byte b[] = new byte[10];
		assertEquals(10, f.read(b, 0, 10));
		assertArrayEquals(Arrays.copyOf(data, 10), b);
	}
	
	@Test
	public void cache() throws Exception {
		// The cache holds three 16384-byte chunks. Seeks to 0, 16384 and 32768 cost 3 requests, 0
		// again is a hit, and 49152 is the 4th request, which evicts chunk 1, the least recently
		// used.
		HttpRandomAccessFile f = open(server, new DataCache(3 * 16384));
		int before = requests.get();
		for (int pos : new int[] { 0, 16384, 32768, 0, 49152 }) f.seek(pos);
		assertEquals("chunk 0 read again from the cache", before + 4, requests.get());
		f.seek(0);
		assertReads(f, 100);
		assertEquals("chunk 0 was used more recently than chunk 1", before + 4, requests.get());
		f.seek(16384);
		assertEquals("chunk 1 was dropped", before + 5, requests.get());
	}
	
	@Test
	public void write() throws Exception {
		HttpRandomAccessFile f = open(server, null);
		// Both forms of write are expected to throw IOException.
		assertThrows(IOException.class, () -> f.write(1));
		assertThrows(IOException.class, () -> f.write(new byte[1], 0, 1));
	}
	
}
