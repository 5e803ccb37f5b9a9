/*
 * decodeBitmap reads the picture twice through the content resolver: once for its size only, then
 * for its pixels at a power-of-two reduction. encodeImage compresses that bitmap to JPEG at
 * quality 80 and Base64-encodes it as one unwrapped line.
 */
package com.priratix.ganzhixingclient.geo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the avatar picture the passenger chose, scaled down, and encodes it for upload.
 */
public class ImageUtils {
    private static final int MAX_SIDE = 480;

    public static Bitmap decodeBitmap(Context context, Uri uri) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        // Doubles the reduction until the longer side divided by it is at most MAX_SIDE. A
        // 4000×3000 picture gives 4000, 2000, 1000 and 500, then 250 at 16, so about 250×188
        // pixels.
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return decode(context, uri, options);
    }

    /** The picture as Base64 JPEG text. */
    public static String encodeImage(Context context, Uri uri) throws FileNotFoundException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        decodeBitmap(context, uri).compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Each pass opens a new stream because the first pass consumes its stream. The stream is
     * closed even when decoding throws, and a close error is ignored.
     */
    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
