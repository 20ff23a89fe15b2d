/*
 * Tests Html5Package's static helpers: key storage, the device id and the user and password taken
 * from it, a queued unpack that rewrites HTML for the device width, and its file calls.
 * Html5Package keeps its state in static fields, so each test sets the fields it relies on and
 * restores those it changes.
 */
package yao.game.packet91;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Html5PackageTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void keysAreSetReadAndDeleted() {
		// The key calls go through s_context, so it must be set first.
		Html5Package.s_context = app;
		Html5Package.setKey("level", "3");
		assertEquals("3", Html5Package.getKey("level"));
		Html5Package.delKey("level");
		// A deleted key reads as an empty string, not null.
		assertEquals("", Html5Package.getKey("level"));
	}

	@Test
	public void deviceIdIsAUuidThatGivesUserAndPass() {
		// GetDeviceID reads phone state, so the permission is granted first.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		String id = Html5Package.GetDeviceID(app);
		assertEquals(id, UUID.fromString(id).toString());
		// In the UUID's 8-4-4-4-12 layout, index 18 is the third hyphen, so the user is the first
		// three groups and the password the last two.
		assertEquals(id.substring(0, 18), Html5Package.m_user);
		assertEquals(id.substring(19), Html5Package.m_pass);
	}

	@Test
	public void queuedUnpackRewritesHtmlForTheDeviceAndLeavesSoundOut() throws Exception {
		File assets = new File(app.getFilesDir(), "assets");
		assets.mkdirs();
		// Local version 6, so the startup flow asks for version 7 onward.
		Html5Package.WriteText(assets + "/v.html", "6\r\n");
		Files.write(new File(app.getCacheDir(), "7.zip").toPath(), YaoGameActivityTest.zip(
				"game.html", "<img width=160 src=a.png>\n</html>\n", "hit.mp3", "x"));
		// No server answers, so only the queued command below brings in version 7 from the 7.zip
		// already in the cache folder.
		YaoGameActivity.HomeURL = YaoGameActivityTest.closedUrl();
		// With m_deviceMet at 1000, a width of 160 in the HTML is rewritten to 142.
		Html5Package.m_deviceMet = 1000;
		Html5Package.PushCommand(3, 7);
		try {
			YaoGameActivity a = YaoGameActivityTest.start();
			assertEquals("7", YaoGameActivityTest.read(a, "v.html").trim());
			assertTrue(YaoGameActivityTest.read(a, "game.html").contains("width=142 "));
			// The mp3 entry in the zip is not unpacked.
			assertFalse(new File(assets, "hit.mp3").exists());
		} finally {
			// m_deviceMet is static, so it is set back for the other tests.
			Html5Package.m_deviceMet = 5620;
		}
	}

	@Test
	public void fileCalls() throws Exception {
		File dir = new File(app.getFilesDir(), "d/e");
		dir.mkdirs();
		// Non-ASCII text must survive the write and read.
		Html5Package.WriteText(dir + "/t.txt", "文本");
		assertEquals("文本", Html5Package.ReadText(dir + "/t.txt"));
		// A missing file reads as an empty string.
		assertEquals("", Html5Package.ReadText(dir + "/missing.txt"));
		// deleteDir removes a folder that still holds a subfolder and a file.
		assertTrue(Html5Package.deleteDir(app.getFilesDir() + "/d"));
		assertFalse(new File(app.getFilesDir(), "d").exists());

		assertEquals("html", Html5Package.getExtensionName("a.b.html"));
		// When nothing follows the last dot, the whole name comes back.
		assertEquals("a.", Html5Package.getExtensionName("a."));
		// round2 cuts to two decimals rather than rounding: 1.239 gives exactly 1.23, not 1.24.
		assertEquals(1.23f, Html5Package.round2(1.239), 0f);
	}
}
