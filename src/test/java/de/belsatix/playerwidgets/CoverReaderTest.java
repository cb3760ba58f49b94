/*
 * Checks CoverReader under Robolectric. The first test fills an album folder one file at a time
 * and asserts after each step which image getCoverForPath picks, ending with a cover named after
 * the track. The second registers a PNG behind a media-store album-art URI and expects
 * getBitmapFromLibrary to decode it.
 */
package de.belsatix.playerwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoverReaderTest {
	@Rule public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void folderCoverFollowsTheDocumentedOrder() throws Exception {
		File album = temp.newFolder("Album");
		String path = album.getPath();
		// An empty folder and a path that does not exist both give null, here with a null track
		// name.
		assertNull(CoverReader.getCoverForPath(path, null));
		assertNull(CoverReader.getCoverForPath(new File(album, "missing").getPath(), null));

		// Each file added outranks the ones before it.
		String[] byRank = {"inlay.jpg", "scan cover.png", "Front.JPG", "Album.png", "folder.jpg", "cover.png", "AlbumArt.jpg"};
		// Each loop step asserts that the newest file wins, so byRank lists the precedence from
		// lowest to highest, and reordering it changes what the test demands.
		for (String name : byRank) {
			new File(album, name).createNewFile();
			assertEquals(new File(album, name), new File(CoverReader.getCoverForPath(path, "song.mp3")));
		}
		new File(album, "song.png").createNewFile();
		// A file named after the track with its extension dropped, song.png for song.mp3, outranks
		// every name in byRank.
		assertEquals(new File(album, "song.png"), new File(CoverReader.getCoverForPath(path, "/music/Album/song.mp3")));
		// A track name whose only dot stands in a folder has no extension to drop.
		assertEquals(new File(album, "song.png"), new File(CoverReader.getCoverForPath(path, "/music/Vol.2/song")));
	}

	@Test
	public void libraryArtIsReadFromTheMediaStore() throws Exception {
		Uri art = Uri.parse("content://media/external/audio/albumart/7");
		byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
		// The app icon serves as a real, decodable image for the registered URI, so a non-null
		// result means decoding succeeded.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(art, new ByteArrayInputStream(image));
		assertNotNull(CoverReader.getBitmapFromLibrary(RuntimeEnvironment.getApplication(), 7));
	}
}
