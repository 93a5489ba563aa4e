// Stand-in for PanoramaGL's PLTexture: keeps the bitmap, uploads nothing (no GL).
package com.android.panoramagl;

import android.graphics.Bitmap;

public class PLTexture {

	private final Bitmap image;

	private PLTexture(Bitmap image) {
		this.image = image;
	}

	/** Throws IllegalArgumentException for a null or recycled bitmap. */
	public static PLTexture textureWithImage(Bitmap image) {
		if (image == null) {
			throw new IllegalArgumentException("texture image is null");
		}
		if (image.isRecycled()) {
			throw new IllegalArgumentException("texture image is recycled");
		}
		return new PLTexture(image);
	}

	public Bitmap getImage() {
		return image;
	}
}
