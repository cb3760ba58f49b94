/*
 * Finds cover art for a track in two independent ways: as a bitmap decoded from the media
 * library's album art for an album id, or as the path of an image file found in the track's
 * folder. getCoverForPath first tries an image named after the track file. It then tries a fixed
 * list of common cover names, then an image named after the folder. Finally it inspects all
 * JPG/PNG files in the folder, and returns null when nothing fits.
 */
package de.belsatix.playerwidgets;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

public class CoverReader {
	/**
	 * Returns null when the album has no art entry, or when opening or reading the stream fails,
	 * because both exceptions are swallowed below.
	 */
	public static Bitmap getBitmapFromLibrary(Context context, long albumId) {
		Bitmap artwork = null;
		
		Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
		Uri uri = ContentUris.withAppendedId(artworkUri, albumId);
		ContentResolver res = context.getContentResolver();
		try {
			InputStream in = res.openInputStream(uri);
			artwork = BitmapFactory.decodeStream(in);
			in.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		
		return artwork;
	}

	public static String getCoverForPath(String path, String fileName) {
		String coverFile = null;
		if (fileName != null) {
			Log.d("MortPlayer Widgets", "Track file name: " + fileName);
			// If fileName has no '/', the base name starts at index 0; otherwise the substring
			// keeps the slash itself.
			int start = fileName.lastIndexOf('/');
			if (start == -1)
				start = 0;
			int end = fileName.lastIndexOf('.');
			// The extension is dropped only when the last dot comes after the start: "song.mp3"
			// gives "song", while "a.b/song" has its dot before the slash and keeps the full
			// remainder.
			if (end < start)
				end = fileName.length();
			String baseFileName = fileName.substring(start, end);
			if (new File(path + "/" + baseFileName + ".jpg").exists())
				coverFile = path + "/" + baseFileName + ".jpg";
			else if (new File(path + "/" + baseFileName + ".png").exists())
				coverFile = path + "/" + baseFileName + ".png";
			if (coverFile != null)
				return coverFile;
		}
		
		if (new File(path + "/AlbumArt.jpg").exists())
			coverFile = path + "/AlbumArt.jpg";
		else if (new File(path + "/AlbumArt.png").exists())
			coverFile = path + "/AlbumArt.png";
		else if (new File(path + "/cover.jpg").exists())
			coverFile = path + "/cover.jpg";
		else if (new File(path + "/cover.png").exists())
			coverFile = path + "/cover.png";
		else if (new File(path + "/folder.jpg").exists())
			coverFile = path + "/folder.jpg";
		else {
			// path must contain a '/', because substring(-1) throws; the result keeps the slash,
			// so "/music/Abbey" looks for "/music/Abbey/Abbey.jpg".
			String lastPart = path.substring(path.lastIndexOf('/'));
			if (new File(path + lastPart + ".jpg").exists())
				coverFile = path + lastPart + ".jpg";
			else if (new File(path + lastPart + ".png").exists())
				coverFile = path + lastPart + ".png";
			else {
				FilenameFilter ff = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						// Matching is case-insensitive, so "FRONT.JPG" is accepted too.
						name = name.toLowerCase();
						return name.endsWith(".jpg") ||
							   name.endsWith(".png");
					}
				};
				// listFiles yields null if the path is not a readable directory, which leaves
				// coverFile null.
				File[] filesInPath = new File(path).listFiles(ff);
				if (filesInPath != null && filesInPath.length == 1)
					coverFile = filesInPath[0].getAbsolutePath();
				else if (filesInPath != null && filesInPath.length > 1) {
					// With several images, the first name containing "front" in listing order
					// wins.
					for (File file : filesInPath) {
						if (file.getName().toLowerCase().contains("front")) {
							coverFile = file.getAbsolutePath();
							break;
						}
					}
					if (coverFile == null)
						for (File file : filesInPath) {
							if (file.getName().toLowerCase().contains("cover"))
								coverFile = file.getAbsolutePath();
						}
				}
			}
		}
		
		return coverFile;
	}
}
