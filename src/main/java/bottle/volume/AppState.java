/*
 * Process-wide static fields carry the chosen photo's path, its display scale ratios and bitmaps
 * between activities.
 */
package bottle.volume;

import android.graphics.Bitmap;

// The state the screens share.
public class AppState {
    public static String imagePath;
    public static double ratioWidth;
    public static double ratioHeight;
    public static Bitmap originalBitmap;
    public static Bitmap croppedBitmap;
}
