// Small replacement for the gallery's com.android.camera.CropImage activity: crops the largest
// centred aspectX:aspectY rectangle of the "data" image (scaled to outputX/outputY if given),
// writes it as JPEG to the "output" Uri and finishes with RESULT_OK (RESULT_CANCELED on failure).
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		Uri out = in.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		int result = RESULT_CANCELED;
		try {
			Bitmap src = decode(in.getData());
			// A missing output Uri cancels here; the gallery's activity can instead return the
			// bitmap in the "data" extra when "return-data" is set.
			if (src != null && out != null) {
				write(crop(src, in), out);
				result = RESULT_OK;
			}
		} catch (Exception e) {
			Log.e("CropImage", e.toString());
		}
		setResult(result, result == RESULT_OK ? new Intent().setData(out) : null);
		finish();
	}

	/**
	 * Takes the centred box with no user input; the gallery's activity lets the user move and
	 * resize it.
	 */
	private Bitmap crop(Bitmap src, Intent in) {
		int w = src.getWidth(), h = src.getHeight();
		int ax = in.getIntExtra("aspectX", 0), ay = in.getIntExtra("aspectY", 0);
		int cw = w, ch = h;
		if (ax > 0 && ay > 0) {
			if ((long) w * ay > (long) h * ax)
				cw = (int) ((long) h * ax / ay);
			else
				ch = (int) ((long) w * ay / ax);
		}
		Bitmap b = Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, Math.max(cw, 1), Math.max(ch, 1));
		int ox = in.getIntExtra("outputX", 0), oy = in.getIntExtra("outputY", 0);
		return ox > 0 && oy > 0 ? Bitmap.createScaledBitmap(b, ox, oy, true) : b;
	}

	private Bitmap decode(Uri uri) throws IOException {
		if (uri == null)
			return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		InputStream is = open(uri);
		BitmapFactory.decodeStream(is, null, o);
		is.close();
		o.inJustDecodeBounds = false;
		o.inSampleSize = 1;
		while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > 2048)
			o.inSampleSize *= 2;
		is = open(uri);
		try {
			return BitmapFactory.decodeStream(is, null, o);
		} finally {
			is.close();
		}
	}

	private InputStream open(Uri uri) throws IOException {
		if ("file".equals(uri.getScheme()))
			return new FileInputStream(uri.getPath());
		return getContentResolver().openInputStream(uri);
	}

	private void write(Bitmap b, Uri uri) throws IOException {
		OutputStream os = "file".equals(uri.getScheme()) ? new FileOutputStream(new File(uri.getPath()))
				: getContentResolver().openOutputStream(uri);
		try {
			b.compress(Bitmap.CompressFormat.JPEG, 90, os);
		} finally {
			os.close();
		}
	}
}
