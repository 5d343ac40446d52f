/*
 * Shows a photo masked by a hand-drawn outline and turns its pixel count into a millilitre figure.
 * onCreate loads the picture named by AppState.imagePath, corrects its EXIF orientation with
 * applyExifRotation, and shrinks it to the display with fitToScreen. It then fills the polygon
 * from BottleCropView2.points on a screen-sized bitmap and draws the photo over it with a
 * Porter-Duff mode. The result is kept in AppState.originalBitmap, and its non-zero pixels are
 * counted and scaled by AppState.ratioWidth / AppState.ratioHeight. The next button and the back
 * key both clear back to the app's launch activity.
 */
package bottle.volume;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

public class CropActivityMunual2 extends AppCompatActivity {
    ImageView imageView;
    /**
     * Read once, when the activity object is built, so it holds whatever path AppState had at that
     * moment.
     */
    String imagePath = AppState.imagePath;
    boolean cropMode;
    ScrollView scrollView;
    Button nextButton;
    TextView volumeText;
    /**
     * Counts the non-zero pixels of the masked bitmap; it starts at 0 and is filled once in
     * onCreate.
     */
    double pixelCount;
    double volume;

    // Reads the EXIF orientation tag through reflection; 1 means "normal".
    private static int readExifOrientation(String imagePath) {
        try {
            if (Build.VERSION.SDK_INT >= 5) {
                Class<?> exifClass = Class.forName("android.media.ExifInterface");
                Constructor<?> exifConstructor = exifClass.getConstructor(new Class[]{String.class});
                Object exifInstance = exifConstructor.newInstance(new Object[]{imagePath});
                Method getAttributeInt = exifClass.getMethod("getAttributeInt", new Class[]{String.class, Integer.TYPE});
                Field tagOrientationField = exifClass.getField("TAG_ORIENTATION");
                String tagOrientation = (String) tagOrientationField.get(null);
                // ORIENTATION_NORMAL is passed as the default, so a file without the tag reads as
                // 1, the same value the failure paths return.
                return (Integer) getAttributeInt.invoke(exifInstance, new Object[]{tagOrientation, ExifInterface.ORIENTATION_NORMAL});
            }
        } catch (ClassNotFoundException e) {
            // Unlike the other handlers this one does not return, so control reaches the final
            // return 1 below.
            e.printStackTrace();
        } catch (SecurityException e2) {
            e2.printStackTrace();
            return 1;
        } catch (NoSuchMethodException e3) {
            e3.printStackTrace();
            return 1;
        } catch (IllegalArgumentException e4) {
            e4.printStackTrace();
            return 1;
        } catch (InstantiationException e5) {
            e5.printStackTrace();
            return 1;
        } catch (IllegalAccessException e6) {
            e6.printStackTrace();
            return 1;
        } catch (InvocationTargetException e7) {
            e7.printStackTrace();
            return 1;
        } catch (NoSuchFieldException e8) {
            e8.printStackTrace();
            return 1;
        }
        // Reached on SDK levels below 5 and after a ClassNotFoundException.
        return 1;
    }

    // Crops the bitmap to the area holding non-transparent pixels.
    public static Bitmap trimTransparent(Bitmap bmp) {
        int imgHeight = bmp.getHeight();
        int imgWidth = bmp.getWidth();
        // Each bound starts at the full size, so the first non-zero pixel found always replaces
        // it.
        int top = imgHeight;
        int bottom = imgHeight;
        int left = imgWidth;
        int right = imgWidth;
        for (int i = 0; i < imgWidth; i++) {
            for (int j = 0; j < imgHeight; j++) {
                if (bmp.getPixel(i, j) != 0) {
                    if (i < left) {
                        left = i;
                    }
                    // right and bottom hold distances from the far edge, not coordinates, so they
                    // shrink toward the last non-zero column and row.
                    if (imgWidth - i < right) {
                        right = imgWidth - i;
                    }
                    if (j < top) {
                        top = j;
                    }
                    if (imgHeight - j < bottom) {
                        bottom = imgHeight - j;
                    }
                }
            }
        }

        // With no non-zero pixel there is nothing to trim, and the bitmap is returned as it is.
        if (left == imgWidth) {
            return bmp;
        }
        // Width works out to last column minus left plus 1; e.g. width 10 with content in columns
        // 2 to 5 gives left 2, right 5, width 10-2-5+1 = 4.
        return Bitmap.createBitmap(bmp, left, top, (imgWidth - left) - right + 1, (imgHeight - top) - bottom + 1);
    }

    /**
     * Returns the bitmap turned upright per its EXIF tag; on success the input bitmap is recycled,
     * so callers must use only the returned one.
     */
    public static Bitmap applyExifRotation(String imagePath, Bitmap bitmap) {
        int orientation = readExifOrientation(imagePath);
        if (orientation == ExifInterface.ORIENTATION_NORMAL) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180.0f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180.0f);
                // A vertical flip is built as a 180-degree turn followed by a horizontal mirror,
                // which gives the same result.
                matrix.postScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90.0f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90.0f);
                break;
            default:
                return bitmap;
        }
        try {
            // The final true asks for bilinear filtering while the matrix is applied, which
            // softens 90-degree turns less than mirrors.
            Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            bitmap.recycle();
            return oriented;
        } catch (OutOfMemoryError e2) {
            e2.printStackTrace();
            return bitmap;
        }
    }

    /**
     * Shrinks a bitmap that is wider or taller than the display, keeping its aspect ratio; a
     * bitmap that already fits is returned unchanged.
     */
    public Bitmap fitToScreen(Bitmap bitmap) {
        if (bitmap == null) {
            return bitmap;
        }
        // The system resources report the whole display, not this window, so the limits include
        // the status and navigation bar areas.
        Resources myResources = Resources.getSystem();
        DisplayMetrics myMetrics = myResources.getDisplayMetrics();
        int maxWidth = myMetrics.widthPixels;
        int maxHeight = myMetrics.heightPixels;
        int mbmpWidth = bitmap.getWidth();
        int mbmpHeight = bitmap.getHeight();
        int screenWidth = maxWidth;
        int screenHeight = maxHeight;
        // The height is only fitted when the width did not need scaling.
        boolean flag = true;
        if (mbmpWidth > screenWidth) {
            flag = false;

            int newWidth = maxWidth;
            // Integer division truncates; a 3000x4000 image on a 1080x1920 screen becomes 1080 x
            // 1080*4000/3000 = 1080x1440.
            int newHeight = newWidth * mbmpHeight / mbmpWidth;
            if (newHeight > maxHeight)
                newHeight = maxHeight;

            try {
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A tall, narrow image, e.g. 800x3000 on 1080x1920, takes this branch and becomes
        // 1920*800/3000 = 512 wide by 1920 high.
        if (flag && mbmpHeight > screenHeight) {
            int newHeight = maxHeight;
            int newWidth = newHeight * mbmpWidth / mbmpHeight;
            if (newWidth > maxWidth) newWidth = maxWidth;
            try {
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * super is not called, so instead of just closing this screen the back key restarts the app's
     * launch activity and clears the activities above it.
     */
    public void onBackPressed() {
        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mStartActivity);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_munual2);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // getBoolean gives false when the "crop" key is absent, so outside-the-outline mode is
            // the default.
            cropMode = b.getBoolean("crop");
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        } catch (Exception e) {

        }
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        this.scrollView = ((ScrollView) findViewById(R.id.sv1));
        volumeText = (TextView) findViewById(R.id.tvVolumeLeft);
        this.imageView = ((ImageView) findViewById(R.id.our_imageview));
        this.nextButton = (Button)findViewById(R.id.btnNext);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The shared path and scale ratios are cleared before the restart, so the next run
                // starts with no image chosen.
                AppState.imagePath = "";
                AppState.ratioWidth = 0.0;
                AppState.ratioHeight = 0.0;
                Intent mStartActivity = CropActivityMunual2.this.getBaseContext().getPackageManager().getLaunchIntentForPackage(CropActivityMunual2.this.getBaseContext().getPackageName());
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                CropActivityMunual2.this.startActivity(mStartActivity);
            }
        });
        // The three steps must run in this order: EXIF rotation needs the file path and full
        // bitmap, and fitting works on the upright image.
        Bitmap originalImage = BitmapFactory.decodeFile(imagePath);
        originalImage = applyExifRotation(imagePath, originalImage);
        originalImage = fitToScreen(originalImage);
        // The canvas is screen-sized and the photo is drawn at its top-left, so outline points and
        // image pixels share one coordinate space.
        Bitmap bitmap =  Bitmap.createBitmap(width, height, originalImage.getConfig());
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Path path = new Path();
        // Points are joined in list order with straight segments; drawPath with the default fill
        // style closes and fills the shape.
        for (int i = 0; i < BottleCropView2.points.size(); i++) {
            path.lineTo(BottleCropView2.points.get(i).x, BottleCropView2.points.get(i).y);
        }
        // The default paint is opaque black, so the filled outline marks the destination pixels
        // that the Porter-Duff mode then tests.
        canvas.drawPath(path, paint);
        // Keep the image inside the drawn path, or everything outside it.
        if (cropMode) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        } else {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        }
        // SRC_IN keeps photo pixels only where the outline was drawn; SRC_OUT keeps them only
        // where the canvas is still transparent.
        canvas.drawBitmap(originalImage, 0.0f, 0.0f, paint);
        int[] allPixels = new int[(bitmap.getHeight() * bitmap.getWidth())];
        bitmap.getPixels(allPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        AppState.originalBitmap = bitmap;
        // Count the non-transparent pixels.
        for (int pixel : allPixels) {
            // Every pixel adds one and any pixel equal to 0 (fully transparent) takes it back, so
            // only covered pixels remain counted.
            pixelCount++;
            if (pixel == 0) {
                pixelCount--;
            }
        }
        // The view gets a trimmed copy, while AppState keeps the full screen-sized bitmap.
        imageView.setImageBitmap(trimTransparent(bitmap));
        // In the flow shown, ratioWidth and ratioHeight come from fitToScreen in MainActivity1;
        // equal scaling, e.g. 0.54 and 0.54, leaves the count unchanged.
        volume = (AppState.ratioWidth / AppState.ratioHeight) * pixelCount;
        // The pattern always prints two decimals, e.g. 1234.5 shows as "1234.50".
        DecimalFormat f = new DecimalFormat("#.00");
        String volumeString = f.format(volume);
        volumeText.setText(volumeString + " ml");
        // Posting defers the scroll until after layout, when the content height is known, so
        // scrolling to the bottom reaches the volume text.
        scrollView.post(new Runnable() {
            public void run() {
                CropActivityMunual2.this.scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }
}
