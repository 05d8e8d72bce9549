package com.dralara.arpera.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class BitmapUtils {

    /**
     * Centered square of the picture with corners rounded by radius px on transparent corners;
     * a radius of half the side or more gives a circle.
     */
    public static Bitmap romainGuy(Bitmap image, int radius) {
        int side = Math.min(image.getWidth(), image.getHeight());
        Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        m.setTranslate((side - image.getWidth()) / 2f, (side - image.getHeight()) / 2f);
        shader.setLocalMatrix(m);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        float r = Math.min(radius, side / 2f);
        new Canvas(output).drawRoundRect(new RectF(0, 0, side, side), r, r, paint);
        return output;
    }
}
