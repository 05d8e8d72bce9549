// Stand-in for Maps v2's BitmapDescriptor (renderer not rebuilt): a drawable resource or a
// coloured default pin, drawn by the plain map view with its tip at (x, y).
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class BitmapDescriptor {
	private final int resourceId;
	private final float hue;
	private Bitmap bitmap;

	BitmapDescriptor(int resourceId, float hue) {
		this.resourceId = resourceId;
		this.hue = hue;
	}

	public void draw(Canvas canvas, Resources res, float x, float y) {
		if (resourceId != 0 && bitmap == null)
			bitmap = BitmapFactory.decodeResource(res, resourceId);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, y - bitmap.getHeight(), null);
			return;
		}
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.HSVToColor(new float[] { hue, 1f, 1f }));
		float r = 10 * res.getDisplayMetrics().density;
		canvas.drawCircle(x, y - r, r, p);
	}
}
