/*
 * Screen that loads an image from a file path or a content URI given in the launching intent and
 * shows it in a crop view locked to the intent's aspect ratio. The user can rotate it or crop it.
 * On confirm, the cropped bitmap is written as a PNG into the cache directory, and its path is
 * returned to the caller under the "data" extra with RESULT_OK. onCreate loads the image before
 * findView and setListener wire the buttons. Rotate and save do nothing while the view holds no
 * source bitmap.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class CropActivity extends BaseActivity {

    /**
     * Each tap on rotate turns the image by one quarter turn.
     */
    private static final int ROTATE_NINETY_DEGREES = 90;

    private CropImageView mCropImageView;
    private Uri mImageUri;
    private String mImagePath;

    private int mAspectRatioX;

    private int mAspectRatioY;

    private ImageButton mCancelButton;
    private ImageButton mRotateButton;
    private ImageButton mConfimButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_layout);

        mImageUri = getIntent().getParcelableExtra("INTENT_IMAGE_URI");
        mImagePath = getIntent().getStringExtra("INTENT_IMAGE_PATH");
        // A missing extra gives 0, and that 0 is passed straight to setAspectRatio.
        mAspectRatioX = getIntent().getIntExtra("INTENT_CROP_X", 0);
        mAspectRatioY = getIntent().getIntExtra("INTENT_CROP_Y", 0);
        mCropImageView = (CropImageView) findViewById(R.id.cropImageView);
        mCropImageView.setFixedAspectRatio(true);
        mCropImageView.setAspectRatio(mAspectRatioX, mAspectRatioY);
        // The file path wins over the URI when both are given; with neither, or if loading fails,
        // the view stays empty.
        if (mImagePath != null) {
            final int width = BLSettings.P_WIDTH;
            final int height = BLSettings.P_HEIGHT;
            // Requests two thirds of the screen size from BLSettings, multiplying before dividing
            // so integers don't truncate early, e.g. 1080x1920 gives 720x1280.
            Bitmap bitmap = BLBitmapUtils.getBitmapFromFile(new File(mImagePath), width * 2 / 3,
                    height * 2 / 3);
            mCropImageView.setImageBitmap(bitmap);
        } else if (null != mImageUri) {
            // The URI is loaded through the image loader only if it resolves to a non-empty path;
            // a null bitmap leaves the view empty.
            if (!TextUtils.isEmpty(BLCommonUtils.getPhotoPath(this, mImageUri))) {
                Bitmap bitmap = BLImageLoaderUtils.getInstence(this).loadImageSync(
                        BLCommonUtils.getPhotoPath(this, mImageUri));
                if (null != bitmap) {
                    mCropImageView.setImageBitmap(bitmap);
                }
            }
        }
        findView();
        setListener();
    }

    private void findView() {
        mCancelButton = (ImageButton) findViewById(R.id.btn_cancel);
        mRotateButton = (ImageButton) findViewById(R.id.btn_rotate);
        mConfimButton = (ImageButton) findViewById(R.id.btn_save);
    }

    private void setListener() {
        mCancelButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Closes without setting a result, so the caller receives the default canceled
                // result.
                finish();
            }
        });

        mRotateButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mCropImageView.getSrcBitmap() != null) {
                    mCropImageView.rotateImage(ROTATE_NINETY_DEGREES);
                }
            }
        });

        mConfimButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mCropImageView.getSrcBitmap() == null) {
                    return;
                }
                try {
                    // The file name is the current time in milliseconds, so each save normally
                    // gets a new file.
                    String savePath = BLStorageUtils.CACHE_PATH + File.separator
                            + (System.currentTimeMillis()) + ".png";
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    Bitmap cropBitmap = mCropImageView.getCroppedImage();
                    // PNG is lossless, so the quality argument of 0 does not lower image quality.
                    cropBitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
                    byte[] bs = baos.toByteArray();
                    File savePathFile = new File(savePath);
                    BLFileUtils.saveBytesToFile(bs, savePathFile);
                    Intent data = new Intent();
                    // The caller reads the saved file path from the "data" extra.
                    data.putExtra("data", savePath);
                    setResult(RESULT_OK, data);
                } catch (Exception e) {
                    // Logs the exception with its stack trace and shows a short toast.
                    Log.e("CropActivity", "Failed to save the cropped image", e);
                    Toast.makeText(CropActivity.this, "Failed to save the cropped image",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Runs only after the cropped image was saved and the result was set. If anything
                // above threw, the screen stays open so the user can retry or cancel.
                finish();
            }
        });
    }
}
