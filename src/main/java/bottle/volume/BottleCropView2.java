/*
 * A drawing surface that shows the photo at AppState.imagePath and lets the user trace an outline
 * on it with a finger. The photo is decoded once when the view is built, turned upright from its
 * EXIF orientation tag and shrunk to fit the screen. Each touch position goes into the static
 * points list, and onDraw redraws that list as a dashed smoothed path over the photo. The trace
 * closes when a touch comes back beside its first point or the finger lifts after more than 12
 * points. A dialog then starts CropActivityMunual2 with a boolean "crop" extra, or clears the
 * trace so it can be drawn again.
 */
package bottle.volume;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BottleCropView2 extends View implements View.OnTouchListener {

    /**
	 * The View for the BottleCropView2
	 * is created here 
	 * 
	 * The onTouch event is also initialized
	 * 
	 */
    //initial step = 2
    int step = 2;
    /**
     * True while touches are recorded into points; onTouch clears it when the loop closes and
     * reset sets it again.
     */
    boolean cropping = true;
    /**
     * Each constructor replaces this with a new empty list; the order of points is the drawing
     * order, and a closed trace ends with the anchor appended.
     */
    public static List<Point> points;

    String imagePath = AppState.imagePath;
    /**
     * Runs during field initialization, before the constructor body: decode the file, rotate or
     * flip it upright, then shrink it to the screen.
     */
    Bitmap bAllScale = scaleToScreen(correctOrientation(imagePath, BitmapFactory.decodeFile(imagePath)));

    /**
     * First point of the current trace; the trace closes back onto this point.
     */
    Point anchor = null;
    boolean hasAnchor = false;
    Point lastPoint = null;
    private Paint paint;
    Context context;

    public BottleCropView2(Context context) {
        super(context);
        Toast.makeText(getContext(), "Crop the portion of the bottle containing the liquid", Toast.LENGTH_LONG).show();
        this.context = context;
        // Focus is needed for onKeyDown to receive the back key.
        setFocusable(true);
        setFocusableInTouchMode(true);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // Dashes 10 px long with 20 px gaps.
        paint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        paint.setStrokeWidth(5);

        paint.setColor(Color.RED);
        setOnTouchListener(this);
        points = new ArrayList<>();
        hasAnchor = false;
    }

    /**
     * Reads the EXIF orientation tag through reflection and returns its raw value, which is
     * ORIENTATION_NORMAL when the tag is absent.
     */
    private static int readExifOrientation(String path)  {
        int rotation_amount;
        try {
            // ExifInterface is accessed through reflection
            if(Build.VERSION.SDK_INT >=5){
                Class<?> ExifInterfaceClass;
                ExifInterfaceClass = Class.forName("android.media.ExifInterface");
                Constructor<?> ExifInterfaceConstructor = null;
                ExifInterfaceConstructor = ExifInterfaceClass.getConstructor(new Class[] { String.class });
                Object ExifInterfaceObject = ExifInterfaceConstructor.newInstance(new Object[] { path });
                Method getAttributeInt = ExifInterfaceClass.getMethod("getAttributeInt", String.class, int.class);
                Field TAG_ORIENTATIONField = ExifInterfaceClass.getField("TAG_ORIENTATION");
                String TAG_ORIENTATION = (String) TAG_ORIENTATIONField.get(null);
                int orientation = (Integer) getAttributeInt.invoke(ExifInterfaceObject, new Object[] { TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL });
                return orientation;

            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        // 1 is ORIENTATION_NORMAL, so after any caught failure correctOrientation returns the
        // bitmap unchanged.
        rotation_amount = 1;
        return rotation_amount;
    }
    /**
     * The image is rectified here
     * The correct orientation of the image is decided by the function
     */
    public static Bitmap correctOrientation(String path, Bitmap bmp) {

        // Flip and transpose cases return from inside the switch; only the three plain rotations
        // fall through to the shared rotation below it.
        int rotationAmount;
        
        Bitmap rotatedBitmap;
        int orientation  = readExifOrientation(path);
        switch(orientation){
            case ExifInterface.ORIENTATION_NORMAL:
                return bmp;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationAmount = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationAmount = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationAmount = 270;
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                Matrix matrix= new Matrix();
                matrix.setScale(-1, 1);
                try{
                    // The source is recycled only after the new bitmap is made; on
                    // OutOfMemoryError the unrotated original is returned and stays usable.
                    Bitmap rotBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    bmp.recycle();
                    return rotBitmap;
                }catch(OutOfMemoryError e){
                    e.printStackTrace();
                    return bmp;
                }
            /**
             *
             * CASE ORIENTATION_TRANSPOSE
             * The function handles the image orientation
             */
            case ExifInterface.ORIENTATION_TRANSPOSE:
                Matrix matrix2= new Matrix();
                matrix2.setRotate(90);
                matrix2.postScale(-1, 1);
                try{
                    Bitmap rotBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix2, true);
                    bmp.recycle();
                    return rotBitmap;
                }catch(OutOfMemoryError e){
                    e.printStackTrace();
                    return bmp;
                }
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                Matrix matrix3= new Matrix();
                matrix3.setRotate(180);
                matrix3.postScale(-1, 1);
                try{
                    Bitmap rotBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix3, true);
                    bmp.recycle();
                    return rotBitmap;
                }catch(OutOfMemoryError e){
                    e.printStackTrace();
                    return bmp;
                }
            case ExifInterface.ORIENTATION_TRANSVERSE:
                Matrix matrix4= new Matrix();
                matrix4.setRotate(-90);
                matrix4.postScale(-1, 1);
                try{
                    Bitmap rotBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix4, true);
                    bmp.recycle();
                    return rotBitmap;
                }catch(OutOfMemoryError e){
                    e.printStackTrace();
                    return bmp;
                }
            default:
            	return bmp;
        }

        // For example, ROTATE_90 on a 4000x3000 bitmap yields a 3000x4000 bitmap, and the source
        // is then recycled.
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationAmount);

        try{
            rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            bmp.recycle();
            return rotatedBitmap;

        }catch( OutOfMemoryError e){
            e.printStackTrace();
            return bmp;
        }
    }

    /**
     *
     * Function isNearPoint()
     * It is basically a condition to measure the threshold for deciding if the dotted
     * lines should move towards the anchor point or closed loop.
     * At least 10 points must have been drawn.
     *
     *  @param first anchor point
     *  @param last updated current position
     *
     * **/

    private boolean isNearPoint(Point first, Point last) {
    	// The box test is strict, so points count as near only when both coordinates differ by at
    	// most 2 px: anchor (100,100) with last point (102,98) is near, with (103,100) it is not.
    	int dif =3;
        int minx = last.x - dif;
        int miny = last.y - dif;
        int maxx = last.x + dif;
        int maxy = last.y + dif;
        // The size check stops the anchor from closing the trace on the first few touches, which
        // all lie beside it.
        return minx < first.x && first.x < maxx && miny < first.y && first.y < maxy && points.size() >= 10;
    }
    /**
     * Method : Showcropchoicedialog
     *
     * **/

    private void showCropChoiceDialog() {
        // dialog window appears for the user to choose crop, inverse crop or re-crop
        // for crop or inverse crop the crop activity is started
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                Intent myIntent;
                // Negative opens the crop screen with crop=false (inverse crop), positive with
                // crop=true, and neutral discards the trace.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        myIntent =  new Intent(context, CropActivityMunual2.class);
                        myIntent.putExtra("crop", false);
                        context.startActivity(myIntent);
                        hasAnchor = false;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        myIntent =  new Intent(context, CropActivityMunual2.class);
                        myIntent.putExtra("crop", true);
                        context.startActivity(myIntent);
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                        // reset clears hasAnchor, so the next trace's first touch is its anchor.
                        reset();
                        break;

                }
            }
        };

        // setCancelable(false) is applied to the dialog returned by show, so the dialog cannot be
        // dismissed without a button choice, and a closed trace always ends in one of the three
        // actions.
        new AlertDialog.Builder(context)
                .setMessage("Please select Crop or Inverse crop")
                .setNeutralButton("Re-Crop", listener)
                .setPositiveButton("Crop", listener)
                .setNegativeButton("Inverse Crop", listener)
                .show()
                .setCancelable(false);

    }
    /**
     * Function: scaleToScreen
     *
     * Shrinks the bitmap to fit the screen width or, if it is not wider, the screen height
     *  @param b Bitmap to be resized
     * **/
    public Bitmap scaleToScreen(Bitmap b){

        // A null bitmap, as from a failed decode, is passed through unchanged.
        if(b == null){
            return b;
        }

        boolean scale_w = true;

        int w = Resources.getSystem().getDisplayMetrics().widthPixels;
        int h = Resources.getSystem().getDisplayMetrics().heightPixels;


        // A bitmap that is neither wider nor taller than the screen is returned as is, so no image
        // is ever enlarged.
        if(b.getWidth() <= w){
            scale_w = false;
        }
        if(scale_w){
            // Width-bound case, e.g. 3000x4000 on a 1080x1920 screen: 4000*1080/3000 = 1440,
            // giving 1080x1440. A height above the screen is capped, which then changes the aspect
            // ratio.
            double s = b.getHeight()*w;
            int old_w = b.getWidth();
            s /= old_w;
            int new_h = (int) s;
            if(new_h > h)
                new_h = h;
            try {
                // If scaling throws, the exception is logged and the unscaled bitmap is kept.
                b = Bitmap.createScaledBitmap(b, w, new_h, true);
            } catch(Exception e){
                e.printStackTrace();
            }
        }else if(b.getHeight() > h){

            // Height-bound case, e.g. 800x3000 on the same screen: 800*1920/3000 = 512, giving
            // 512x1920.
            double s = b.getWidth()*h;
            int old_h = b.getHeight();
            s /= old_h;
            int new_w = (int) s;
            if(new_w > w)
                new_w = w;
            try {
                b = Bitmap.createScaledBitmap(b, new_w, h, true);
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        return b;

    }
    /**
     *
     * Function: reset()
     *
     * clears all crop edits performed
     * **/
    public void reset(){
        points.clear();
        hasAnchor = false;
        // The redrawn trace is white, where the first trace after construction is red.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        cropping = true;
        //Method: invalidate()-forces drawing of view and content
        invalidate();
    }
    /**
     *
     * On draw function
     */
    @Override
    public void onDraw(Canvas canvas) {
        // The bitmap is drawn at the origin, so touch coordinates map to bitmap pixels at its
        // scaled size.
        canvas.drawBitmap(bAllScale, 0, 0, null);

        Point pa, pb;
        Path path = new Path();
        boolean first = true;
        // The path starts at point 0, then takes points two at a time from index 2: the even point
        // is the curve's control and the odd point its end. With 5 points this is moveTo p0,
        // quadTo(p2, p3), then lineTo p4 because index 4 has no partner.
        for (int i = 0; i < points.size(); i += 2) {
            pa = points.get(i);
            if (first) {
                first = false;
                path.moveTo(pa.x, pa.y);
            } else if (i < points.size() - 1) {
                pb = points.get(i + 1);
                path.quadTo(pa.x, pa.y, pb.x, pb.y);
            } else {
                lastPoint = points.get(i);
                path.lineTo(pa.x, pa.y); 
            }
        }
        canvas.drawPath(path, paint);

    }
    /**
     * Function: onKeyDown(int, Event)
     *
     * Hard keyboard button: if (back-key) is hit - starts the app's launch activity
     **/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key restarts the app's launch activity with CLEAR_TOP instead of finishing this
        // screen, and returning true consumes the event.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            PackageManager pm = getContext()
                    .getPackageManager();

            Intent intent = pm.getLaunchIntentForPackage(getContext()
                    .getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getContext().startActivity(intent);

            return true;
        }
        return super.onKeyDown(keyCode, event);

    }
    /**
     * On touch listener
     * **/

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Each touch event, move events included, adds at most one point while cropping is true.
        Point pxy = new Point();
        pxy.x = (int) event.getX();
        pxy.y = (int) event.getY();
        // For establsihing the starting point on touch of the screen 
        if (cropping) {
            // A point beside the anchor is not stored itself; the anchor is appended instead, so
            // the path ends exactly where it began.
            if (hasAnchor && isNearPoint(anchor, pxy)) {
                points.add(anchor);
                cropping = false;
                showCropChoiceDialog();   // Trigger for crop dialog.
            } else
                points.add(pxy);

            // The first touch of a trace is stored before it becomes the anchor, so the anchor is
            // also points[0].
            if (!hasAnchor) {
                anchor = pxy;
                hasAnchor = true;
            }
        }

        invalidate();
        Log.e("Hi  ==>","Size: "+pxy.x+" "+pxy.y);
        // Lifting the finger also closes a trace longer than 12 points by joining its last point
        // straight to the anchor. A lift with 12 or fewer points leaves cropping on, so the next
        // touch continues the same trace.
        if (event.getAction() == MotionEvent.ACTION_UP) {

            Log.d("Action up*~~~~~~~>>>>", "called");
            lastPoint = pxy;
            if (cropping && points.size() > 12 && !isNearPoint(anchor, lastPoint)) {
                cropping = false;
                points.add(anchor);
                showCropChoiceDialog();
            }
        } 
        // Returning true keeps the move and up events of the gesture coming to this listener.
        return true;
    }
}
