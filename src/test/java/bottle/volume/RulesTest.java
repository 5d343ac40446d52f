/*
 * Robolectric tests check rules kept in three places: BottleCropView2, MainActivity1 and
 * CropActivityMunual2 each turn a photo by its EXIF orientation and each fit a bitmap to the
 * screen. Each test runs every copy on the same input so the copies stay alike, and
 * trimTransparent of CropActivityMunual2 is checked on its own.
 */
package bottle.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    // A 60x30 JPEG, dark on its left half, with the given EXIF orientation (null: no tag).
    static String tagged(String name, String orientation) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // Columns 0 to 29 of 60 are black, the rest white.
        for (int x = 0; x < 30; x++) for (int y = 0; y < 30; y++) bitmap.setPixel(x, y, Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        if (orientation != null) {
            // ExifInterface rewrites the tag into the saved JPEG; the pixels stay as drawn.
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        return file.getPath();
    }

    @Test
    public void exifOrientationSixTurnsThePhotoClockwise() throws Exception {
        // EXIF orientation 6 means the stored image must be turned 90 degrees clockwise to be
        // viewed upright.
        String path = tagged("six.jpg", "6");
        Bitmap[] turned = {
                BottleCropView2.correctOrientation(path, BitmapFactory.decodeFile(path)),
                MainActivity1.applyExifRotation(path, BitmapFactory.decodeFile(path)),
                CropActivityMunual2.applyExifRotation(path, BitmapFactory.decodeFile(path))};
        for (Bitmap bitmap : turned) {
            // Turning swaps the sides: 60x30 becomes 30x60.
            assertEquals(30, bitmap.getWidth());
            assertEquals(60, bitmap.getHeight());
            // The left half comes to the top.
            assertEquals(0, Color.red(bitmap.getPixel(15, 10)), 40);
            assertEquals(255, Color.red(bitmap.getPixel(15, 50)), 40);
        }
    }

    @Test
    public void exifOrientationOneOrNoTagLeavesThePhoto() throws Exception {
        for (String path : new String[]{tagged("one.jpg", "1"), tagged("none.jpg", null)}) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            // Without rotation each helper returns the same Bitmap instance, not a copy.
            assertSame(bitmap, BottleCropView2.correctOrientation(path, bitmap));
            assertSame(bitmap, MainActivity1.applyExifRotation(path, bitmap));
            assertSame(bitmap, CropActivityMunual2.applyExifRotation(path, bitmap));
        }
    }

    @Test
    public void fittingShrinksAWidePhotoToTheScreenWidthATallOneToItsHeightAndLeavesASmallOne() throws Exception {
        MainActivity1 main = Robolectric.buildActivity(MainActivity1.class).setup().get();
        // Not set up: fitToScreen works on an activity that was never created.
        CropActivityMunual2 crop = Robolectric.buildActivity(CropActivityMunual2.class).get();
        BottleCropView2 view = new BottleCropView2(main);
        // Each case is width, height, expected width, expected height: 640x200 is limited by the
        // 320 px width to 320x100, 100x940 by the 470 px height to 50x470, and 100x100 already
        // fits and is not enlarged.
        int[][] cases = {{640, 200, 320, 100}, {100, 940, 50, 470}, {100, 100, 100, 100}};
        for (int[] c : cases) {
            Bitmap[] fitted = {
                    main.fitToScreen(Bitmap.createBitmap(c[0], c[1], Bitmap.Config.ARGB_8888)),
                    crop.fitToScreen(Bitmap.createBitmap(c[0], c[1], Bitmap.Config.ARGB_8888)),
                    view.scaleToScreen(Bitmap.createBitmap(c[0], c[1], Bitmap.Config.ARGB_8888))};
            for (Bitmap bitmap : fitted) {
                assertEquals(c[2], bitmap.getWidth());
                assertEquals(c[3], bitmap.getHeight());
            }
        }
    }

    @Test
    public void trimTransparentCropsToTheOpaquePixels() {
        Bitmap bitmap = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap is fully transparent; the blue block covers x 10 to 19 and y 5 to
        // 24.
        for (int x = 10; x < 20; x++) for (int y = 5; y < 25; y++) bitmap.setPixel(x, y, Color.BLUE);
        Bitmap trimmed = CropActivityMunual2.trimTransparent(bitmap);
        assertEquals(10, trimmed.getWidth());
        assertEquals(20, trimmed.getHeight());
        // Its corners land at (0,0) and (9,19) of the 10x20 result.
        assertEquals(Color.BLUE, trimmed.getPixel(0, 0));
        assertEquals(Color.BLUE, trimmed.getPixel(9, 19));
        // With no opaque pixel there is nothing to trim.
        Bitmap clear = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
        // An all-transparent bitmap comes back at its full 50 px width.
        assertEquals(50, CropActivityMunual2.trimTransparent(clear).getWidth());
    }
}
