/*
 * Drives the back camera for code scanning. onResume opens the camera and onPause releases it,
 * while the preview surface reports when it can be drawn on; startPreview runs from whichever of
 * the two comes last. Frames are taken one at a time through a one-shot callback: a frame without
 * a code asks for the next, and a decoded code clears mDecoding, so no further frame is asked for
 * until scanQrCodeFailed sets it again.
 */
package cn.com.broadlink.econtrol.plus.scans.activity;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Screen that scans codes with the back camera: the preview fills the body, the subclass layout
 * lies over it, and every decoded code goes to OnDealQR once. After a code the subclass cannot
 * use, scanQrCodeFailed() scans on.
 */
public abstract class CaptureBaseAcytivity extends TitleActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private SurfaceView             mPreviewView;

    private FrameLayout             mContentLayout;

    private TextView                mHintView;

    private Camera                  mCamera;

    private boolean                 mSurfaceReady;

    /**
     * True while frames should be decoded; only onPreviewFrame clears it, when it hands a code to
     * OnDealQR.
     */
    private boolean                 mDecoding;

    private final MultiFormatReader mReader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.capture_base_layout);
        mPreviewView = (SurfaceView) findViewById(R.id.capture_preview);
        mContentLayout = (FrameLayout) findViewById(R.id.capture_content);
        mHintView = (TextView) findViewById(R.id.capture_hint);
        mPreviewView.getHolder().addCallback(this);
    }

    /**
     * The subclass layout goes over the camera preview.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Clears the overlay first, so a second call replaces the earlier layout instead of
        // stacking on it.
        mContentLayout.removeAllViews();
        getLayoutInflater().inflate(layoutResID, mContentLayout, true);
    }

    public void setHintText(String hint) {
        mHintView.setText(hint);
    }

    /**
     * Called on the UI thread with the text of a decoded code; scanning waits until
     * scanQrCodeFailed().
     */
    public abstract void OnDealQR(String content);

    /**
     * The last code was of no use: scan for the next.
     */
    public void scanQrCodeFailed() {
        mDecoding = true;
        requestFrame();
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A frame that arrives after a code was found is dropped, as is a missing buffer.
        if (!mDecoding || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        final String text = decode(data, size.width, size.height);
        if (text == null) {
            // No code in this frame: ask for one more, so only one callback is pending at a time.
            requestFrame();
            return;
        }
        mDecoding = false;
        OnDealQR(text);
    }

    /**
     * The text of the code in a preview frame (NV21), or null when the frame holds none.
     */
    protected String decode(byte[] data, int width, int height) {
        // The whole frame is the scan area, and only its leading luminance plane is read; the
        // colour data that follows it is ignored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (NotFoundException e) {
            return null;
        } finally {
            // The reader is reset after every attempt, whether a code was found or not, so no
            // state from one frame carries into the next.
            mReader.reset();
        }
    }

    private void openCamera() {
        if (mCamera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            // Picks the first back camera, or the last camera when no back one comes first: with
            // front at 0 and back at 1, index 1 opens; with only a front camera, index 0.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK || i == Camera.getNumberOfCameras() - 1) {
                try {
                    mCamera = Camera.open(i);
                } catch (RuntimeException e) {
                    mCamera = null;
                }
                break;
            }
        }
        mDecoding = true;
        startPreview();
    }

    private void startPreview() {
        if (mCamera == null || !mSurfaceReady) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mPreviewView.getHolder());
            mCamera.startPreview();
            requestFrame();
        } catch (Exception e) {
            // Any failure to start the preview releases the camera.
            closeCamera();
        }
    }

    private void requestFrame() {
        if (mCamera != null && mDecoding) {
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            // Clearing the callback drops any one-shot request still pending before release; the
            // null lets the next onResume open the camera again.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
