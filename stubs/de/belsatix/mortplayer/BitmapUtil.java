package de.belsatix.mortplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for the player apps' shared library, which no registry serves: decodes an image file
 * and scales it to the size the widgets draw their cover at.
 */
public class BitmapUtil {
	/**
	 * Returns the image at path scaled to fit width x height, keeping its aspect ratio when
	 * keepAspect is set, or null when the file can't be decoded.
	 */
	public static Bitmap loadResizedBitmap(String path, int width, int height, boolean keepAspect) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null)
			return null;

		if (keepAspect) {
			float scale = Math.min((float)width / bitmap.getWidth(), (float)height / bitmap.getHeight());
			width = Math.max(1, Math.round(bitmap.getWidth() * scale));
			height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
