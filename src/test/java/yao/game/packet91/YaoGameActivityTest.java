/*
 * Runs YaoGameActivity end to end against a loopback HttpServer that plays the update server. Each
 * test maps paths to zip or version bytes, points HomeURL at the server and starts the activity.
 * It then waits for the WebView and checks the files unpacked under files/assets. The static
 * helpers are shared with Html5PackageTest and FileServiceTest.
 */
package yao.game.packet91;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class YaoGameActivityTest {

	/**
	 * The bundled game is version 1 and the server says 3, so 2.zip and then 3.zip are applied.
	 * index.html ends as version 3's, and two.html, which only 2.zip holds, is kept.
	 */
	@Test
	public void freshInstallIsUpdatedToTheServersVersion() throws Exception {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("/v.html", "3\r\n".getBytes());
		files.put("/2.zip", zip("index.html", "two", "two.html", "2"));
		files.put("/3.zip", zip("index.html", "three"));
		HttpServer server = serve(files);
		try {
			YaoGameActivity a = start();
			assertEquals("3", read(a, "v.html").trim());
			assertEquals("three", read(a, "index.html"));
			assertEquals("2", read(a, "two.html"));
			assertGameShows(a);
		} finally {
			server.stop(0);
		}
	}

	/**
	 * The download of 3.zip breaks, so version 2 stays and still shows. The next start reads 2
	 * locally and fetches only 3.zip, now whole.
	 */
	@Test
	public void brokenDownloadIsLeftForTheNextStart() throws Exception {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("/v.html", "3\r\n".getBytes());
		files.put("/2.zip", zip("index.html", "two"));
		files.put("/3.zip", null);
		HttpServer server = serve(files);
		try {
			YaoGameActivity a = start();
			assertEquals("2", read(a, "v.html").trim());
			assertEquals("two", read(a, "index.html"));
			assertGameShows(a);

			files.put("/3.zip", zip("index.html", "three"));
			a = start();
			assertEquals("3", read(a, "v.html").trim());
			assertEquals("three", read(a, "index.html"));
		} finally {
			server.stop(0);
		}
	}

	/** Serves the files on loopback at HomeURL; a path mapped to null is cut off mid-body. */
	private static HttpServer serve(Map<String, byte[]> files) throws IOException {
		// Port 0 lets the system choose a free port; the chosen port is then written into HomeURL.
		HttpServer server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = files.get(path);
			// containsKey tells a path mapped to null, which is cut off, from an unknown path,
			// which gets a 404.
			if (body == null && files.containsKey(path)) {
				// Length 0 asks for a chunked body; throwing after 100 bytes ends the exchange
				// without the closing chunk, so the client sees a broken download.
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(new byte[100]);
				exchange.getResponseBody().flush();
				throw new IOException("cut off");
			}
			// A length of -1 means no body, as a 404 has none.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		YaoGameActivity.HomeURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		return server;
	}

	@Test
	public void withoutServerTheBundledGameShows() throws Exception {
		// A port that was just closed refuses connections, so the server's version reads as 0 and
		// nothing is downloaded.
		YaoGameActivity.HomeURL = closedUrl();
		YaoGameActivity a = start();
		// Only the bundled game is unpacked, and it is version 1.
		assertEquals("1", read(a, "v.html").trim());
		assertTrue(read(a, "index.html").contains("Yao Game"));
		assertGameShows(a);
	}

	private static void assertGameShows(YaoGameActivity a) {
		String url = shadowOf(webView(a)).getLastLoadedUrl();
		// The game loads from the unpacked assets folder as a file URI.
		assertEquals(new File(a.getFilesDir(), "assets/index.html").toURI().toString(), url);
		System.out.println("The game shows: " + url);
	}

	static String read(Activity a, String name) throws Exception {
		return Files.readString(new File(a.getFilesDir(), "assets/" + name).toPath());
	}

	static String closedUrl() throws Exception {
		// Binding to port 0 and closing at once leaves a port with nothing listening.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/";
	}

	/** Starts the app and waits until the game shows. */
	static YaoGameActivity start() throws Exception {
		// setup runs onCreate, which starts the version thread, so the activity is not done yet.
		YaoGameActivity a = Robolectric.buildActivity(YaoGameActivity.class).setup().get();
		// The thread hands its work back with runOnUiThread, which runs only when the main looper
		// is idled inside await.
		await(() -> webView(a) != null);
		return a;
	}

	static WebView webView(Activity a) {
		// The WebView replaces the loading layout as the content view's first child.
		View v = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		return v instanceof WebView ? (WebView) v : null;
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 1000 tries of 10 ms each, about ten seconds, before the assert below fails.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** A zip of name, text pairs. */
	static byte[] zip(String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			// The arguments go in pairs, each entry name followed by its text, which is written as
			// UTF-8.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes("UTF-8"));
			}
		}
		return bytes.toByteArray();
	}
}
