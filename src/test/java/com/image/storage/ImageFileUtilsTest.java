/*
 * Checks ImageFileUtils' static file helpers against empty files that files() creates in the
 * myImage folder on external storage, and its package lookup against Robolectric's package
 * manager.
 */
package com.image.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageFileUtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final File dir = new File(Environment.getExternalStorageDirectory(), "myImage");

	private void files(String... names) throws Exception {
		dir.mkdirs();
		for (String name : names) {
			new File(dir, name).createNewFile();
		}
	}

	@Test
	public void getFileStatusTellsTempFromJpgByBaseName() throws Exception {
		assertEquals(0, ImageFileUtils.getFileStatus("a.jpg"));
		files("a.temp", "b.jpg", "c");
		// Status goes by base name: a.jpg gives 1 because a.temp exists, b.temp gives 2 because
		// b.jpg exists, and c.jpg gives 0 since a file named just c matches neither.
		assertEquals(1, ImageFileUtils.getFileStatus("a.jpg"));
		assertEquals(2, ImageFileUtils.getFileStatus("b.temp"));
		assertEquals(0, ImageFileUtils.getFileStatus("c.jpg"));
	}

	@Test
	public void renameImageFileDropsTheLastExtension() throws Exception {
		// A missing file gives null and the toast text 文件不存在.
		assertNull(ImageFileUtils.renameImageFile(context, "photo.jpg.temp"));
		assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());

		files("photo.jpg.temp");
		assertNull(ImageFileUtils.renameImageFile(context, "other.jpg.temp"));
		// Only the last extension is dropped: photo.jpg.temp becomes photo.jpg, and the returned
		// path is the renamed file's.
		assertEquals(new File(dir, "photo.jpg").getPath(), ImageFileUtils.renameImageFile(context, "photo.jpg.temp"));
		assertTrue(new File(dir, "photo.jpg").exists());
		assertFalse(new File(dir, "photo.jpg.temp").exists());
	}

	@Test
	public void deleteTempFileDeletesOnlyTheTempFileOfThatName() throws Exception {
		files("a.b.temp", "a.b.jpg", "a.temp", "a");
		// Files are added until a.b.temp is no longer the first entry listFiles returns, so the
		// test cannot pass by deleting whichever file is listed first.
		for (int i = 0; dir.listFiles()[0].getName().equals("a.b.temp"); i++) {
			files("other" + i + ".jpg");
		}
		ImageFileUtils.deleteTempFile("a.b.jpg");
		assertFalse(new File(dir, "a.b.temp").exists());
		assertTrue(new File(dir, "a.b.jpg").exists());
		// a.temp survives although its base name a is a prefix of a.b, so the match is on the
		// whole base name.
		assertTrue(new File(dir, "a.temp").exists());
		ImageFileUtils.deleteTempFile("c.jpg");
		assertTrue(new File(dir, "a.temp").exists());
	}

	@Test
	public void isPackageInstalledAsksThePackageManager() {
		assertTrue(ImageFileUtils.isPackageInstalled(context, context.getPackageName()));
		assertFalse(ImageFileUtils.isPackageInstalled(context, "com.example.absent"));
	}
}
