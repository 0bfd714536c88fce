/*
 * Runs HttpConnectionManager.startDownloadWithTasks against an HttpServer on the loopback address.
 * Tasks map a folder path to a list of {file name, URL} pairs. The test then checks the files on
 * disk and the int[] progress messages that reach a main-looper Handler. Each test gets a fresh
 * server from startServer, and stopServer shuts it down afterwards.
 */
package com.dranolia.acode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Files of each folder fetched over HTTP from a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectionManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	HttpServer server;
	String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = ("body of " + path).getBytes("UTF-8");
			// Any path starting with /missing answers 404 and every other path answers 200, with a
			// body of "body of " followed by the path, so each saved file shows which URL it came
			// from.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void fetchesMissingFilesSkipsExistingAndLeavesNoFileOnFailure() throws Exception {
		File a = new File(tmp.getRoot(), "a");
		File b = new File(tmp.getRoot(), "b");
		a.mkdirs();
		// a1 already exists with other content, so the test can check that existing files are
		// skipped rather than fetched again.
		Files.write(new File(a, "a1").toPath(), "kept".getBytes("UTF-8"));
		Hashtable<String, ArrayList<String[]>> tasks = new Hashtable<String, ArrayList<String[]>>();
		tasks.put(a.getPath(), list(new String[]{"a1", base + "/a1"}, new String[]{"a2", base + "/a2"}));
		// b2 points at the 404 path, so the download of that file fails.
		tasks.put(b.getPath(), list(new String[]{"b1", base + "/b1"}, new String[]{"b2", base + "/missing"}));

		final List<int[]> progress = new ArrayList<int[]>();
		// Under Robolectric the main looper is paused, so the Handler only receives messages when
		// the polling loop below idles it.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				progress.add((int[]) msg.obj);
			}
		};
		HttpConnectionManager.startDownloadWithTasks(tasks, handler);
		long end = System.currentTimeMillis() + 20000;
		// The loop waits until three progress messages arrive, checking every 20 ms with a
		// 20-second wall-clock limit, and runs the queued main-looper messages after each sleep.
		while (progress.size() < 3 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}

		assertEquals("kept", read(new File(a, "a1")));
		assertEquals("body of /a2", read(new File(a, "a2")));
		assertEquals("body of /b1", read(new File(b, "b1")));
		// After the 404, no file is left behind, not even an empty one.
		assertFalse(new File(b, "b2").exists());
		assertEquals(3, progress.size());
		Set<String> seen = new HashSet<String>();
		for (int[] p : progress) {
			assertEquals(4, p.length);
			// The test expects element 0 and element 2 of every progress array to be 2, and
			// element 3 to take the values 1 or 2.
			assertEquals(2, p[0]);
			assertEquals(2, p[2]);
			seen.add(p[3] + "");
		}
		// a1 was skipped, so its folder reports only file 2; the other folder reports 1 and 2.
		assertEquals(new HashSet<String>(Arrays.asList("1", "2")), seen);
		// The third and last message is expected to carry 2 in all four positions.
		int[] last = progress.get(2);
		assertArrayEquals(new int[]{2, 2, 2, 2}, new int[]{last[0], last[1], last[2], last[3]});
	}

	static ArrayList<String[]> list(String[]... files) {
		return new ArrayList<String[]>(Arrays.asList(files));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
