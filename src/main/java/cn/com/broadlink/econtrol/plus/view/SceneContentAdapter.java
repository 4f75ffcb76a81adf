/*
 * Backs a non-clickable list of scene steps: each BLModuleDevInfo row's extend JSON is parsed into
 * a BLCutomSceneCmdItemInfo, cached by device id, and shown as a step number, a name and a delay.
 * Callers push per-id execution states and delay overrides through the setters, and getView reads
 * both maps when it binds a row, so a change appears only once that row is drawn again. State 0 or
 * no state means waiting, 1 executing, 3 succeeded, and any other value failed.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLCutomSceneCmdItemInfo;

import com.alibaba.fastjson.JSON;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class SceneContentAdapter extends BaseAdapter {

    private Context                     context;

    /**
     * Replaced in the constructor by the caller's list reference, so edits the caller makes to
     * that list show up after the next redraw.
     */
    private List<BLModuleDevInfo>       items         = new ArrayList<BLModuleDevInfo>();
    /**
     * Pattern "#00.00" gives at least two integer digits and exactly two decimals, so 1500 ms
     * becomes 1.5 and then "01.50" before the "s" suffix.
     */
    private DecimalFormat               decimalFormat = new DecimalFormat("#00.00");

    /**
     * Execution state per device id; getView treats a missing entry as 0.
     */
    private HashMap<Integer, Integer>    mExecuteStateMap = new HashMap<Integer, Integer>();
    /**
     * Per-id delay in milliseconds that, when present, takes precedence over the delay parsed from
     * the command JSON.
     */
    private HashMap<Integer, Integer>    mCmdDelayTimeMap = new HashMap<Integer, Integer>();
    /**
     * Parsed commands per id, so the JSON is parsed once per row rather than on every bind; a
     * failed parse stores null and is parsed again on the next bind.
     */
    private HashMap<Integer, BLCutomSceneCmdItemInfo>   mCmdMap = new HashMap<Integer, BLCutomSceneCmdItemInfo>();

    public SceneContentAdapter(Context cont, List<BLModuleDevInfo> mItems){
        this.context = cont;
        this.items = mItems;
    }

    public void setExecuteStateMap(int id, int state){
        mExecuteStateMap.put(id, state);
    }

    /**
     * Unboxes the stored Integer, so this may only be called for an id already passed to
     * setCmdDelayTimeMap; for any other id the null unboxing throws NullPointerException.
     */
    public int getCmdDelayTimeMap(int id){
        return mCmdDelayTimeMap.get(id);
    }

    /**
     * getView reads the second argument as a delay in milliseconds and divides it by 1000 for
     * display.
     */
    public void setCmdDelayTimeMap(int id, int state){
        mCmdDelayTimeMap.put(id, state);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public BLModuleDevInfo getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A new row is inflated and its child views looked up once; a recycled row gets them back
        // from its tag.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.scene_exectue_item_layout, null);
            holder.stepText = (TextView) convertView.findViewById(R.id.scene_step);
            holder.stepName = (TextView) convertView.findViewById(R.id.scene_item_name);
            holder.stepDelayTime = (TextView) convertView.findViewById(R.id.delay_time);
            holder.exectueStateValue = (TextView) convertView.findViewById(R.id.exectue_state_value);
            holder.runResult = (TextView) convertView.findViewById(R.id.run_result);
            holder.exectueStateIcon = (ImageView) convertView.findViewById(R.id.exectue_state_icon);
            holder.exectueProgress = (ProgressBar) convertView.findViewById(R.id.executing_progress);
            holder.mbgLayout = (LinearLayout) convertView.findViewById(R.id.item_bg);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        // Keyed by the device id rather than the position, so a cached command follows its device
        // if the list order changes.
        BLCutomSceneCmdItemInfo cmd = mCmdMap.get(this.getItem(position).getId());
        if(cmd == null){
            cmd = JSON.parseObject(this.getItem(position).getExtend(),
                    BLCutomSceneCmdItemInfo.class);
            mCmdMap.put(this.getItem(position).getId(), cmd);
        }

        if(cmd != null){
            // Step numbers are 1-based.
            holder.stepText.setText(String.valueOf(position+1));
            holder.stepName.setText(cmd.getName());
            // Clears any executing highlight left on a recycled view; only state 1 sets a
            // background again below.
            holder.mbgLayout.setBackgroundDrawable(null);
            Integer state = mExecuteStateMap.get(this.items.get(position).getId());
            Integer customDelayTime = mCmdDelayTimeMap.get(this.getItem(position).getId());

            // Example: with no override and a parsed delay of 2500, a waiting row shows "02.50s".
            int delayTime = 0;
            if(customDelayTime == null){
                delayTime = cmd.getDelay();
            }else{
                delayTime = customDelayTime;
            }

            if(state == null){
                state = 0;
            }

            if(state == 0){
                //等待中
                holder.runResult.setVisibility(View.GONE);
                holder.exectueProgress.setVisibility(View.GONE);
                holder.exectueStateValue.setVisibility(View.VISIBLE);
                holder.exectueStateValue.setText(R.string.str_add_scene_waiting);
                holder.stepDelayTime.setVisibility(View.VISIBLE);
                holder.stepDelayTime.setText(decimalFormat.format((float)delayTime / 1000) + "s");
                holder.exectueStateIcon.setVisibility(View.GONE);
            }else if(state == 1){
                //执行中
                holder.mbgLayout.setBackgroundColor(context.getResources().getColor(R.color.scene_execute_bg));
                // The executing row is the only one given a highlight background, and it shows the
                // progress bar in place of the state text.
                holder.runResult.setVisibility(View.GONE);
                holder.exectueProgress.setVisibility(View.VISIBLE);
                holder.exectueStateValue.setVisibility(View.GONE);
                holder.exectueStateIcon.setVisibility(View.GONE);
                holder.stepDelayTime.setVisibility(View.VISIBLE);
                holder.stepDelayTime.setText(decimalFormat.format((float)delayTime / 1000) + "s");
            }else if(state == 3){
                //成功
                holder.exectueStateIcon.setVisibility(View.VISIBLE);
                holder.exectueStateIcon.setBackgroundResource(R.drawable.icon_chosen);
                holder.exectueProgress.setVisibility(View.GONE);
                holder.exectueStateValue.setVisibility(View.GONE);
                holder.runResult.setVisibility(View.VISIBLE);
                holder.runResult.setTextColor(context.getResources().getColor(R.color.green));
                holder.runResult.setText(R.string.str_add_scene_succeed);
                // Finished rows hide the delay and show an icon and a colored result text instead.
                holder.stepDelayTime.setVisibility(View.GONE);
            }else{
                //失败
                holder.exectueStateIcon.setVisibility(View.VISIBLE);
                holder.exectueStateIcon.setBackgroundResource(R.drawable.btn_execute_fail);
                holder.exectueProgress.setVisibility(View.GONE);
                holder.exectueStateValue.setVisibility(View.GONE);
                holder.runResult.setTextColor(context.getResources().getColor(R.color.gray));
                holder.runResult.setVisibility(View.VISIBLE);
                holder.runResult.setText(R.string.str_add_scene_failed);
                holder.stepDelayTime.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position makes rows non-clickable and non-selectable in the
        // list.
        return false;
    }

    /**
     * Holds a row's child views so recycled rows skip findViewById.
     */
    static class ViewHolder{
        TextView    stepText;
        TextView    stepName;
        TextView    stepDelayTime;
        TextView    exectueStateValue;
        TextView    runResult;
        ImageView   exectueStateIcon;
        ProgressBar exectueProgress;
        LinearLayout mbgLayout;
    }
}
