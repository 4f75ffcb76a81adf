/*
 * Lists the .mp4 recordings saved for one day, each row with its modified time and a thumbnail,
 * and plays a chosen clip in an overlay VideoView. The selected day starts as today and changes
 * through the date picker; QueryVideoTask scans that day's folder in the background and refills
 * fileList, which the inner list adapter shares. A row's play button shows the overlay and starts
 * the clip, and the overlay is hidden again by the stop button or when playback completes.
 */
package cn.com.broadlink.econtrol.plus.activity.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.view.BLDatePickerAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class IPCLocalVideoActivity extends TitleActivity {

    private IPCLocalVideoListAdapter mAdapter;
    /**
     * Same list instance the adapter wraps, so it is refilled in place and adapter positions map
     * directly onto it.
     */
    private List<File>               fileList = new ArrayList<File>();

    private ListView                 mLocalVideoListView;
    private FrameLayout              mNoVideoLayout;
    private VideoView                mVideoView;
    private FrameLayout              mPlayVideoLayout;
    private Button                   mBtnStopPlay;

    private String                   mLocalVideoPath;
    private int                      selectYear, selectMonth, selectDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ipc_local_video_layout);
        // Root of the recordings store; each day's clips sit in a subfolder named from the
        // selected date.
        mLocalVideoPath = Environment.getExternalStorageDirectory().getPath() + File.separator
                + "VideoGo/Records";
        selectYear = BLCommonUtils.getYearByMill(System.currentTimeMillis());
        selectMonth = BLCommonUtils.getMonthByMill(System.currentTimeMillis());
        selectDay = BLCommonUtils.getDayByMill(System.currentTimeMillis());
        findView();
        setListener();
        setTitle(R.string.ipc_local_video);
        mAdapter = new IPCLocalVideoListAdapter(this, fileList);
        mLocalVideoListView.setAdapter(mAdapter);
        // Initial scan for today's folder.
        new QueryVideoTask().execute();
    }

    private void findView() {
        mLocalVideoListView = (ListView) findViewById(R.id.local_video_list);
        mNoVideoLayout = (FrameLayout) findViewById(R.id.no_video_layout);
        mVideoView = (VideoView) findViewById(R.id.video_view);
        mPlayVideoLayout = (FrameLayout) findViewById(R.id.play_video_layout);
        mBtnStopPlay = (Button) findViewById(R.id.btn_stop_play);
    }

    private void setListener() {
        setBackWhiteVisible();
        setRightButtonOnClickListener(R.drawable.more_blue, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                BLDatePickerAlert.showAlert(IPCLocalVideoActivity.this, selectYear, selectMonth,
                        selectDay, new BLDatePickerAlert.OnSelectListener() {

                            @Override
                            public void onSure(int year, int monthOfYear, int dayOfMonth) {
                                selectYear = year;
                                selectMonth = monthOfYear;
                                selectDay = dayOfMonth;
                                // A fresh task each time, since an AsyncTask instance can be
                                // executed only once.
                                new QueryVideoTask().execute();
                            }
                        });
            }
        });

        mBtnStopPlay.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Playback is stopped before hiding, so the clip does not keep playing behind the
                // list.
                mVideoView.stopPlayback();
                mPlayVideoLayout.setVisibility(View.GONE);
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // When a clip plays to its end the overlay closes by itself, with no need for the
                // stop button.
                mPlayVideoLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Inner class so row buttons can reach mPlayVideoLayout and mVideoView directly.
     */
    class IPCLocalVideoListAdapter extends ArrayAdapter<File> {

        private BLImageLoaderUtils  mBitmapUtils;
        private Context             mContext;

        public IPCLocalVideoListAdapter(Context context, List<File> objects) {
            super(context, 0, objects);
            mContext = context;
            mBitmapUtils = BLImageLoaderUtils.getInstence(mContext);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated only when none is offered, and its views
            // are cached in a ViewHolder tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.ipc_local_video_list_item, parent, false);
                holder.timeText = (TextView) convertView.findViewById(R.id.local_video_time);
                holder.image = (ImageView) convertView.findViewById(R.id.local_video_image);
                holder.btnPlay = (ImageView) convertView.findViewById(R.id.btn_play_video);
                holder.image.setDrawingCacheEnabled(false);
                holder.image.setWillNotCacheDrawing(true);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final File file = getItem(position);
            if (file != null) {
                holder.timeText.setText(getModifiedTime(file));
                // Thumbnail lives in a "thumbnails" folder beside the clip: ".../clip1.mp4" maps
                // to ".../thumbnails/clip1.jpeg". split takes a regular expression, and the name
                // up to its first match is used.
                String filePath = file.getParent() + File.separator + "thumbnails" + File.separator
                        + file.getName().split(".mp4")[0] + ".jpeg";
                File jpegFile = new File(filePath);
                // With no thumbnail the image is cleared, so a recycled row does not keep another
                // clip's picture.
                if (jpegFile.exists()) {
                    mBitmapUtils.displayImage(filePath, holder.image,new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (view != null && loadedImage != null) {
                                ((ImageView) view).setImageBitmap(loadedImage);
                            }
                        }
                    });
                } else {
                    holder.image.setImageDrawable(null);
                }
            }

            // Rebound on every getView so the click plays the file of the row's current position,
            // not the one it first showed.
            holder.btnPlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mPlayVideoLayout.setVisibility(View.VISIBLE);
                    // Making the overlay clickable lets it take taps instead of passing them to
                    // the list beneath.
                    mPlayVideoLayout.setClickable(true);
                    Uri uri = Uri.parse(file.getAbsolutePath());
                    // A new MediaController is attached on each play.
                    mVideoView.setMediaController(new MediaController(IPCLocalVideoActivity.this));
                    mVideoView.setVideoURI(uri);
                    mVideoView.start();
                    mVideoView.requestFocus();
                }
            });

            return convertView;
        }

        /**
         * Formats the file's last-modified time as hour:minute, two spaces, then year-month-day,
         * in the default locale and time zone.
         */
        private String getModifiedTime(File file) {
            Calendar calendar = Calendar.getInstance();
            long time = file.lastModified();
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm  yyyy-MM-dd");
            calendar.setTimeInMillis(time);
            return formatter.format(calendar.getTime());
        }

        private class ViewHolder {
            TextView  timeText;
            ImageView image;
            ImageView btnPlay;
        }
    }

    class QueryVideoTask extends AsyncTask<Void, Void, String> {

        /**
         * A per-task result list, so each scan starts empty and an empty day shows no leftover
         * clips.
         */
        private List<File> mResult = new ArrayList<File>();

        @Override
        protected String doInBackground(Void... params) {
            // Collected into a fresh list so a day with no folder or no clips shows the empty state.
            File videoFile = new File(mLocalVideoPath);
            // A missing root folder leaves the result empty and shows the empty layout.
            if (videoFile.exists() && videoFile.isDirectory()) {
                // Day folder name: four-digit year, then zero-padded two-digit month and day.
                String filePath = mLocalVideoPath + File.separator
                        + String.format("%04d%02d%02d", selectYear, selectMonth, selectDay);
                File presetFile = new File(filePath);
                if (presetFile.exists() && presetFile.isDirectory()) {
                    String[] fileNames = presetFile.list();
                    for (int i = 0; i < fileNames.length; i++) {
                        File file = new File(filePath + File.separator + fileNames[i]);
                        // Only plain files ending in ".mp4" exactly are listed; the match is
                        // case-sensitive.
                        if (!file.isDirectory() && file.getName().endsWith(".mp4")) {
                            mResult.add(file);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Refilled in place so the adapter, which holds this same list, sees the new clips.
            fileList.clear();
            fileList.addAll(mResult);
            mAdapter.notifyDataSetChanged();
            // The empty layout is shown when the chosen day has no clips and hidden otherwise.
            if (fileList.isEmpty()) {
                mNoVideoLayout.setVisibility(View.VISIBLE);
            } else {
                mNoVideoLayout.setVisibility(View.GONE);
            }
        }
    }

}
