/*
 * Shows the linkage executions recorded over the past seven days. On creation an AsyncTask picks
 * the first known device of type 40015 and posts a history query for it to the cloud report
 * service. It then loads the current family's linkage list to turn each record's rule id into a
 * rule name. The task fills its own list off the UI thread and copies it into mResultList, the
 * list the adapter displays, only in onPostExecute. Each row shows the name or rule id, the
 * execution time, and success or failure.
 */
package cn.com.broadlink.econtrol.plus.activity.linkage;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.QueryDevPowerResult;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.QueryLinkageListResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLLinkagePrensenter;
import cn.com.broadlink.sdk.BLLet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * *联动任务结果
 */
public class LinkageExecuteResultActivity extends TitleActivity {

    private ListView mLinkageListView;

    private LinkageAdapter mLinkageAdapter;

    /**
     * Backing list of mLinkageAdapter. It is changed only on the UI thread, in onPostExecute.
     */
    private List<LinkageResult> mResultList = new ArrayList<LinkageExecuteResultActivity.LinkageResult>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.listview_layout);

        this.setBackWhiteVisible();
        
        this.setTitle("联动执行结果");

        findView();

        mLinkageAdapter = new LinkageAdapter(this, mResultList);
        mLinkageListView.setAdapter(mLinkageAdapter);
        
        // Started after the adapter is attached, so onPostExecute always has an adapter to notify.
        // The list stays empty until then.
        new QueryLinkResultTask().execute();
    }

    private void findView() {
        mLinkageListView = (ListView)findViewById(R.id.listview);
    }

    /**
     * Returns null if building the JSON request throws. The data service is the device pid's.
     */
    private <T> T queryDevPowerByCloud(BLDeviceInfo devinfo, String start, String end, Class<T> clazz) {
        // Builds one request body. It holds the user id and session from AppContents user info
        // together with the SDK license id, the report name, and a single device entry with did,
        // start, end and the field names wanted back. The body is then posted with error toasts
        // turned off.
        T result = null;
        try {
            JSONObject jo = new JSONObject();
            String licenseId = BLLet.getLicenseId();
            JSONObject jcre = new JSONObject();
            jcre.put("userid", AppContents.getUserInfo().getUserId());
            jcre.put("loginsession", AppContents.getUserInfo().getSession());
            jcre.put("licenseid", licenseId);

            JSONArray ja = new JSONArray();
            JSONObject js = new JSONObject();
            js.put("did", devinfo.getDid());
            js.put("start", start);
            js.put("end", end);
            JSONArray params = new JSONArray();
            params.put("did");
            params.put("ruleid");
            params.put("result");
            params.put("time");
            params.put("devtimezone");
            js.put("params", params);
            ja.put(js);

            jo.put("credentials", jcre);
            jo.put("report", "fw_linkage-history_v1");
            jo.put("device", ja);

            String queryStr = jo.toString();
            // Logs only the device array, so the session and license id are not written to the
            // log.
            BLLog.i("BLEnergy requestStr", ja.toString());

            BLHttpPostAccessor accessor = new BLHttpPostAccessor(this);
            accessor.setToastError(false);
            // The endpoint is built from the device pid, and the response is parsed into the
            // caller's class.
            result = accessor.execute(BLApiUrls.RTAS_QUERY_DEVICE_STATUS(devinfo.getPid()), null,
                                      queryStr, clazz);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * @Description: 联动结果信息
     */
    private class LinkageResult {
        // 联动名称
        public String name;

        // 联动ID
        public String ruleid;

        // 联动执行时间
        public long   time;

        // 0 执行成功 1执行失败
        public int    result;
    }

    /**
     * Renders LinkageResult rows into linkage_execute_list_item_layout, reusing row views through
     * a ViewHolder kept in the view tag.
     */
    class LinkageAdapter extends ArrayAdapter<LinkageResult> {

        public LinkageAdapter(Context context, List<LinkageResult> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.linkage_execute_list_item_layout, null);
                viewHolder.nameView = (TextView)convertView.findViewById(R.id.linkage_name_view);
                viewHolder.timeView = (TextView)convertView.findViewById(R.id.linkage_time_view);
                viewHolder.resultView = (TextView)convertView.findViewById(R.id.linkage_result_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // Falls back to the rule id when no linkage with that id was found in the family list.
            viewHolder.nameView.setText(getItem(position).name != null ? getItem(position).name : getItem(position).ruleid);
            // Record times are in seconds; multiplying by 1000 gives the milliseconds that Date
            // expects.
            viewHolder.timeView.setText(formatDate(getItem(position).time * 1000));
            // A result of 0 shows success; any other value shows failure.
            viewHolder.resultView.setText(getItem(position).result == 0 ? "成功" : "失败");

            return convertView;
        }
        
        /**
         * Formats as zero-padded year/month/day-hour:minute:second. The Date getters read the
         * device's default time zone and return the year minus 1900 and a month counted from 0,
         * hence the +1900 and +1.
         */
        String formatDate(long time){
            Date date = new Date(time);
            return String.format("%04d/%02d/%02d-%02d:%02d:%02d", date.getYear() + 1900, date.getMonth() + 1, date.getDate(), date.getHours(), date.getMinutes(),
        		    date.getSeconds());
        }

        class ViewHolder {
            TextView nameView;
            TextView timeView;
            TextView resultView;
        }
    }
    
    /**
     * 
     * @Description: 查询联动结果
     */
    private class QueryLinkResultTask extends AsyncTask<Void, Void, Void> {
        
        /**
         * Filled on the background thread and read only after doInBackground finishes, so the
         * displayed list is never touched off the UI thread.
         */
        private List<LinkageResult> resultList = new ArrayList<LinkageResult>();

        @Override
        protected Void doInBackground(Void... params) {
            BLDeviceInfo devinfo = null;
            // Takes the first device whose type is 40015. If there is none, the task ends with an
            // empty list.
            for (BLDeviceInfo bData : mApplication.mBLDeviceManager.getDevList()) {
                if (bData.getDeviceType() == 40015) {
                    devinfo = bData;
                    break;
                }
            }
            if (devinfo != null) {
                long nowTime = System.currentTimeMillis();
                // The window is the last 7 days: 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms. That
                // fits in an int, so the product does not overflow before it is subtracted from
                // the long timestamp.
                String start = BLDateUtils.getStringByFormat(nowTime - 1000 * 60 * 60 * 24 * 7, "yyyy-MM-dd_HH:mm:ss");
                String end = BLDateUtils.getStringByFormat(nowTime, "yyyy-MM-dd_HH:mm:ss");
                QueryDevPowerResult powerResult = queryDevPowerByCloud(devinfo, start, end, QueryDevPowerResult.class);
                
                // Only the first table entry is read, which matches the single device sent in the
                // request.
                if(powerResult != null && powerResult.succeed() && powerResult.getTable() != null && powerResult.getTable().size() > 0){
                    QueryDevPowerResult.DevPowrInfo devPowerInfo = powerResult.getTable().get(0);
                    if(devPowerInfo.getValues() != null){
                        // The linkage list is fetched once per query, only after the history is
                        // known to have values, and it is used to name every record.
                        QueryLinkageListResult linkageListResult = new BLLinkagePrensenter(LinkageExecuteResultActivity.this).queryLinkageList(HomePageActivity.mBlFamilyInfo.getFamilyId());
                        
                        // If the linkage list cannot be loaded, no records are shown at all, even
                        // when history was returned.
                        if(linkageListResult != null && linkageListResult.isSuccess() && linkageListResult.getLinkages() != null){
                            for(com.alibaba.fastjson.JSONObject object : devPowerInfo.getValues()){
                                int res = object.getIntValue("result");
                                String ruleId = object.getString("ruleid");
                                long time = object.getLongValue("time");
                                LinkageInfo linkageInfo = queryLinkage(ruleId, linkageListResult.getLinkages());
                                LinkageResult linkageResult = new LinkageResult();
                                linkageResult.result = res;
                                linkageResult.time = time;
                                linkageResult.ruleid = ruleId;
                                if(linkageInfo != null){
                                    linkageResult.name =  linkageInfo.getRulename();
                                }
                                resultList.add(linkageResult);
                            }
                        }
                    }
                }
            }
            return null;
        }
        
        /**
         * Linear search that returns the first linkage whose rule id equals ruleId, or null if
         * none does.
         */
        public LinkageInfo queryLinkage(String ruleId, List<LinkageInfo> linkageList){
            for(LinkageInfo linkageInfo : linkageList){
                if(linkageInfo.getRuleid().equals(ruleId)){
                    return linkageInfo;
                }
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Clears before adding, so the displayed rows are exactly this task's results.
            mResultList.clear();
            mResultList.addAll(resultList);
            mLinkageAdapter.notifyDataSetChanged();
        }

    }

}
