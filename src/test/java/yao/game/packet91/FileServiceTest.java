/*
 * Exercises FileService against Robolectric's application folders and external storage. Each test
 * builds its own service around the application. The zip bytes come from YaoGameActivityTest.zip,
 * and the bundled assets come from the app's own package.
 */
package yao.game.packet91;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FileService service = new FileService(app);

    private static String read(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    @Test
    public void namesAreAppendedAndReadBack() throws Exception {
        // saveName appends rather than overwrites, so "tom" then "ann" reads back as "tomann".
        service.saveName("tom");
        service.saveName("ann");
        assertEquals("tomann", service.getName());
    }

    @Test
    public void nameIsWrittenToExternalStorage() throws Exception {
        // The name lands in demosdcard.txt at the root of external storage.
        service.saveNameToSDCard("tom");
        assertEquals("tom", read(new File(Environment.getExternalStorageDirectory(), "demosdcard.txt")));
    }

    @Test
    public void foldersAreMadeAndDottedNamesAreFiles() {
        // mkdir takes a full path and makes the missing parents; isDir below takes a path relative
        // to the files folder.
        service.mkdir(app.getFilesDir() + "/a/b");
        assertTrue(new File(app.getFilesDir(), "a/b").isDirectory());
        assertTrue(service.isDir("a/b"));
        // A path with a dot in a folder name counts as a file.
        assertFalse(service.isDir("a.b/c"));
    }

    @Test
    public void unzipMakesFoldersAndSkipsEntriesThatLeaveTheFolder() throws Exception {
        File zip = new File(app.getCacheDir(), "t.zip");
        // The entry "../out.txt" would land outside the target folder, so Unzip must skip it while
        // still making "in/" and writing "in/a.txt".
        Files.write(zip.toPath(), YaoGameActivityTest.zip("in/", "", "in/a.txt", "a", "../out.txt", "x"));
        FileService.Unzip(zip.getPath(), app.getFilesDir() + "/t/");
        assertEquals("a", read(new File(app.getFilesDir(), "t/in/a.txt")));
        assertFalse(new File(app.getFilesDir(), "out.txt").exists());
    }

    @Test
    public void bundledAssetsAreCopiedToTheFilesFolder() throws Exception {
        // An empty asset path copies the whole bundled asset tree into the files folder.
        service.copyAllFiles("", "", app.getFilesDir() + "/");
        assertTrue(read(new File(app.getFilesDir(), "index.html")).contains("Yao Game"));
        // Copying an asset that does not exist creates no file.
        service.copyToData("", "missing.html");
        assertFalse(new File(app.getFilesDir(), "missing.html").exists());
    }

    @Test
    public void apkPathIsTheAppsPackageFile() {
        // For the app's own package name, the apk path is the package resource path.
        assertEquals(app.getPackageResourcePath(), service.getApkPath(app.getPackageName()));
    }
}
