// Stand-in for the device vendor's framework: its image loading is the platform's BitmapFactory.
package com.htc.util.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtil {
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
