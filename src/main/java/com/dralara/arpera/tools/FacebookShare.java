/*
 * Posts a bitmap with a caption to the Graph API "me/photos" edge asynchronously through the
 * Facebook SDK Request, and logs failures only.
 */
package com.dralara.arpera.tools;

import java.io.ByteArrayOutputStream;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

public class FacebookShare {

    /**
     * Uploads the picture as a PNG with its caption to the user's Facebook photos.
     */
    public static void UploadPhoto(Session session, Activity activity, Bitmap image, String caption) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the bytes.
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        Bundle params = new Bundle();
        params.putByteArray("source", stream.toByteArray());
        params.putString("message", caption);
        new Request(session, "me/photos", params, HttpMethod.POST, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                // Success does nothing; an error is only logged, and the caller is never told.
                if (response.getError() != null)
                    Log.e("Arpera", "Facebook photo upload failed: " + response.getError());
            }
        }).executeAsync();
    }
}
