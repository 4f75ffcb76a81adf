/*
 * Loads IFTTT task info from the cloud by task id for list view holders, keeps each result in
 * memory and merges concurrent requests for the same id. A request checks the cache first and
 * calls its listener at once on a hit. Otherwise it joins the running task for that id or starts a
 * new AsyncTask. When the task finishes, onPostExecute moves the id from the running-task map to
 * the cache and notifies every waiting holder in the order they registered.
 */
package cn.com.broadlink.econtrol.plus.common.s1;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import cn.com.broadlink.econtrol.plus.activity.s1.S1IFTTTFragment;
import cn.com.broadlink.econtrol.plus.http.BLAesHttpAccessor;
import cn.com.broadlink.econtrol.plus.http.data.S1GetIftttInfoParam;
import cn.com.broadlink.econtrol.plus.http.data.S1GetIftttInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.s1.S1ApiUrls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class S1GetIftttInfoUnit {

    private Context mContext;

    /**
     * Results by task id. A null result from a failed request is stored as well, and containsKey
     * is true for it, so later calls for that id get null without a new request.
     */
    private Map<String, S1GetIftttInfoResult> mIftttCache;

    /**
     * Tasks still running, by task id; each entry is removed in onPostExecute.
     */
    private Map<String, DownIftttInfoTask> mTaskManager;

    /**
     * Tasks run on this unbounded pool on API 11 and later, so downloads for different ids can run
     * in parallel.
     */
    private ExecutorService FULL_TASK_EXECUTOR;

    public S1GetIftttInfoUnit(Context context) {
        mIftttCache = new HashMap<String, S1GetIftttInfoResult>();
        mTaskManager = new HashMap<String, DownIftttInfoTask>();

        this.mContext = context;

        FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();

    }

    public void downLoadIftttInfo(String taskId, S1IFTTTFragment.IFTTTAdapter.S1IftttViewHolder targetView,
            OnLoadIftttInfoListener iftttInfoListener) {
        // On a cache hit the listener runs synchronously on the calling thread.
        if (mIftttCache.containsKey(taskId)) {
            if (iftttInfoListener != null) {
                iftttInfoListener.onLoad(targetView, mIftttCache.get(taskId));
            }
        } else {
            downLoadIftttInfoFromClud(taskId, targetView, iftttInfoListener);
        }
    }

    private void downLoadIftttInfoFromClud(final String taskId, final S1IFTTTFragment.IFTTTAdapter.S1IftttViewHolder targetView,
            OnLoadIftttInfoListener onLoadListener) {
        final ImageLoaderHolder holder = new ImageLoaderHolder();
        holder.onLoadListener = onLoadListener;
        holder.targetView = targetView;

        // A repeated request for a pending id adds its holder to that task, so it receives the
        // same result without another network call.
        if (mTaskManager.containsKey(taskId)) {
            mTaskManager.get(taskId).addHolder(holder);
        } else {
            DownIftttInfoTask task = new DownIftttInfoTask();
            task.addHolder(holder);
            // executeOnExecutor exists only from API 11; older versions fall back to plain
            // execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(FULL_TASK_EXECUTOR, new String[]{taskId});
            } else {
                task.execute(new String[]{taskId});
            }
            mTaskManager.put(taskId, task);
        }
    }

    public interface OnLoadIftttInfoListener {

        void onLoad(S1IFTTTFragment.IFTTTAdapter.S1IftttViewHolder targetView, S1GetIftttInfoResult result);
    }

    class DownIftttInfoTask extends AsyncTask<String, Void, S1GetIftttInfoResult> {
		private String id;
		private List<ImageLoaderHolder> mHolderList = new ArrayList<ImageLoaderHolder>();

        public void addHolder(ImageLoaderHolder holder) {
            mHolderList.add(holder);
        }

        @Override
        protected S1GetIftttInfoResult doInBackground(String... params) {
            // The id is kept so onPostExecute can update both maps under the same key.
            this.id = params[0];
            S1GetIftttInfoParam param = new S1GetIftttInfoParam(mContext);
            param.setTaskid(this.id);
            BLAesHttpAccessor accessor = new BLAesHttpAccessor(mContext);
            return accessor.execute(S1ApiUrls.S1_GET_IFTTT_INFO(), param, null,
                    S1GetIftttInfoResult.class);
        }

        @Override
        protected void onPostExecute(S1GetIftttInfoResult result) {
            super.onPostExecute(result);

            // Both maps are updated before the listeners run, so a listener that requests the same
            // id again gets the cached result.
            mTaskManager.remove(this.id);
            mIftttCache.put(this.id, result);

            for (ImageLoaderHolder holder : mHolderList) {
                if (holder.onLoadListener != null) {
                    holder.onLoadListener.onLoad(holder.targetView, result);
                }
            }
            // Clearing the holders releases their view and listener references once all have been
            // notified.
            mHolderList.clear();
        }
    }

    /**
     * Pairs a listener with the view holder it should fill, so each waiting caller gets its own
     * view.
     */
    private class ImageLoaderHolder {

        public OnLoadIftttInfoListener onLoadListener;
        public S1IFTTTFragment.IFTTTAdapter.S1IftttViewHolder targetView;
    }
}
