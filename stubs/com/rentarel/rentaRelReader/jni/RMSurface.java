// Stands in for the native rendering SDK's render target: the bitmap a book draws a page into.
package com.rentarel.rentaRelReader.jni;

import android.graphics.Bitmap;

import java.io.IOException;

public class RMSurface {
	private final Bitmap m_bitmap;

	public RMSurface(Bitmap bitmap) throws IOException {
		this(bitmap, null, 0);
	}

	public RMSurface(Bitmap bitmap, String tag, int orientation) throws IOException {
		if (bitmap == null || !bitmap.isMutable()) {
			throw new IOException("A surface needs a mutable bitmap");
		}
		m_bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return m_bitmap;
	}
}
