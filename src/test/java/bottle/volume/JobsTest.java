/*
 * Robolectric tests walk the app as a user would. Launching shows the Add Image chooser, and
 * Gallery or Camera brings in a photo that MainActivity1 shows fitted to the screen. Detection
 * masks the bottle and asks about further cropping, BottleCropView2 closes a finger trace into an
 * outline, and CropActivityMunual2 turns the crop or inverse crop into a millilitre figure. Photos
 * are JPEGs drawn by photo, the media store is faked by MediaStoreProvider, and picker and camera
 * results are fed back through ShadowActivity.receiveResult. The screens meet through the static
 * AppState fields and the static BottleCropView2.points, so clearState runs before each test and
 * tests set imagePath and the ratios before launching.
 */
package bottle.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    // The media store's part: answers the _data column for the one _id it holds, or for a plain
    // query of a document, as another provider does.
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static because Robolectric.setupContentProvider creates the provider itself;
         * pickFromGallery sets both before registering it, and they stay until its next call.
         */
        static String id;
        static String path;

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            // && binds tighter than ||, so a row comes back for any query with no selection, or
            // for selection "_id=?" whose first argument equals id; with id "7", a query for _id 7
            // gets the path and one for 8 gets an empty cursor.
            if (selection == null || "_id=?".equals(selection) && args[0].equals(id)) cursor.addRow(new Object[]{path});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void clearState() {
        // AppState's fields are static and can outlive one test in the same sandbox, so each test
        // starts with no path, zero ratios and no cropped bitmap.
        AppState.imagePath = null;
        AppState.ratioWidth = 0;
        AppState.ratioHeight = 0;
        AppState.croppedBitmap = null;
    }

    // Starts the launcher activity as the device does, from the package's launch intent.
    @SuppressWarnings("unchecked")
    static Activity launch() throws ClassNotFoundException {
        // Resolves the MAIN/LAUNCHER activity from the manifest rather than naming MainActivity1;
        // if none were declared the intent would be null and the next line would throw.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("bottle.volume");
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start and resume and makes the activity visible, so a dialog shown
        // during start-up is already up when this returns.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    // A JPEG of a dark bottle on a light ground, written to the file.
    static File photo(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(230, 230, 220));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(40, 60, 40));
        // Sizes scale with the bitmap: for 200x300 the body covers x 60 to 140 and y 60 to 270,
        // the neck x 90 to 110 and y 24 to 60, so (100,150) is dark and (5,5) is background.
        canvas.drawRect(width * 0.3f, height * 0.2f, width * 0.7f, height * 0.9f, paint);
        canvas.drawRect(width * 0.45f, height * 0.08f, width * 0.55f, height * 0.2f, paint);
        // The camera test writes into the app's external Pictures folder, which may not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG is lossy, so colours come back only near the drawn ones, and the tests compare
            // with thresholds.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    static void chooseFromChooser(int item) {
        // Items are 0 Camera, 1 Gallery, 2 Cancel, in the order startShowsTheAddImageChooser
        // checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    // Gallery, and the picker answers with the document "image:7" of the media store.
    static MainActivity1 pickFromGallery(File file, int resultCode) throws Exception {
        return pickFromGallery(file, resultCode, DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:7"));
    }

    static MainActivity1 pickFromGallery(File file, int resultCode, Uri document) throws Exception {
        MediaStoreProvider.id = "7";
        MediaStoreProvider.path = file.getPath();
        // Registered under the media authority, so queries the app sends to the media store reach
        // this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MainActivity1 activity = (MainActivity1) launch();
        chooseFromChooser(1);
        // Choosing Gallery must have started a document picker for a result; its intent is reused
        // below so the result matches that request.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.intent.action.OPEN_DOCUMENT", picker.intent.getAction());
        Intent result = new Intent().setData(document)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Delivers the result to the activity's onActivityResult under the request code of that
        // intent.
        shadowOf(activity).receiveResult(picker.intent, resultCode, result);
        return activity;
    }

    static Bitmap shown(ImageView view) {
        // Null when the view shows nothing; otherwise the drawable is taken to be a
        // BitmapDrawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static void touch(View view, int action, int x, int y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs whatever the click posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Traces the rectangle (20,20)-(120,80) clockwise in 12 points and comes back near its start.
    static BottleCropView2 traceRectangle(Activity activity) {
        BottleCropView2 view = new BottleCropView2(activity);
        activity.setContentView(view);
        // The down point and the ten moves give 11 points; the last move, one pixel from the
        // start, becomes the twelfth, which the trace test expects to equal the first.
        touch(view, MotionEvent.ACTION_DOWN, 20, 20);
        int[][] corners = {{70, 20}, {120, 20}, {120, 50}, {120, 80}, {70, 80}, {20, 80}, {20, 60}, {20, 40}, {20, 30}, {20, 25}};
        for (int[] p : corners) touch(view, MotionEvent.ACTION_MOVE, p[0], p[1]);
        touch(view, MotionEvent.ACTION_MOVE, 21, 21);
        return view;
    }

    @Test
    public void startShowsTheAddImageChooser() throws Exception {
        Activity activity = launch();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = chooser.getListView();
        // Printing is only for the run log; the asserts below check the same values.
        System.out.println(shadowOf(chooser).getTitle() + ": " + items.getAdapter().getItem(0) + ", "
                + items.getAdapter().getItem(1) + ", " + items.getAdapter().getItem(2));
        assertTrue(activity instanceof MainActivity1);
        assertEquals("Add Image", shadowOf(chooser).getTitle().toString());
        assertEquals(3, items.getAdapter().getCount());
        assertEquals("Camera", items.getAdapter().getItem(0));
        assertEquals("Gallery", items.getAdapter().getItem(1));
        assertEquals("Cancel", items.getAdapter().getItem(2));
        // Cancel must close the chooser.
        chooseFromChooser(2);
        assertFalse(chooser.isShowing());
    }

    @Test
    public void galleryShowsThePickedPhotoFittedAndKeepsItsPath() throws Exception {
        File file = photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.jpg"), 640, 200);
        MainActivity1 activity = pickFromGallery(file, Activity.RESULT_OK);
        Bitmap bitmap = shown(activity.photoView);
        // 640x200 is fitted to the 320 px wide screen: both sides halve to 320x100, and the same
        // factor 0.5 is kept as ratioWidth and ratioHeight.
        assertEquals(320, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
        assertEquals(file.getPath(), AppState.imagePath);
        assertEquals(0.5, AppState.ratioWidth, 1e-9);
        assertEquals(0.5, AppState.ratioHeight, 1e-9);

        // Cleared by hand, since pickFromGallery launches a new activity without clearState
        // running again.
        AppState.imagePath = null;
        activity = pickFromGallery(file, Activity.RESULT_CANCELED);
        // A cancelled picker leaves the view empty and sets no path.
        assertNull(shown(activity.photoView));
        assertNull(AppState.imagePath);

        // A document of another provider, here a download with a plain number as its id.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "com.android.providers.downloads.documents");
        activity = pickFromGallery(file, Activity.RESULT_OK, DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "7"));
        assertEquals(320, shown(activity.photoView).getWidth());
        assertEquals(file.getPath(), AppState.imagePath);
    }

    @Test
    public void cameraShowsTheShotFittedAndKeepsItsPath() throws Exception {
        ComponentName camera = new ComponentName("camera.app", "camera.app.Camera");
        // A fake camera with an IMAGE_CAPTURE filter in the default category, so the capture
        // intent resolves to an activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter("android.media.action.IMAGE_CAPTURE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);
        // The last shot comes back after the activity was recreated, as on a rotation.
        for (int run = 0; run < 3; run++) {
            // Run 0 cancels; runs 1 and 2 return OK, and run 2 also recreates the activity before
            // the result arrives.
            int resultCode = run == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
            ActivityController<MainActivity1> controller = Robolectric.buildActivity(MainActivity1.class).setup();
            MainActivity1 activity = controller.get();
            chooseFromChooser(0);
            ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
            // The shot's target travels as the output extra; with the FileProvider in use here the
            // uri path is the file's absolute path, so new File(output.getPath()) finds the file.
            Uri output = shot.intent.getParcelableExtra("output");
            assertEquals("bii.apd.volume.fileprovider", output.getAuthority());
            File file = new File(output.getPath());
            assertEquals(activity.getExternalFilesDir("Pictures"), file.getParentFile());
            // The camera result carries no data, so the file must already hold the shot; 200x940
            // is height-limited, and 470/940 = 0.5 gives 100x470.
            photo(file, 200, 940);
            // The result then reaches the new instance, so the shot's path has to survive the
            // recreation.
            if (run == 2) activity = controller.recreate().get();
            shadowOf(activity).receiveResult(shot.intent, resultCode, null);
            if (resultCode == Activity.RESULT_OK) {
                assertEquals(100, shown(activity.photoView).getWidth());
                assertEquals(470, shown(activity.photoView).getHeight());
                assertEquals(file.getPath(), AppState.imagePath);
            } else {
                assertNull(shown(activity.photoView));
                assertNull(AppState.imagePath);
            }
        }
    }

    @Test
    public void detectObjectMasksTheBottleAndOffersFurtherCrop() throws Exception {
        // With the chooser cancelled there is no picture, and detection does not start.
        Activity empty = launch();
        chooseFromChooser(2);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        empty.findViewById(R.id.bt_detectObject).performClick();
        // No new dialog appeared, so the latest one is still the chooser.
        assertSame(chooser, ShadowAlertDialog.getLatestAlertDialog());

        File file = photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "bottle.jpg"), 200, 300);
        MainActivity1 activity = pickFromGallery(file, Activity.RESULT_OK);
        activity.findViewById(R.id.bt_detectObject).performClick();
        // Detection finishes off the main thread: poll up to 500 times 10 ms, about 5 s, idling
        // the main looper so posted results are applied, until croppedBitmap is set.
        for (int i = 0; i < 500 && AppState.croppedBitmap == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap masked = shown(activity.photoView);
        assertSame(AppState.croppedBitmap, masked);
        // The 200x300 photo fits unscaled; (100,150) lies in the bottle body and must stay opaque
        // and dark, while (5,5) on the light ground must be cleared to transparent.
        assertEquals(Color.alpha(masked.getPixel(100, 150)), 255);
        assertTrue(Color.red(masked.getPixel(100, 150)) < 100);
        assertEquals(0, Color.alpha(masked.getPixel(5, 5)));
        // At this point the latest dialog is the progress dialog, already dismissed.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(progress.isShowing());

        // Advancing the main looper's clock two seconds lets the delayed question appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog crop = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(progress, crop);
        assertEquals("Do you want to further crop?", shadowOf(crop).getTitle().toString());
        assertEquals("Yes", crop.getListView().getAdapter().getItem(0));
        assertEquals("No", crop.getListView().getAdapter().getItem(1));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Yes replaces the content with a BottleCropView2; No also leads to a BottleCropView2, but
        // a new instance.
        shadowOf(crop).clickOnItem(0);
        View yes = content.getChildAt(0);
        assertTrue(yes instanceof BottleCropView2);
        shadowOf(crop).clickOnItem(1);
        assertTrue(content.getChildAt(0) instanceof BottleCropView2);
        assertNotSame(yes, content.getChildAt(0));
    }

    @Test
    public void traceClosesNearItsStartOrOnLiftAfterMoreThanTwelvePoints() throws Exception {
        // A 200x100 photo, small enough to fit the 320x470 screen unscaled.
        AppState.imagePath = photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "trace.jpg"), 200, 100).getPath();
        Activity activity = launch();
        BottleCropView2 view = traceRectangle(activity);
        // points is static, so it is read from the class; the twelfth stored point is the start
        // itself, not the (21,21) that was touched.
        assertEquals(12, BottleCropView2.points.size());
        assertEquals(BottleCropView2.points.get(0), BottleCropView2.points.get(11));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please select Crop or Inverse crop", shadowOf(choice).getMessage().toString());
        // The neutral button is Re-Crop and empties points.
        press(choice, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(BottleCropView2.points.isEmpty());

        // After Re-Crop a trace started elsewhere closes near its own start.
        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        // Down plus ten moves make 11 points; the move to (51,51) is near (50,50) and is stored as
        // the start, the twelfth.
        for (int i = 0; i < 10; i++) touch(view, MotionEvent.ACTION_MOVE, 100, 50 + 5 * i);
        touch(view, MotionEvent.ACTION_MOVE, 51, 51);
        assertEquals(12, BottleCropView2.points.size());
        assertEquals(new Point(50, 50), BottleCropView2.points.get(11));
        choice = ShadowAlertDialog.getLatestAlertDialog();

        // A new view starts from zero points; without a down event, four moves and the lift give 5
        // points, too few to close, so no dialog appears.
        view = new BottleCropView2(activity);
        for (int i = 0; i < 4; i++) touch(view, MotionEvent.ACTION_MOVE, 10 * i, 100);
        touch(view, MotionEvent.ACTION_UP, 50, 150);
        assertEquals(5, BottleCropView2.points.size());
        assertSame(choice, ShadowAlertDialog.getLatestAlertDialog());

        // Eight more moves and a lift make 14; since that exceeds twelve, the lift closes the
        // outline by adding the first point (0,100) as the 15th and asks again.
        for (int i = 0; i < 8; i++) touch(view, MotionEvent.ACTION_MOVE, 60 + 10 * i, 150);
        touch(view, MotionEvent.ACTION_UP, 150, 160);
        assertEquals(15, BottleCropView2.points.size());
        assertEquals(new Point(0, 100), BottleCropView2.points.get(14));
        assertEquals("Please select Crop or Inverse crop", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Back on the view leads to MainActivity1 being started.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity1.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cropAndInverseCropCountTheKeptPixelsAsMillilitres() throws Exception {
        AppState.imagePath = photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop.jpg"), 200, 100).getPath();
        // The traced rectangle is 100x60 = 6000 pixels inside and 200x100 - 6000 = 14000 outside;
        // the expected figures are a quarter of each, 1500 and 3500.
        String[] expected = {"1500.00 ml", "3500.00 ml"};
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE};
        for (int i = 0; i < 2; i++) {
            // Set on each pass so both runs start from the same ratios.
            AppState.ratioWidth = 0.5;
            AppState.ratioHeight = 2.0;
            Activity activity = launch();
            traceRectangle(activity);
            // Positive is Crop, giving the inside figure, and negative is Inverse crop, giving the
            // outside one.
            press(ShadowAlertDialog.getLatestAlertDialog(), buttons[i]);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Built from the started intent so whatever it carries reaches the result screen.
            CropActivityMunual2 result = Robolectric.buildActivity(CropActivityMunual2.class, next).setup().get();
            assertEquals(expected[i], ((TextView) result.findViewById(R.id.tvVolumeLeft)).getText().toString());
            if (i == 0) {
                // The crop result is trimmed to its opaque pixels, the 100x60 rectangle.
                Bitmap trimmed = shown(result.findViewById(R.id.our_imageview));
                assertEquals(100, trimmed.getWidth());
                assertEquals(60, trimmed.getHeight());
            }
        }
    }

    @Test
    public void nextAndBackClearTheStateAndStartTheLauncherAgain() throws Exception {
        AppState.imagePath = photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "next.jpg"), 200, 100).getPath();
        AppState.ratioWidth = 0.5;
        AppState.ratioHeight = 0.5;
        // The trace fills the static BottleCropView2.points, which the result screen, built next
        // with no intent, still sees.
        traceRectangle(launch());
        CropActivityMunual2 result = Robolectric.buildActivity(CropActivityMunual2.class).setup().get();
        result.findViewById(R.id.btnNext).performClick();
        // Next leaves imagePath as an empty string, not null, and zeroes both ratios.
        assertEquals("", AppState.imagePath);
        assertEquals(0.0, AppState.ratioWidth, 0);
        assertEquals(0.0, AppState.ratioHeight, 0);
        assertEquals(MainActivity1.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        // Back also starts MainActivity1.
        result.onBackPressed();
        assertEquals(MainActivity1.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }
}
