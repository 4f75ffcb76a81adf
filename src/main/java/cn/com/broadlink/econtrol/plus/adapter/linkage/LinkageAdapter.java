/*
 * Shows linkage rules in a ListView. Each row gives the rule name, the names of its modules and,
 * for rule type 1, its trigger events, conditions and time window. getView reuses rows through a
 * tagged ViewHolder, and showTypeCharacteristicView parses the rule's JSON characteristic string
 * to fill the trigger views. getSceneName resolves module IDs to names through the database and
 * caches each name found in moduleNameMap for the adapter's lifetime. Time periods are shifted
 * from the rule's stored time zone to the device's current one before display.
 */
package cn.com.broadlink.econtrol.plus.adapter.linkage;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageConditionTimeInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageDevPropertyInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageTriggerAttributeInfo;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LinkageAdapter extends ArrayAdapter<LinkageInfo> {

    private Context mContext;
    private LayoutInflater mInflater;
    private DatabaseHelper mHelper;
    // 模块id ，模块名称
    private HashMap<String, String> moduleNameMap = new HashMap<String, String>();

    /**
     * Holds a row's views so that a reused row skips the findViewById lookups. It is stored as the
     * row view's tag.
     */
    public static class ViewHolder {
        TextView tv_name;

        TextView tv_event;

        TextView tv_condition;

        TextView tv_action;

        LinearLayout conditionTimeLayout;

        TextView conditionTimeView;

        TextView conditionWeekView;

    }

    public LinkageAdapter(Context context, DatabaseHelper helper, List<LinkageInfo> objects) {
        // A resource ID of 0 is passed because getView inflates its own layout instead of using
        // ArrayAdapter's default row.
        super(context, 0, 0, objects);
        mContext = context;
        mHelper = helper;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // A new row is inflated and its views are found and tagged once. A reused row gets its
        // views back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.linkage_item_layout, null);
            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tv_event = (TextView) convertView.findViewById(R.id.tv_event);
            viewHolder.tv_condition = (TextView) convertView.findViewById(R.id.tv_condition_attri);
            viewHolder.tv_action = (TextView) convertView.findViewById(R.id.tv_action);
            viewHolder.conditionTimeLayout = (LinearLayout) convertView.findViewById(R.id.condition_time_layout);
            viewHolder.conditionTimeView = (TextView) convertView.findViewById(R.id.time_view);
            viewHolder.conditionWeekView = (TextView) convertView.findViewById(R.id.week_view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        LinkageInfo item = getItem(position);

        viewHolder.tv_name.setText(item.getRulename());
        // The rule's module ID list is shown as a comma-joined list of names.
        viewHolder.tv_action.setText(getSceneName(item.getModuleid()));

        // 只有规则类型 1 显示触发条件
        if (item.getRuletype() == 1) {
            // Rule types other than 1 get their trigger texts cleared, so a reused row does not
            // show another rule's events or times.
            showTypeCharacteristicView(viewHolder, item);
        } else {
            viewHolder.tv_event.setText("");
            viewHolder.tv_condition.setText("");
            viewHolder.conditionTimeView.setText("");
            viewHolder.conditionWeekView.setText("");
        }

        return convertView;
    }

    private void showTypeCharacteristicView(ViewHolder viewHolder, LinkageInfo item) {
        // Returns without changing the views when the rule has no characteristic string. It also
        // returns when parsing fails, since any exception from the parse is caught and treated as
        // a null result.
        if (item.getCharacteristicinfo() == null) {
            return;
        }
        LinkageTriggerAttributeInfo triggerInfo = null;
        try {
            triggerInfo = JSON.parseObject(item.getCharacteristicinfo(), LinkageTriggerAttributeInfo.class);
        } catch (Exception e) {
            triggerInfo = null;
        }
        if (triggerInfo == null) {
            return;
        }
        StringBuffer eventBuffer = new StringBuffer();
        // Each event's text is followed by a space, so two events A and B give "A B ".
        for (LinkageDevPropertyInfo event : triggerInfo.getEvents()) {
            eventBuffer.append(event.getString(mContext));
            eventBuffer.append(" ");
        }
        viewHolder.tv_event.setText(eventBuffer.toString());

        // 条件
        if (triggerInfo.getConditionsinfo().getProperty().isEmpty()
                && triggerInfo.getConditionsinfo().getDatetime() == null) {
            // With neither condition properties nor a datetime list, the time layout is hidden and
            // the condition view shows the no-condition text.
            viewHolder.conditionTimeLayout.setVisibility(View.GONE);
            viewHolder.tv_condition.setVisibility(View.VISIBLE);
            viewHolder.tv_condition.setText(mContext.getString(R.string.str_condition_null));
        } else {
            StringBuffer conditionBuffer = new StringBuffer();
            // Property conditions are joined with spaces like events. When there are none, the
            // condition view is hidden and only the time layout may show.
            if (!triggerInfo.getConditionsinfo().getProperty().isEmpty()) {
                for (LinkageDevPropertyInfo property : triggerInfo.getConditionsinfo().getProperty()) {
                    conditionBuffer.append(property.getString(mContext));
                    conditionBuffer.append(" ");
                }
                viewHolder.tv_condition.setVisibility(View.VISIBLE);
                viewHolder.tv_condition.setText(conditionBuffer.toString());
            } else {
                viewHolder.tv_condition.setVisibility(View.GONE);
            }
            // Only the first entry of the datetime list is displayed, even when the list holds
            // more than one.
            if (triggerInfo.getConditionsinfo().getDatetime() != null
                    && triggerInfo.getConditionsinfo().getDatetime().size() >= 1) {
                StringBuffer timeBuffer = new StringBuffer();
                LinkageConditionTimeInfo timeInfo = triggerInfo.getConditionsinfo().getDatetime()
                        .get(0);
                for (int j = 0; j < timeInfo.getValidperiod().size(); j++) {
                    // Each period must contain "-" and each half must have at least five
                    // characters. The first five characters of each half are kept, so
                    // "08:00:00-18:30:00" gives 08:00 and 18:30.
                    String[] timePeriod = timeInfo.getValidperiod().get(j).split("-");
                    String startTime = timePeriod[0].substring(0, 5);
                    String endTime = timePeriod[1].substring(0, 5);
                    int oldTimeZone = timeInfo.getTimezone();
                    int timezone = BLDateUtils.getCurrentTimeZoneInt();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                    try {
                        Date startDate = dateFormat.parse(startTime);
                        Date endDate = dateFormat.parse(endTime);
                        Calendar mCalendar = Calendar.getInstance();
                        mCalendar.setTime(startDate);
                        // The zone difference is added as hours, and only HH:mm is formatted, so
                        // the result wraps past midnight. With a stored zone of 8 and a device
                        // zone of 9, 08:00 becomes 09:00, and 23:00 shifted by +2 shows 01:00.
                        mCalendar.add(Calendar.HOUR_OF_DAY, timezone - oldTimeZone);
                        startTime = dateFormat.format(mCalendar.getTime());
                        mCalendar.setTime(endDate);
                        mCalendar.add(Calendar.HOUR_OF_DAY, timezone - oldTimeZone);
                        endTime = dateFormat.format(mCalendar.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    timeBuffer.append(startTime);
                    timeBuffer.append("-");
                    timeBuffer.append(endTime);
                    // A comma goes between periods but not after the last, giving for example
                    // "08:00-12:00,14:00-18:00".
                    if (j < timeInfo.getValidperiod().size() - 1) {
                        timeBuffer.append(",");
                    }
                }
                viewHolder.conditionTimeView.setText(timeBuffer.toString());

                // The weekday list is turned into display text by the date utilities and shown
                // beside the times.
                viewHolder.conditionWeekView.setText(BLDateUtils.weeksDateString(mContext, timeInfo.getWeekdays()));
                viewHolder.conditionTimeLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.conditionTimeLayout.setVisibility(View.GONE);
            }
        }
    }

    // 查询场景名称
    private String getSceneName(List<String> scenes) {
        // Each ID is looked up in the cache first and then through the module DAO. A found name is
        // cached, while an SQL failure is printed and leaves that ID's name empty. The scenes list
        // must be non-null.
        StringBuffer sceneBuffer = new StringBuffer();

        int max = scenes.size() - 1;
        for (int i = 0; i < scenes.size(); i++) {
            String sceneId = scenes.get(i);
            String sceneName = moduleNameMap.get(sceneId);

            // An empty cached name counts as a miss too, so IDs without a name are queried again
            // on every bind.
            if (TextUtils.isEmpty(sceneName)) {
                try {
                    BLModuleInfo sceneInfo = new BLModuleInfoDao(mHelper).queryForId(sceneId);
                    if (sceneInfo != null) {
                        sceneName = sceneInfo.getName();
                        moduleNameMap.put(sceneId, sceneName);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // Unresolved IDs add an empty string but still get a separator, so IDs a, unknown and
            // b give "A，，B" with full-width commas.
            sceneBuffer.append(sceneName == null ? "" : sceneName);
            if (i < max) {
                sceneBuffer.append("，");
            }
        }

        return sceneBuffer.toString();
    }

}
