/*
 * Captures one photo with the device camera and writes the JPEG bytes to the path passed in the
 * "FILEPATH" extra. It then finishes with RESULT_OK and a boolean "operationSuccess" extra that
 * tells whether the write went through. The camera is opened in onCreate, released in onPause and
 * reopened in onResume, and the orientation listener, which reconfigures that camera, is enabled
 * only between onResume and onPause. Four overlay layouts, one per display rotation, are switched
 * in onConfigurationChanged so that only the one matching the current rotation is visible. Capture
 * buttons for every rotation trigger the same picture callback.
 */
package com.lorlemex.core.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;

import com.lorlemex.core.R;
import com.lorlemex.core.txn.AttachmentViewerActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends MintBaseActivity implements OnClickListener, SurfaceHolder.Callback {

    private View zeroDegreeLayout;
    private View ninetyDegreeLayout;
    private View oneEightyDegreeLayout;
    private View twoSeventyDegreeLayout;

    private Camera mCamera;
    private OrientationEventListener mOrientationListener;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    public final static int MEDIA_TYPE_IMAGE = 1;
    public final static int MEDIA_TYPE_VIDEO = 2;

    /**
     * Destination of the captured JPEG, read from the launching intent and written by the mPicture
     * callback.
     */
    private String filePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.noActionBar = true;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.mint_camera_preview);

        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("FILEPATH")) {
            this.filePath = extras.getString("FILEPATH");
        } else {
            closeCameraActivity();
        }

        // Create an instance of Camera
        mCamera = getCameraInstance();

        if (mCamera == null) {
            closeCameraActivity();
        }

        // Create our Preview view and set it as the content of our activity.
        surfaceView = (SurfaceView) findViewById(R.id.camera_preview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Camera preview surfaces need this type on older Android releases, and newer releases set
        // it automatically and ignore the call.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mOrientationListener = new MyOrientationEventListener(this);

        int[] clickableViewIds = new int[] {
                R.id.camera_capture_0_deg,
                R.id.camera_library_0_deg,
                R.id.camera_capture_90_deg,
                R.id.camera_library_90_deg,
                R.id.camera_capture_180_deg,
                R.id.camera_library_180_deg,
                R.id.camera_capture_270_deg,
                R.id.camera_library_270_deg
        };

        // A layout variant may lack some of these buttons, so views that are not found are skipped
        // rather than dereferenced.
        for (int viewId : clickableViewIds) {
            View v = findViewById(viewId);
            if (v != null) {
                v.setOnClickListener(this);
            }
        }

        zeroDegreeLayout = findViewById(R.id.camera_zero_deg_overlay);
        ninetyDegreeLayout = findViewById(R.id.camera_ninety_deg_overlay);
        oneEightyDegreeLayout = findViewById(R.id.camera_one_eighty_deg_overlay);
        twoSeventyDegreeLayout = findViewById(R.id.camera_two_seventy_deg_overlay);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    public void surfaceCreated(SurfaceHolder holder) {

    }

    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();

        // Capture buttons from all four overlays take the same picture; only the JPEG callback is
        // supplied, so no shutter or raw data is requested.
        if (vId == R.id.camera_capture_0_deg ||
            vId == R.id.camera_capture_90_deg ||
            vId == R.id.camera_capture_180_deg ||
            vId == R.id.camera_capture_270_deg) {

            mCamera.takePicture(null, null, mPicture);
        } else if (vId == R.id.camera_library_0_deg
                || vId == R.id.camera_library_90_deg
                || vId == R.id.camera_library_180_deg
                || vId == R.id.camera_library_270_deg) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // Exactly one overlay is made visible and the other three are hidden, chosen by display
        // rotation; for example, ROTATION_90 shows only ninetyDegreeLayout.
        if (rotation == Surface.ROTATION_0) {
            zeroDegreeLayout.setVisibility(View.VISIBLE);
            ninetyDegreeLayout.setVisibility(View.GONE);
            oneEightyDegreeLayout.setVisibility(View.GONE);
            twoSeventyDegreeLayout.setVisibility(View.GONE);
        } else if (rotation == Surface.ROTATION_90) {
            zeroDegreeLayout.setVisibility(View.GONE);
            ninetyDegreeLayout.setVisibility(View.VISIBLE);
            oneEightyDegreeLayout.setVisibility(View.GONE);
            twoSeventyDegreeLayout.setVisibility(View.GONE);
        } else if (rotation == Surface.ROTATION_180) {
            zeroDegreeLayout.setVisibility(View.GONE);
            ninetyDegreeLayout.setVisibility(View.GONE);
            oneEightyDegreeLayout.setVisibility(View.VISIBLE);
            twoSeventyDegreeLayout.setVisibility(View.GONE);
        } else if (rotation == Surface.ROTATION_270) {
            zeroDegreeLayout.setVisibility(View.GONE);
            ninetyDegreeLayout.setVisibility(View.GONE);
            oneEightyDegreeLayout.setVisibility(View.GONE);
            twoSeventyDegreeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the rotation recorded for captured pictures in line with how the device is held, by
     * writing a new value into the camera parameters on each orientation event.
     */
    private class MyOrientationEventListener extends OrientationEventListener {
        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // We keep the last known orientation. So if the user first orient
            // the camera then point the camera to floor or sky, we still have
            // the correct orientation.
            if (orientation == ORIENTATION_UNKNOWN) return;
            android.hardware.Camera.CameraInfo info =
                    new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(0, info);
            // Rounds the sensor angle to the nearest multiple of 90; for example, 130 becomes
            // (175/90)*90 = 90 and 330 becomes 360, which the later modulo folds back to the 0
            // case.
            orientation = (orientation + 45) / 90 * 90;
            int rotation = 0;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // For a front camera the device angle is subtracted from the sensor mounting
                // angle, and adding 360 keeps the value non-negative before the modulo; for
                // example, sensor 270 and device 90 give (270-90+360)%360 = 180.
                rotation = (info.orientation - orientation + 360) % 360;
            } else { // back-facing camera
                // For a back camera the angles add; for example, sensor 90 and device 270 give
                // 360%360 = 0.
                rotation = (info.orientation + orientation) % 360;
            }
            // The new rotation applies to pictures taken afterward, not to the preview.
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setRotation(rotation);
            mCamera.setParameters(parameters);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the activity from showing an options menu.
        return false;
    }

    /** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            // Camera.open throws when the camera is held elsewhere or cannot be opened, and
            // catching it keeps onCreate and onResume from crashing.
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            Log.d("com.lorlemex.core", "Camera exception");
            e.printStackTrace();
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Receives the JPEG bytes from takePicture, writes them to filePath, and finishes the activity
     * once the write has been attempted, reporting whether it completed.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        	boolean operationSuccess = false;

        	Log.v("BUG", "filePath: " + filePath);

        	File pictureFile;
            try {
                pictureFile = new File(filePath);
            } catch (Exception e){
            	Log.d("com.lorlemex.core", "Error creating media file, check storage permissions: ");
                return;
            }

            try {
                FileOutputStream fos = new FileOutputStream(pictureFile);
                fos.write(data);
                fos.close();
                // Reached only after both write and close succeed; either exception below leaves
                // the flag false.
                operationSuccess = true;
            } catch (FileNotFoundException e) {
                Log.d("com.lorlemex.core", "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.d("com.lorlemex.core", "Error accessing file: " + e.getMessage());
            }

            closeCameraActivity(operationSuccess);
        }
    };

    private void closeCameraActivity() {
    	closeCameraActivity(false);
    }

    private void closeCameraActivity(boolean success) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("operationSuccess", success);
        // RESULT_OK is sent even when the write failed, so callers must read the operationSuccess
        // extra to learn the outcome.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onPause() {
        // The listener is disabled before the camera is released, so no orientation event touches
        // a released camera.
        mOrientationListener.disable();
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onResume() {
        // The camera released in onPause is reopened here before the listener starts using it.
        if (mCamera == null) {
            mCamera = getCameraInstance();
        }
        mOrientationListener.enable();
        super.onResume();
    }

    /**
     * Nulling the field lets onResume tell that the camera must be reopened.
     */
    private void releaseCamera(){
        if (mCamera != null){
            mCamera.release();
            mCamera = null;
        }
    }


    /**
     * Has no body of its own and inherits everything from AttachmentViewerActivity, not from
     * CameraActivity.
     */
    public static class XLarge extends AttachmentViewerActivity { }
}
