/*
 * Shows the JPEG pictures saved for one day, lets the user pick another day, and opens a tapped
 * picture in an overlay that can be dragged and pinch-zoomed. The chosen year, month and day start
 * as today, change through the date picker, and are read by QueryPicTask to find that day's
 * folder. The task scans the folder in the background, then refills fileList on the UI thread; the
 * grid adapter holds that same list. A grid tap loads the matching fileList entry into mLargePic,
 * whose matrix TouchListener rewrites on each touch event.
 */
package cn.com.broadlink.econtrol.plus.activity.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.adapter.IPCLocalPicListAdapter;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.view.BLDatePickerAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IPCLocalPicActivity extends TitleActivity {

    private IPCLocalPicListAdapter mAdapter;
    /**
     * Shared with mAdapter as the same list instance, so it is refilled in place rather than
     * replaced; grid positions index straight into it.
     */
    private List<File>             fileList = new ArrayList<File>();

    private GridView               mLocalPicGridView;
    private ImageView              mLargePic;
    private RelativeLayout         mLargePicLayout;
    private FrameLayout            mNoPicLayout;

    private String                 mLocalPicPath;
    /**
     * The day whose folder is listed; set to today in onCreate and replaced when the user confirms
     * the date picker.
     */
    private int                    selectYear, selectMonth, selectDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ipc_local_pic_layout);
        // Root of the picture store; each day's pictures sit in a subfolder named from the
        // selected date.
        mLocalPicPath = Environment.getExternalStorageDirectory().getPath() + File.separator
                + "VideoGo/Picture";
        selectYear = BLCommonUtils.getYearByMill(System.currentTimeMillis());
        selectMonth = BLCommonUtils.getMonthByMill(System.currentTimeMillis());
        selectDay = BLCommonUtils.getDayByMill(System.currentTimeMillis());
        findView();
        setListener();
        setBackWhiteVisible();
        setTitle(R.string.ipc_local_pic);
        // Built after findView because the grid must exist before the adapter is attached.
        mAdapter = new IPCLocalPicListAdapter(this, fileList);
        mLocalPicGridView.setAdapter(mAdapter);
        new QueryPicTask().execute();
    }

    private void findView() {
        mLocalPicGridView = (GridView) findViewById(R.id.local_pic_grid_view);
        mNoPicLayout = (FrameLayout) findViewById(R.id.no_pic_layout);
        mLargePicLayout = (RelativeLayout) findViewById(R.id.large_pic_layout);
        mLargePic = (ImageView) findViewById(R.id.large_pic);
    }

    private void setListener() {
        setRightButtonOnClickListener(R.drawable.more_blue, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The picker opens on the currently selected day, not necessarily today.
                BLDatePickerAlert.showAlert(IPCLocalPicActivity.this, selectYear, selectMonth,
                        selectDay, new BLDatePickerAlert.OnSelectListener() {

                            @Override
                            public void onSure(int year, int monthOfYear, int dayOfMonth) {
                                // The enlarged picture belongs to the old day's list, so the
                                // overlay is closed before that list is replaced.
                                mLargePicLayout.setVisibility(View.GONE);
                                selectYear = year;
                                selectMonth = monthOfYear;
                                selectDay = dayOfMonth;
                                // A fresh task is created each time because an AsyncTask instance
                                // can be executed only once.
                                new QueryPicTask().execute();
                            }
                        });
            }
        });

        mLargePic.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                mLargePicLayout.setVisibility(View.GONE);
            }
        });
        mLargePic.setOnTouchListener(new TouchListener());
        mLocalPicGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A grid tap toggles the overlay: when hidden it is shown and filled with the
                // tapped file, otherwise it is just hidden.
                if (mLargePicLayout.getVisibility() == View.GONE) {
                    mLargePicLayout.setVisibility(View.VISIBLE);
                    BLImageLoaderUtils.getInstence(IPCLocalPicActivity.this).displayImage(
                            fileList.get(position).getAbsolutePath(), mLargePic,
                            new SimpleImageLoadingListener() {

                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                        Bitmap loadedImage) {
                                    // The bitmap is set by hand only when both the target view and
                                    // the decoded bitmap are present.
                                    if (view != null && loadedImage != null) {
                                        ((ImageView) view).setImageBitmap(loadedImage);
                                    }
                                }
                            });
                } else {
                    mLargePicLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open overlay; only a second press leaves the screen.
        if (mLargePicLayout.getVisibility() == View.VISIBLE) {
            mLargePicLayout.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    class QueryPicTask extends AsyncTask<Void, Void, String> {

        /**
         * Each task instance starts with an empty list, so results from an earlier scan cannot
         * leak into this one.
         */
        private List<File> mFoundFiles = new ArrayList<File>();

        @Override
        protected String doInBackground(Void... params) {
            // Matches are collected apart from fileList, which is cleared and refilled on the UI
            // thread, so a day with no folder or no matches shows the empty state instead of the
            // previous day's pictures.
            File pictureFile = new File(mLocalPicPath);
            // If the root folder is absent nothing is collected, and onPostExecute shows the empty
            // layout.
            if (pictureFile.exists() && pictureFile.isDirectory()) {
                // Folder name is a four-digit year then two-digit month and day, zero-padded, so
                // month 3 and day 9 give "03" and "09".
                String filePath = mLocalPicPath + File.separator
                        + String.format("%04d%02d%02d", selectYear, selectMonth, selectDay);
                File presetFile = new File(filePath);
                if (presetFile.exists() && presetFile.isDirectory()) {
                    // list() returns bare names, which is why each is joined back onto filePath
                    // below.
                    String[] fileNames = presetFile.list();
                    for (int i = 0; i < fileNames.length; i++) {
                        File file = new File(filePath + File.separator + fileNames[i]);
                        // Only plain files whose name ends in ".jpg" exactly are kept; the check
                        // is case-sensitive, so ".JPG" or ".jpeg" names are left out.
                        if (!file.isDirectory() && file.getName().endsWith(".jpg")) {
                            mFoundFiles.add(file);
                        }
                    }
                }
            }
            // The String result is not used; onPostExecute reads mFoundFiles instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Clearing and refilling, instead of assigning a new list, keeps the adapter pointing
            // at the updated data.
            fileList.clear();
            fileList.addAll(mFoundFiles);
            mAdapter.notifyDataSetChanged();
            if (fileList.isEmpty()) {
                mNoPicLayout.setVisibility(View.VISIBLE);
            } else {
                mNoPicLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Drag and pinch-zoom for the enlarged picture: every move rebuilds matrix from a snapshot
     * taken when the gesture began, adding the total translation or scale since then, so changes
     * do not pile up per event.
     */
    private final class TouchListener implements View.OnTouchListener {
        /** 拖动 */
        private static final int MODE_DRAG  = 1;
        /** 缩放 */
        private static final int MODE_ZOOM  = 2;

        /**
         * 0 means no gesture in progress; moves are ignored until a finger goes down again.
         */
        private int              mode       = 0;
        /** 用于记录开始时候的坐标位置 */
        private PointF           startPoint = new PointF();
        /** 用于记录拖拉图片移动的坐标位置 */
        private Matrix           matrix     = new Matrix();
        /** 用于记录图片要进行拖拉时候的坐标位置 */
        private Matrix           currentMatrix = new Matrix();
        /** 两个手指的开始距离 */
        private float            startDis;
        /** 两个手指的中间点 */
        private PointF           midPoint;

        public boolean onTouch(View v, MotionEvent event) {
            // Masking strips the pointer index bits, so second-finger down and up events match
            // their cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mode = MODE_DRAG;
                    // Snapshot of the image's matrix at gesture start; every later move is applied
                    // on top of it.
                    currentMatrix.set(mLargePic.getImageMatrix());// 记录当前的位置
                    startPoint.set(event.getX(), event.getY());// 记录开始坐标
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger closer than 10 px to the first does not start zooming, and
                    // the gesture stays a drag.
                    startDis = distance(event);
                    if (startDis > 10f) {
                        mode = MODE_ZOOM;
                        midPoint = mid(event); // 记录中间位置
                        currentMatrix.set(mLargePic.getImageMatrix());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting any finger ends the gesture; the finger still down does nothing
                    // until a new ACTION_DOWN.
                    mode = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == MODE_DRAG) {
                        // Offsets are measured from the gesture's start point, not the previous
                        // event, which is why matrix is reset to currentMatrix first.
                        float dx = event.getX() - startPoint.x;
                        float dy = event.getY() - startPoint.y;
                        matrix.set(currentMatrix);
                        // 在已有的matrix上加入移动位移
                        matrix.postTranslate(dx, dy);
                    } else if (mode == MODE_ZOOM) {
                        float endDis = distance(event);
                        if (endDis > 10f) {
                            // Scale is current spread over starting spread: fingers 100 px apart
                            // moving to 150 px give 1.5, applied around the midpoint recorded when
                            // the second finger landed.
                            float scale = endDis / startDis;
                            matrix.set(currentMatrix);
                            matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        }
                    }
                    break;
            }
            // Applied after every event, so when a gesture ends the image keeps the last matrix
            // computed.
            mLargePic.setImageMatrix(matrix);
            // Returning true consumes the stream, so MOVE and second-pointer events keep arriving
            // here.
            return true;
        }

        /**
         * @param event
         * @return 触屏两点间距离
         */
        private float distance(MotionEvent event) {
            // Reads pointers 0 and 1, so it is called only when two fingers are down; offsets of
            // 30 and 40 give 50.
            float x = event.getX(1) - event.getX(0);
            float y = event.getY(1) - event.getY(0);
            return (float) Math.sqrt(x * x + y * y);
        }

        /**
         * @param event
         * @return 触屏两点的中点
         */
        private PointF mid(MotionEvent event) {
            float midX = (event.getX(1) + event.getX(0)) / 2;
            float midY = (event.getY(1) + event.getY(0)) / 2;
            return new PointF(midX, midY);
        }

    }
}
