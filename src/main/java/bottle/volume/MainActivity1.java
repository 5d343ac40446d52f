/*
 * Picks a bottle photo from the camera or a document picker, shows it fitted to the screen, and
 * isolates the largest shape in it with OpenCV. onActivityResult decodes the chosen file, rotates
 * it by its EXIF tag, and scales it with fitToScreen, which also records the scale in
 * AppState.ratioWidth and ratioHeight. The file path itself is stored in AppState.imagePath for
 * later screens. The detect button runs DetectTask, which masks the shown bitmap on a worker
 * thread, stores the result in AppState.croppedBitmap, and then swaps the layout for a
 * BottleCropView2. The camera target path survives recreation through onSaveInstanceState and
 * onCreate.
 */
package bottle.volume;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class MainActivity1 extends AppCompatActivity {
    /**
     * Public and static, so it outlives this instance; only the camera branch writes it.
     */
    public static String selectedImagePath;
    public ImageView photoView;
    /**
     * Request codes separate the two pickers in onActivityResult: 1 for the camera, 0 for the
     * document picker.
     */
    int cameraRequestCode = 1;
    private Uri cameraImageUri;
    /**
     * Set by createImageFile before the camera launches and read back when its result arrives.
     */
    private String cameraImagePath;
    int galleryRequestCode = 0;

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
                // With no orientation tag in the file, the default ORIENTATION_NORMAL (1) is
                // returned.
                return (Integer) getAttributeInt.invoke(exifInstance, new Object[]{tagOrientation, ExifInterface.ORIENTATION_NORMAL});
            }
        } catch (ClassNotFoundException e) {
            // This handler has no return, so it ends at the fallback return 1 below.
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
        return 1;
    }

    /**
     * Same EXIF correction as in CropActivityMunual2: the input bitmap is recycled on success and
     * returned untouched on out-of-memory or an unknown tag.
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
                // A vertical flip is made from a half turn plus a horizontal mirror.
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
                // Transverse is a quarter turn the other way followed by a mirror, the counterpart
                // of the transpose case.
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
            Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            bitmap.recycle();
            return oriented;
        } catch (OutOfMemoryError e2) {
            e2.printStackTrace();
            return bitmap;
        }
    }

    /**
     * Resolves a picker Uri to a file path through the MediaStore DATA column, or gives null when
     * no path can be read.
     */
    @SuppressLint("NewApi")
    private String getPathFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        String[] projection = new String[]{MediaStore.Images.Media.DATA};
        Cursor cursor;
        // SDK 19 itself takes the plain query branch below.
        // Only media documents carry a MediaStore id; other providers are asked for the path
        // themselves.
        if (Build.VERSION.SDK_INT > 19 && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            String wholeID = DocumentsContract.getDocumentId(uri);
            // The part after the first colon is used as the MediaStore _id, so "image:42" queries
            // _id 42.
            String id = wholeID.split(":")[1];
            String sel = "_id=?";
            // The id is bound as a selection argument instead of being pasted into the where
            // clause.
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, sel, new String[]{id}, null);
        } else {
            cursor = getContentResolver().query(uri, projection, null, null, null);
        }
        String path = null;
        try {
            // The NullPointerException catch covers both a null cursor from the provider and a
            // null DATA value; either way path stays null.
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index).toString();
            cursor.close();
        } catch (NullPointerException e) {
            if (cursor != null) cursor.close();
        }
        return path;
    }


    /**
     * Returns the DATA column of the first row, or the Uri's own path when the resolver gives no
     * cursor.
     */
    private String resolveDataPath(Uri uri, Activity activity) {
        Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);

        if (cursor == null) {
            return uri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            return cursor.getString(idx);
        }
    }

    /**
     * Both pickers return through onActivityResult, told apart by the request code; Cancel only
     * closes the dialog.
     */
    private void showImageSourceDialog() {
        final CharSequence[] options = {"Camera", "Gallery", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Image");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                Intent intent;
                if (options[item].equals("Camera")) {
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera intent is only sent when some app can handle it, so devices
                    // without a camera app do nothing.
                    if (intent.resolveActivity(MainActivity1.this.getPackageManager()) != null) {
                        File photoFile = null;
                        try {
                            // The file is made first because its path must be known before the
                            // camera writes to it; on IOException nothing is launched.
                            photoFile = MainActivity1.this.createImageFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (photoFile != null) {
                            // The authority must match the FileProvider declared in the manifest,
                            // or getUriForFile throws. The camera writes the full picture to
                            // EXTRA_OUTPUT.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MainActivity1.this, "bii.apd.volume.fileprovider", photoFile));
                            MainActivity1.this.startActivityForResult(intent, MainActivity1.this.cameraRequestCode);
                        }
                    }
                } else if (options[item].equals("Gallery")) {
                    // ACTION_OPEN_DOCUMENT, unlike a plain content pick, returns a Uri whose read
                    // grant can be made persistent in onActivityResult.
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    MainActivity1.this.startActivityForResult(intent, MainActivity1.this.galleryRequestCode);
                } else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private File createImageFile() throws IOException {
        // The random UUID prefix keeps names from colliding, and the app-specific pictures
        // directory needs no storage permission.
        File image = File.createTempFile(UUID.randomUUID().toString(), ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        this.cameraImagePath = image.getAbsolutePath();
        this.cameraImageUri = Uri.fromFile(image);
        return image;
    }

    /**
     * Same fitting as in CropActivityMunual2, but it also stores the final scale per axis in
     * AppState.
     */
    public Bitmap fitToScreen(Bitmap bitmap) {
        if (bitmap == null) {
            return bitmap;
        }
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
            int newHeight = newWidth * mbmpHeight / mbmpWidth;
            if (newHeight > maxHeight)
                newHeight = maxHeight;

            try {
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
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
        // The ratios are new size over original size; a 3000x4000 photo fitted to 1080x1440 gives
        // 0.36 on both axes, and an image that fits gives 1.0.
        AppState.ratioWidth = (double) bitmap.getWidth() / mbmpWidth;
        AppState.ratioHeight = (double) bitmap.getHeight() / mbmpHeight;
        return bitmap;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == this.cameraRequestCode) {

                // The stored value is a bare file path, so parse gives a Uri with no scheme whose
                // getPath returns that same path.
                Uri imageUri = Uri.parse(this.cameraImagePath);
                File file = new File(imageUri.getPath());
                try {
                    // Throws when the camera did not write the file.
                    new FileInputStream(file).close();
                    // Decoding, rotation and fitting run only after the existence check, so a
                    // cancelled or failed capture returns early here.
                    Bitmap originalImage = BitmapFactory.decodeFile(this.cameraImagePath);
                    originalImage = applyExifRotation(this.cameraImagePath, originalImage);
                    originalImage = fitToScreen(originalImage);
                    this.photoView.setImageBitmap(originalImage);
                    selectedImagePath = resolveDataPath(imageUri, this);
                    AppState.imagePath = selectedImagePath;
                } catch (IOException e) {
                    return;
                }
                // The scan adds the new photo to the media index; its completion callback does
                // nothing.
                MediaScannerConnection.scanFile(this, new String[]{imageUri.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });

        }
        if (requestCode == this.galleryRequestCode && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            // Keeps only the read and write grant bits, which is what takePersistableUriPermission
            // accepts; the grant then outlasts restarts.
            int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(uri, takeFlags);
            // A null path, e.g. for a document with no DATA column, leaves the current view and
            // AppState unchanged.
            String imagepath = getPathFromUri(uri);
            if (imagepath != null) {
                AppState.imagePath = imagepath;
                Bitmap originalImage = BitmapFactory.decodeFile(imagepath);
                originalImage = applyExifRotation(imagepath, originalImage);
                originalImage = fitToScreen(originalImage);
                this.photoView.setImageBitmap(originalImage);
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored for a camera result that arrives after the activity was recreated.
            this.cameraImagePath = savedInstanceState.getString("cameraImagePath");
        }
        // Loads the OpenCV native library in-process; it must run before any Mat is created in
        // DetectTask.
        OpenCVLoader.initDebug();
        setContentView(R.layout.activity_main1);
        // The picker opens as soon as the screen starts; its results arrive later, after photoView
        // has been assigned below.
        showImageSourceDialog();
        this.photoView = (ImageView) findViewById(R.id.cameraPhoto);
        ((Button) findViewById(R.id.bt_detectObject)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing to detect until a picture from the camera or gallery is shown.
                if (MainActivity1.this.photoView.getDrawable() == null) {
                    return;
                }
                // An empty Mat array is passed so that the Mat[] cast in doInBackground holds;
                // detectObject does not read its arguments.
                new DetectTask().execute(new Mat[0]);
            }
        });
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending camera file path across recreation, since the camera result may reach
        // a new instance.
        outState.putString("cameraImagePath", this.cameraImagePath);
    }

    /**
     * Raw AsyncTask: onPreExecute opens a progress dialog, doInBackground runs detectObject, and
     * onPostExecute hands its bitmap to showResult on the main thread.
     */
    public class DetectTask extends AsyncTask {
        boolean isStarted;
        ProgressDialog progressDialog;

        // Masks the shown photo with its largest detected contour.
        protected Bitmap detectObject(Mat... mats) {
            Mat mat;
            // The photo is taken from the view, so detection works on the rotated and
            // screen-fitted bitmap, not the original file.
            Bitmap bitmap = ((BitmapDrawable) MainActivity1.this.photoView.getDrawable()).getBitmap();
            Mat img = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC1);
            Utils.bitmapToMat(bitmap, img);
            mat = new Mat();
            Imgproc.cvtColor(img, mat, Imgproc.COLOR_BGR2GRAY);
            Mat normImg = new Mat();
            // A morphological opening with a 7x7 ellipse removes small bright details before edge
            // detection.
            Imgproc.morphologyEx(mat, normImg, Imgproc.MORPH_OPEN, Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(7.0, 7.0)));
            Mat cannyImg = new Mat();
            // Canny with thresholds 10 and 100 marks gradients above 100 as edges and keeps weaker
            // ones down to 10 only when linked to strong ones.
            Imgproc.Canny(normImg, cannyImg, 10.0, 100.0);
            Mat close2 = new Mat();
            // Blurring the edge map with a 9x13 kernel widens and joins broken edges, so
            // findContours sees closed outlines.
            Imgproc.GaussianBlur(cannyImg, close2, new Size(9.0, 13.0), 0.0);
            Mat hierarchy = new Mat();
            List<MatOfPoint> contours = new ArrayList<>();
            // RETR_TREE returns every contour, nested ones included, and CHAIN_APPROX_NONE keeps
            // every boundary point.
            Imgproc.findContours(close2, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_NONE);
            double maxVal = 0.0d;
            int maxValIdx = 0;
            for (int contourIdx = 0; contourIdx < contours.size(); contourIdx++) {
                double contourArea = Imgproc.contourArea(contours.get(contourIdx));
                // A strict comparison keeps the earliest contour on ties; with all areas 0, index
                // 0 stays selected.
                if (maxVal < contourArea) {
                    maxVal = contourArea;
                    maxValIdx = contourIdx;
                }
            }
            Mat mask = new Mat(close2.rows(), close2.cols(), CvType.CV_8UC1, Scalar.all(0.0d));
            // FILLED paints the inside of the chosen contour white, so the mask marks the whole
            // object, not just its outline.
            Imgproc.drawContours(mask, contours, maxValIdx, new Scalar(255.0d), Imgproc.FILLED);
            Mat out = new Mat(img.rows(), img.cols(), CvType.CV_8UC3);
            // Pixels outside the mask stay zero, which is fully transparent once the result
            // becomes an ARGB_8888 bitmap.
            img.copyTo(out, mask);
            Core.normalize(mask.clone(), mask, 0.0d, 255.0d, Core.NORM_MINMAX, CvType.CV_8UC1);
            Bitmap bmp = Bitmap.createBitmap(out.cols(), out.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(out, bmp);
            Mat mat2 = new Mat();
            Imgproc.cvtColor(out, mat2, Imgproc.COLOR_RGBA2BGR);
            return bmp;
        }

        protected void showResult(Bitmap resultBitmap) {
            MainActivity1.this.photoView.setImageBitmap(resultBitmap);
            // The masked bitmap is both shown and kept in AppState for the crop view that follows.
            AppState.croppedBitmap = resultBitmap;
            this.progressDialog.dismiss();
            final CharSequence[] options = {"Yes", "No"};
            final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity1.this);
            builder.setTitle("Do you want to further crop?");
            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Either answer replaces the layout with a new BottleCropView2 built on this
                    // activity.
                    if (options[item].equals("No")) {
                        MainActivity1.this.setContentView(new BottleCropView2(MainActivity1.this));
                    } else if (options[item].equals("Yes")) {
                        MainActivity1.this.setContentView(new BottleCropView2(MainActivity1.this));
                    }
                }
            });
            // The Handler is created on the main thread, where onPostExecute runs, so the question
            // appears there 2000 ms after the result is shown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            }, 2000);
        }

        protected Object doInBackground(Object[] params) {
            return detectObject((Mat[]) params);
        }

        protected void onPostExecute(Object o) {
            showResult((Bitmap) o);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            this.isStarted = true;
            // Shown before doInBackground starts, and dismissed in showResult once the masked
            // bitmap is ready.
            this.progressDialog = ProgressDialog.show(MainActivity1.this, "ProgressDialog", "Please wait");
        }
    }
}
