/*
 * Lets the user set up a notification rule for one device from a server-supplied template, then
 * saves it as a linkage rule. onCreate reads the template, device, module, room and an optional
 * existing rule from the intent, then builds a list whose first row is a keep-time placeholder
 * followed by the template's condition properties, with a footer that shows the effective time
 * window and weekdays. Row and footer clicks open selector screens, and onActivityResult writes
 * each chosen value both into the display fields and into mTemplateData itself. The confirm button
 * turns the edited template into a LinkageInfo with conditions, events, push actions and
 * subscriptions and submits it through EditLinkageTask, so an edit is only saved if it reached
 * mTemplateData before that click. Condition text is built from the device's strings.js
 * descriptions together with the profile's range data.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.common.app.EditLinkageTask;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.NotificationTemplateResult;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageConditionTimeInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageConditionsInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageDevPropertyInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageDeviceExtend;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageDevicesInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageSubscribeDevBaseInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageTriggerAttributeInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSetActivity extends TitleActivity{
    /**
     * Suffix appended to a whole hour to form a period bound, so hour 8 becomes "8:00:00" and hour
     * 18 becomes "18:00:00".
     */
    public static final String TIME_FORMAT          = ":00:00";
    /**
     * Request codes passed to startActivityForResult, which onActivityResult uses to tell apart
     * the condition, keep-time and effective-time selectors.
     */
    public static final int    CONDITION_CODE       = 3;
    public static final int    KEEP_TIME_CODE       = 2;
    public static final int    EFFECTIVE_TIME_CODE  = 1;
    public static final String FIRST_ZERO           = "0";
    public static final String TIME_SPIT            = "-";
    public static final String COLON                = ":";
    /**
     * Synthetic ikey for the placeholder row at the top of the condition list. Click handling and
     * getView look for it to treat that row as the keep-time setting, not as a template property.
     */
    public static final String IKEY_KEEP_TIME       = "keeptime";
    private TextView mTemplateName;
    private TextView mEventTip;

    private TextView mConditionTip;
    private ListView mConditionListView;
    private TextView mEffectiveTimeView;
    private LinearLayout mEffectiveLayout;
    private Button mBtnSure;

    /**
     * Weekday digits string such as "12345", taken from the template's first datetime entry or
     * from the time selector.
     */
    private String mReinventTime;
    /**
     * Effective period in the form "08:00:00-18:00:00". It is empty or null when no window is set.
     */
    private String mEffectiveTime;
    /**
     * Keep time, which getView treats as milliseconds. initData takes it from the events and the
     * keep-time selector replaces it.
     */
    private int mKeepTime;
    /**
     * The "intfs" object parsed from the device's strings.js, keyed by ikey. It stays null when
     * the file is empty or fails to parse, and then condition names resolve to null.
     */
    private JSONObject mPofileItfsDesJsonObject;
    /**
     * Backing list of the adapter: the keep-time placeholder at index 0, then the template's
     * condition properties in order.
     */
    private List<NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.PropertyBean> mConditionList = new ArrayList<>();

    private ConditionAdapter mConditionAdapter;
    private NotificationTemplateResult.TemplatesBean mTemplateData;
    private List<NotificationTemplateResult.TemplatesBean.EventsBean> mEventsBeanList;
    private BLModuleInfo mModuleInfo;
    private BLDeviceInfo mDeviceInfo;
    private BLDevProfileInfo mDevProfileInfo;
    private BLRoomInfo mRoomInfo;
    private LinkageInfo mLinkageInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_set_layout);
        // mTemplateData is edited in place by the selectors and read again on confirm, so it holds
        // the user's current choices.
        mTemplateData = (NotificationTemplateResult.TemplatesBean) getIntent().getSerializableExtra("INTENT_DATA");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        // Null when no existing rule is passed in. The confirm handler then creates a new
        // LinkageInfo.
        mLinkageInfo = getIntent().getParcelableExtra("INTENT_VALUE");
        // Profile of this device type, used by getConditionName to find out whether an ikey has a
        // numeric range and what its divisor is.
        mDevProfileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());

        // Order matters: views must be found before initView wires the adapter and footer, and
        // initData needs the adapter and the footer's mEffectiveTimeView.
        findView();
        initView();
        initData();
        setListener();

    }

    private void findView() {
        mTemplateName = (TextView) findViewById(R.id.template_name);
        mEventTip = (TextView) findViewById(R.id.event_tip);
        mConditionTip = (TextView) findViewById(R.id.condition_tip);
        mConditionListView = (ListView) findViewById(R.id.condition_list);
        mBtnSure = (Button) findViewById(R.id.btn_sure);
    }


    private void initView() {
        setBackWhiteVisible();
        setTitleBackgroundColor(getResources().getColor(R.color.bl_yellow_color));
        String templateName = getTemplateName();
        mTemplateName.setText(templateName);
        // Events are kept here so initData can build the event sentence and the keep time from
        // them.
        mEventsBeanList = mTemplateData.getEvents();
        // The adapter keeps a reference to mConditionList, so changes to that list show up after
        // notifyDataSetChanged.
        mConditionAdapter = new ConditionAdapter(mConditionList);
        //初始化addFooter
        View inflate = LayoutInflater.from(this).inflate(R.layout.notification_set_footview_layout,null);
        mEffectiveLayout = (LinearLayout) inflate.findViewById(R.id.effective_layout);
        mEffectiveTimeView = (TextView) inflate.findViewById(R.id.effective_time);
        // The footer is added before setAdapter because ListView on older platform releases only
        // accepts footer views added before an adapter is set.
        mConditionListView.addFooterView(inflate);
        mConditionListView.setAdapter(mConditionAdapter);
    }

    private void initData() {
        NotificationTemplateResult.TemplatesBean.ConditionsinfoBean conditionsinfo = mTemplateData.getConditionsinfo();
        List<NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.PropertyBean> property = conditionsinfo.getProperty();
        //在最前面放置一个keeptime条目，ikey指定、没有ref_value选项
        mConditionList.clear();
        // The placeholder has only an ikey and no ref_value. getView and the click handler
        // recognise it by IKEY_KEEP_TIME.
        NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.PropertyBean keepTimeBean = new NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.PropertyBean();
        keepTimeBean.setIkey(IKEY_KEEP_TIME);
        mConditionList.add(keepTimeBean);
        mConditionList.addAll(property);
        mConditionAdapter.notifyDataSetChanged();
        // The placeholder row is always added, so the list is never empty here and the tip is
        // shown.
        mConditionTip.setVisibility(mConditionList.size() == 0 ? View.GONE : View.VISIBLE);

        //strings.js 中获取相应的动作描述
        String strings = BLFileUtils.getStringByFile(BLStorageUtils.languageFolder(mDeviceInfo.getPid()) + File.separator + "strings.js");
        if(!TextUtils.isEmpty(strings)){
            // strings.js is not pure JSON. The text from the first "{" to the last "}" is cut out
            // and parsed, and its "intfs" object holds per-ikey names and value labels.
            int startIndex = strings.indexOf("{");
            int endIndex = strings.lastIndexOf("}");
            String jsonString = strings.substring(startIndex, endIndex + 1);
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                mPofileItfsDesJsonObject = jsonObject.getJSONObject("intfs");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String event = "";
        // Builds one "notify me" phrase per event, using the module name and the condition text
        // without the property name, and joins them with the localized "and". Each pass overwrites
        // mKeepTime, so the last event's keeptime is the one shown and edited.
        for (NotificationTemplateResult.TemplatesBean.EventsBean bean : mEventsBeanList){
            if(TextUtils.isEmpty(event)){
                event = getString(R.string.str_notify_me,mModuleInfo.getName(),getConditionName(bean.getIkey(), bean.getRef_value(), bean.getTrend_type(),false));
            }else{
                event = event + getString(R.string.str_common_and) + getString(R.string.str_notify_me,mModuleInfo.getName(),getConditionName(bean.getIkey(), bean.getRef_value(), bean.getTrend_type(),false));
            }
            //获取消抖设置
            mKeepTime = bean.getKeeptime() ;
        }
        mEventTip.setText(event);
        //时间处理
        if(conditionsinfo.getDatetime() != null && conditionsinfo.getDatetime().size() > 0 ){
            NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.DatetimeBean datetimeBean = conditionsinfo.getDatetime().get(0);
            if(datetimeBean != null && datetimeBean.getValidperiod() != null && datetimeBean.getValidperiod().size() > 0){
               mEffectiveTime = datetimeBean.getValidperiod().get(0);
               mReinventTime = datetimeBean.getWeekdays();

           }
        }
        // Runs after both fields are read so the footer shows the template's initial window and
        // weekdays.
        setEffectiveAndReinventTime();
    }

    private void setEffectiveAndReinventTime() {
        //设置生效时间
        String effectiveTimeText = "";
        // A period without "-" is ignored, so only the weekday text, if any, is shown.
        if(!TextUtils.isEmpty(mEffectiveTime) && mEffectiveTime.indexOf(TIME_SPIT) > -1 ){
            String[] split = mEffectiveTime.split(TIME_SPIT);
            //判断时间是不是补0时间
            String startTime;
            // A leading zero is removed from the start hour. For "08:00:00-18:00:00", time[0] is
            // "08", substring(1, 2) gives "8", and startTime becomes "8:00:00".
            if(split[0].startsWith(FIRST_ZERO)){
                String[] time = split[0].split(COLON);
                startTime = time[0].substring(1,time[1].length()) + TIME_FORMAT;
            }else{
                startTime = split[0];
            }
            String endTime = split[1];

            // Both bounds must contain ":00:00" to be parsed. Trace: "8:00:00" and "18:00:00" give
            // 8 and 18, shown as "8:00 - 18:00". "00:00:00-24:00:00" gives 0 and 24, shown as the
            // all-day string.
            if(startTime.indexOf(TIME_FORMAT) > -1 && endTime.indexOf(TIME_FORMAT) > -1){
                int startHour = Integer.parseInt(startTime.substring(0, startTime.indexOf(TIME_FORMAT)));
                int endHour = Integer.parseInt(endTime.substring(0, endTime.indexOf(TIME_FORMAT)));
                if(startHour == 0 && endHour == 24){
                    effectiveTimeText = getString(R.string.str_all_day);
                }else {
                    effectiveTimeText = startHour + ":00" + " - "  + endHour + ":00";
                }
            }
        }
        // The weekday text follows the time text after a space. When there is no valid period it
        // stands alone behind a leading space.
        if(!TextUtils.isEmpty(mReinventTime)){
           effectiveTimeText = effectiveTimeText + " " + getReinventTimeText();
        }
        mEffectiveTimeView.setText(effectiveTimeText);
    }

    private String getReinventTimeText() {
        //每天、工作日、周末
        if(mReinventTime.equals("1234567")){
            return getString(R.string.every_day);
        }else if(mReinventTime.equals("12345")){
            return getString(R.string.str_work_day);
        }else if(mReinventTime.equals("67")){
            return getString(R.string.str_weekend);
        }else{
            // Digits are checked in fixed order 1 to 7, whatever order they appear in. For "71"
            // this yields the Monday string, then "、", then the Sunday string. Digits outside 1 to
            // 7 add nothing.
            String text = "";
            if(mReinventTime.contains("1")){
                text += getString(R.string.str_common_monday);
            }
            if(mReinventTime.contains("2")){
                if(TextUtils.isEmpty(text)){
                    text += getString(R.string.str_common_tuesday);
                }else{
                    text += "、" + getString(R.string.str_common_tuesday);
                }
            }
            if(mReinventTime.contains("3")){
                if(TextUtils.isEmpty(text)){
                    text += getString(R.string.str_common_wednesday);
                }else{
                    text += "、" + getString(R.string.str_common_wednesday);
                }
            }
            if(mReinventTime.contains("4")){
                if(TextUtils.isEmpty(text)){
                    text += getString(R.string.str_common_thursday);
                }else{
                    text += "、" + getString(R.string.str_common_thursday);
                }
            }
            if(mReinventTime.contains("5")){
                if(TextUtils.isEmpty(text)){
                    text +=getString(R.string.str_common_friday);
                }else{
                    text +=  "、" + getString(R.string.str_common_friday);
                }
            }
            if(mReinventTime.contains("6")){
                if(TextUtils.isEmpty(text)){
                    text += getString(R.string.str_common_saturday);
                }else{
                    text += "、" +getString(R.string.str_common_saturday);
                }
            }
            if(mReinventTime.contains("7")){
                if(TextUtils.isEmpty(text)){
                    text += getString(R.string.str_common_sunday);
                }else{
                    text += "、" +getString(R.string.str_common_sunday);
                }
            }
            return text;
        }
    }

    /**
     * 获取模板名称
     */
    private String getTemplateName() {
        List<NotificationTemplateResult.TemplatesBean.TemplatenameBean> templatename = mTemplateData.getTemplatename();
        //根据语言查找相应名称
        String nameString = "";
        // No break, so when several entries match the current language the last one wins.
        for (NotificationTemplateResult.TemplatesBean.TemplatenameBean bean : templatename) {
            if(BLCommonUtils.getLanguage().equalsIgnoreCase(bean.getLanguage()))
                nameString = bean.getName();
        }
        //如果没有设置，则获取第一个
        nameString = TextUtils.isEmpty(nameString) ? templatename.get(0).getName() : nameString;
        return nameString;
    }

    private void setListener() {
        //时间段点击事件
        mEffectiveLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(NotificationSetActivity.this, NotificationEffectiveTimeSelectActivity.class);
                // The selector gets the template name, the current period string and, when
                // present, the current weekday digits.
                intent.putExtra("INTENT_NAME",getTemplateName());
                intent.putExtra("INTENT_DATA",mEffectiveTime);
                // getReinventTime returns "" when there is no datetime entry, but a null weekdays
                // value passes through it. In that case the extra is left out.
                if(getReinventTime() != null )
                    intent.putExtra("INTENT_VALUE",getReinventTime());
                startActivityForResult(intent,EFFECTIVE_TIME_CODE);
            }
        });
        //确定跳转
        mBtnSure.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if(mLinkageInfo == null)
                    mLinkageInfo = new LinkageInfo();
                // Must run before extend.setAction below. It fills in the first action bean of
                // mTemplateData in place, and that same action list is what gets serialized into
                // extern.
                openAction();
                List<String> modules = new ArrayList<>();
                modules.add(mModuleInfo.getModuleId());
                //模块指定
                mLinkageInfo.setModuleid(modules);
                mLinkageInfo.setEnable(1);
                // The family id comes from the static family info held by HomePageActivity.
                mLinkageInfo.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());

                // Built from mTemplateData, so it picks up the ref values, keep time and time
                // window written there by onActivityResult.
                LinkageTriggerAttributeInfo attributeInfo = getAttributeInfo(mTemplateData);

                //控制项
                mLinkageInfo.setCharacteristicinfo(JSON.toJSONString(attributeInfo));
                //动作执行者
                LinkageDevicesInfo linkageDevicesInfo = new LinkageDevicesInfo();
                //模板动作存入到extern中
                LinkageDeviceExtend extend = new LinkageDeviceExtend();
                extend.setAction(mTemplateData.getAction());
                // extern carries the template actions serialized to JSON and then Base64-encoded.
                linkageDevicesInfo.setExtern(BLEncryptUtils.Base64(JSON.toJSONString(extend).getBytes()));
                linkageDevicesInfo.setLinkagetype("notify");
                linkageDevicesInfo.setDid(mDeviceInfo.getDid());
                //规则来源：通知模板id
                mLinkageInfo.setSource("notify_" + mTemplateData.getTemplateid());
                //初始化订阅
                addSubScribe(attributeInfo);
                mLinkageInfo.setLinkagedevices(linkageDevicesInfo);
                //设置规则类型
                mLinkageInfo.setRuletype(1);
                // Submitted on the application's shared executor. Both success callbacks close the
                // screen, and the add callback first copies the server-assigned rule id into
                // mLinkageInfo.
                new EditLinkageTask(NotificationSetActivity.this,mLinkageInfo,new EditLinkageTask.OnEditLinkageListener(){
                    @Override
                    public void onAddSuccess(LinkageInfo linkageInfo) {
                        mLinkageInfo.setRuleid(linkageInfo.getRuleid());
                        back();
                    }

                    @Override
                    public void onUpdateSuccess() {

                        back();
                    }
                }).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);

            }
        });
        //条件点击事件
        mConditionListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.PropertyBean propertyBean = mConditionList.get(position);
                // The keep-time row opens the keep-time selector with the current value. Every
                // other row opens the condition selector with that property's ikey, current ref
                // value and the device.
                if(IKEY_KEEP_TIME.equals(propertyBean.getIkey())){
                    intent.setClass(NotificationSetActivity.this,KeepTimeSelectActivity.class);
                    intent.putExtra("INTENT_DATA",mKeepTime);
                    startActivityForResult(intent,KEEP_TIME_CODE);
                }else{
                    intent.putExtra("INTENT_DATA", propertyBean.getIkey());
                    intent.putExtra("INTENT_VALUE",propertyBean.getRef_value());
                    intent.putExtra("INTENT_DEVICE",mDeviceInfo);
                    intent.setClass(NotificationSetActivity.this, ConditionListSelectActivity.class);
                    startActivityForResult(intent,CONDITION_CODE);
                }
            }
        });
    }

    /**
     * Builds the subscribe list from every condition property and every event. Each device is
     * looked up in the device cache, and when it has a parent did the parent is looked up too and
     * passed along. The result replaces the rule's subscribe list.
     */
    private void addSubScribe(LinkageTriggerAttributeInfo ruleAttributeInfo) {
        ArrayList<LinkageSubscribeDevBaseInfo> scribeDevInfos = new ArrayList<>();
        // getAttributeInfo fills every entry with mDeviceInfo's did, so each lookup here is for
        // the same device.
        for (LinkageDevPropertyInfo propertyInfo : ruleAttributeInfo.getConditionsinfo().getProperty()) {
            BLDeviceInfo queryDevInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(propertyInfo.getIdev_did());
            if (!TextUtils.isEmpty(queryDevInfo.getPdid())) {
                BLDeviceInfo parentDevInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(queryDevInfo.getPdid());
                mLinkageInfo.insertDevInfo(scribeDevInfos, queryDevInfo, parentDevInfo);
            }else{
                mLinkageInfo.insertDevInfo(scribeDevInfos, queryDevInfo, null);
            }
        }
        for (LinkageDevPropertyInfo propertyInfo : ruleAttributeInfo.getEvents()) {
            BLDeviceInfo queryDevInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(propertyInfo.getIdev_did());
            if (!TextUtils.isEmpty(queryDevInfo.getPdid())) {
                BLDeviceInfo parentDevInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(queryDevInfo.getPdid());
                mLinkageInfo.insertDevInfo(scribeDevInfos, queryDevInfo, parentDevInfo);
            }else{
                mLinkageInfo.insertDevInfo(scribeDevInfos, queryDevInfo, null);
            }
        }
        mLinkageInfo.setSubscribe(scribeDevInfos);
    }

    /**
     * Combines the template's time and property conditions with its events into the trigger
     * attribute that the confirm handler serializes.
     */
    private LinkageTriggerAttributeInfo getAttributeInfo(NotificationTemplateResult.TemplatesBean mTemplateData) {
        LinkageTriggerAttributeInfo ruleInfo = new LinkageTriggerAttributeInfo();
        //设置条件
        ruleInfo.setConditionsinfo(getLinkageConditionsInfo(mTemplateData));
        //设置事件
        ruleInfo.setEvents(getLinkageDevPropertyInfos(mTemplateData));

        return ruleInfo;
    }

    /**
     * 获取事件
     */
    private List<LinkageDevPropertyInfo> getLinkageDevPropertyInfos(NotificationTemplateResult.TemplatesBean mTemplateData) {
        List<LinkageDevPropertyInfo> linkageDevPropertyInfos = new ArrayList<>();
        List<NotificationTemplateResult.TemplatesBean.EventsBean> eventsBeanList = mTemplateData.getEvents();
        // A null event list yields an empty list, not a failure.
        if(eventsBeanList != null)
        for (NotificationTemplateResult.TemplatesBean.EventsBean bean: eventsBeanList){
            LinkageDevPropertyInfo linkageDevPropertyInfo = new LinkageDevPropertyInfo();
            // 数据来源events中对应的type
            linkageDevPropertyInfo.setType(bean.getType());
            // 数据来源events中对应的trend_type
            linkageDevPropertyInfo.setTrend_type(bean.getTrend_type());
            // 数据来源events中对应的ref_value
            linkageDevPropertyInfo.setRef_value(bean.getRef_value());
            // 数据来源events中对应的ref_value_name
            linkageDevPropertyInfo.setRef_value_name(bean.getRef_value_name());
            // 数据来源events中对应的keeptime
            linkageDevPropertyInfo.setKeeptime(bean.getKeeptime());
            // 数据来源events中对应的ikey
            linkageDevPropertyInfo.setIkey(bean.getIkey());
            //动作指定的设备名称
            linkageDevPropertyInfo.setDev_name(mDeviceInfo.getName());
            // 动作指定的设备did
            linkageDevPropertyInfo.setIdev_did(mDeviceInfo.getDid());
            linkageDevPropertyInfos.add(linkageDevPropertyInfo);
        }
        return linkageDevPropertyInfos;
    }

    /**
     * 获取条件
     */
    private LinkageConditionsInfo getLinkageConditionsInfo(NotificationTemplateResult.TemplatesBean mTemplateData) {
        LinkageConditionsInfo linkageConditionsInfo = new LinkageConditionsInfo();
        //添加datetime的数据
        ArrayList<LinkageConditionTimeInfo> linkageConditionTimeInfos = new ArrayList<>();
        List<NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.DatetimeBean> datetime = mTemplateData.getConditionsinfo().getDatetime();
        if(datetime != null)
        for (NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.DatetimeBean datetimeBean : datetime){
            LinkageConditionTimeInfo linkageConditionTimeInfo = new LinkageConditionTimeInfo();
            // Datetime entries with no valid period are dropped, so clearing the window in the
            // selector removes the time condition from the rule.
            if(datetimeBean.getValidperiod().size() > 0 ){
                //data中conditionsinfo里的datetime对应的timezone
                linkageConditionTimeInfo.setTimezone(datetimeBean.getTimezone());
                // 数据来源data中conditionsinfo里的datetime对应的validperiod
                linkageConditionTimeInfo.setValidperiod(datetimeBean.getValidperiod());
                // 数据来源data中conditionsinfo里的datetime对应的weekdays
                if(!TextUtils.isEmpty(datetimeBean.getWeekdays()))
                linkageConditionTimeInfo.setWeekdays(datetimeBean.getWeekdays());
                else
                linkageConditionTimeInfo.setWeekdays("1234567");
                linkageConditionTimeInfos.add(linkageConditionTimeInfo);
            }
        }
        linkageConditionsInfo.setDatetime(linkageConditionTimeInfos);
        //设置条件数据
        List<LinkageDevPropertyInfo> linkageConditionPropertyInfos = new ArrayList<>();
        List<NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.PropertyBean> property = mTemplateData.getConditionsinfo().getProperty();
        // Each template property becomes a condition on this screen's device. Ikey, ref value, ref
        // value name and trend type are copied, and keeptime is not copied here.
        if(property != null )
        for (NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.PropertyBean propertyBean : property){
            LinkageDevPropertyInfo linkageDevPropertyInfo = new LinkageDevPropertyInfo();
            linkageDevPropertyInfo.setDev_name(mDeviceInfo.getName());
            linkageDevPropertyInfo.setIdev_did(mDeviceInfo.getDid());
            linkageDevPropertyInfo.setIkey(propertyBean.getIkey());
            linkageDevPropertyInfo.setRef_value(propertyBean.getRef_value());
            linkageDevPropertyInfo.setRef_value_name(propertyBean.getRef_value_name());
            linkageDevPropertyInfo.setTrend_type(propertyBean.getTrend_type());
            linkageConditionPropertyInfos.add(linkageDevPropertyInfo);
        }
        linkageConditionsInfo.setProperty(linkageConditionPropertyInfos);
        return linkageConditionsInfo;
    }

    /**
     * Sets up the first action entry for all three push channels in place. Each channel is enabled
     * and bound to the device, and gets Base64 content of a JSON object with "devname" and
     * "location". A JSONException is only logged.
     */
    private void openAction(){
        try {

            //action处理 alicloud gcm ios
            List<NotificationTemplateResult.TemplatesBean.ActionBean> action = mTemplateData.getAction();
            NotificationTemplateResult.TemplatesBean.ActionBean actionBean = action.get(0);
            actionBean.setLanguage(BLCommonUtils.getLanguage());
            NotificationTemplateResult.TemplatesBean.ActionBean.AlicloudBean alicloud = actionBean.getAlicloud();
            alicloud.setEnable(true);
            //指定的设备did
            alicloud.setDid(mDeviceInfo.getDid());
            //是否添加设备名
            List<String> alicloudKeylist = alicloud.getKeylist();
            JSONObject alicloudJSON = new JSONObject();
            // The module name is included only when the channel's keylist asks for "devname".
            // Otherwise the key is sent with an empty value.
            if(alicloudKeylist != null && alicloudKeylist.size() > 0 && alicloudKeylist.contains("devname")){
                alicloudJSON.put("devname",mModuleInfo.getName());
            }else{
                alicloudJSON.put("devname", "");
            }
            // The location is the room name passed in through the intent.
            alicloudJSON.put("location",mRoomInfo.getName());
            alicloud.setContent(BLEncryptUtils.Base64(alicloudJSON.toString().getBytes()));

            NotificationTemplateResult.TemplatesBean.ActionBean.GcmBean gcm = actionBean.getGcm();
            gcm.setEnable(true);
            //指定的设备did
            gcm.setDid(mDeviceInfo.getDid());
            //是否添加设备名
            List<String> gcmKeylist = gcm.getKeylist();
            JSONObject gcmJSON = new JSONObject();
            if(gcmKeylist != null && gcmKeylist.size() > 0 && gcmKeylist.contains("devname")){
                gcmJSON.put("devname",mModuleInfo.getName());
            }else{
                gcmJSON.put("devname", "");
            }
            gcmJSON.put("location",mRoomInfo.getName());
            gcm.setContent(BLEncryptUtils.Base64(gcmJSON.toString().getBytes()));

            NotificationTemplateResult.TemplatesBean.ActionBean.IosBean ios = actionBean.getIos();
            ios.setEnable(true);
            //指定的设备did
            ios.setDid(mDeviceInfo.getDid());
            //是否添加设备名
            List<String> iosKeyList = ios.getKeylist();
            JSONObject iosJSON = new JSONObject();
            if(iosKeyList != null && iosKeyList.size() > 0 && iosKeyList.contains("devname")){
                iosJSON.put("devname",mModuleInfo.getName());
            }else{
                iosJSON.put("devname", "");
            }
            iosJSON.put("location",mRoomInfo.getName());
            ios.setContent(BLEncryptUtils.Base64(iosJSON.toString().getBytes()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the weekdays of the template's first datetime entry. Returns "" when there is no
     * conditionsinfo or no entry, and can return null when the entry's weekdays is null.
     */
    private String getReinventTime() {
        NotificationTemplateResult.TemplatesBean.ConditionsinfoBean conditionsinfo = mTemplateData.getConditionsinfo();
        if(conditionsinfo != null){
            List<NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.DatetimeBean> datetime = conditionsinfo.getDatetime();
            if(datetime != null && datetime.size() > 0){
                NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.DatetimeBean datetimeBean = datetime.get(0);
                if(datetimeBean != null)
                    return datetimeBean.getWeekdays();
            }
        }
        return "";
    }

    /**
     * Builds the text for one condition from strings.js and the profile. Returns null when no
     * description exists for the ikey, or when the ikey is not a range and has no "values" table.
     */
    private String getConditionName(String ikey, int refVlaue, int trend_type,boolean hasDevName) {
        //遍历取出name table  name
        JSONObject conditionDesJSONObject = mPofileItfsDesJsonObject == null ? null : mPofileItfsDesJsonObject.optJSONObject(ikey);
        String name;
        if(conditionDesJSONObject != null){
            name = conditionDesJSONObject.optString("name");
            List<Integer> ranges = BLProfileTools.checkOutIn(mDevProfileInfo, ikey);
            // A first range element of 2 marks a numeric range, and element 4 is the divisor. For
            // example, ref value 255 with divisor 10 shows "25.5", and with divisor 1 it shows
            // "255".
            if(ranges != null && !ranges.isEmpty() && ranges != null && ranges.size() > 0 && ranges.get(0) == 2){
                //range类型
                //range值在模板文件里面设置过
                int factDivisor = ranges.get(4);
                String rangeValue = "";
                if(factDivisor != 1){
                   rangeValue = "" + (float) refVlaue/factDivisor;
                }else{
                    rangeValue = "" + refVlaue;
                }
                // hasDevName controls whether the property name from strings.js is put in front.
                // The list rows include it and the event sentence does not.
                if(hasDevName)
                    return name + getTrendString(trend_type) + rangeValue;
                else
                    return getTrendString(trend_type) + rangeValue;
            }else{
                // Enumerated values map the ref value, as a string key, to a label. A missing key
                // gives an empty label from optString.
                JSONObject values = conditionDesJSONObject.optJSONObject("values");
                if(values != null){
                    String nameText = values.optString(String.valueOf(refVlaue));
                    if(hasDevName)
                        return name + getTrendString(trend_type) + nameText;
                    else
                        return getTrendString(trend_type)  + nameText;
                }
            }
        }
        return null;

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result intent, for example when the selector is left without a result, changes
        // nothing.
        if (data != null) {
            switch (requestCode) {
                case EFFECTIVE_TIME_CODE:
                    int startTime = data.getIntExtra("INTENT_START_TIME",0);
                    int endTime = data.getIntExtra("INTENT_END_TIME",0);
                    mReinventTime = data.getStringExtra("INTENT_VALUE");
                    // Hours become a period string, and a start hour of 9 or less gets a leading
                    // zero. Start 8 and end 18 give "08:00:00-18:00:00", and start 12 gives
                    // "12:00:00-18:00:00".
                    mEffectiveTime = startTime + TIME_FORMAT + TIME_SPIT + endTime + TIME_FORMAT;
                    if(startTime <= 9){
                        mEffectiveTime = FIRST_ZERO + startTime + TIME_FORMAT + TIME_SPIT + endTime + TIME_FORMAT;
                    }
                    //起止都为0 表示未设置时间段
                    if(startTime == 0 && endTime == 0)
                        mEffectiveTime = "";
                    setEffectiveAndReinventTime();
                    //将时间段表示重新赋值、保证返回退出更新
                    NotificationTemplateResult.TemplatesBean.ConditionsinfoBean conditionsinfo = mTemplateData.getConditionsinfo();
                    List<NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.DatetimeBean> datetime = conditionsinfo.getDatetime();
                    // When the template has no datetime entry, a fresh list with one empty entry
                    // is created. It is stored back into conditionsinfo below, so confirm sees it.
                    if(datetime == null || datetime != null && datetime.size() == 0){
                        datetime = new ArrayList<>();
                        datetime.add(new NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.DatetimeBean());
                    }
                    NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.DatetimeBean datetimeBean = datetime.get(0);
                    List<String> mEffectiveTimeList = new ArrayList<>();
                    // An empty period stores an empty validperiod list, which
                    // getLinkageConditionsInfo then skips.
                    if(!TextUtils.isEmpty(mEffectiveTime)){
                        mEffectiveTimeList.add(mEffectiveTime);
                    }
                    datetimeBean.setValidperiod(mEffectiveTimeList);
                    datetimeBean.setWeekdays(mReinventTime);
                    // The timezone is the device's current offset from UTC, in whole hours.
                    datetimeBean.setTimezone(BLDateUtils.getCurrentTimeZoneInt());
                    conditionsinfo.setDatetime(datetime);
                    break;
                case KEEP_TIME_CODE:
                    mKeepTime = data.getIntExtra("INTENT_DATA",0);
                    mConditionAdapter.notifyDataSetChanged();
                    //更新消抖相关设置
                    for (NotificationTemplateResult.TemplatesBean.EventsBean bean : mTemplateData.getEvents()){
                        bean.setKeeptime(mKeepTime);
                    }

                    break;
                case CONDITION_CODE:
                    //更新事件
                    int refValue = data.getIntExtra("INTENT_VALUE", -1);
                    String ikey = data.getStringExtra("INTENT_DATA");
                    //更新要传给服务器的数据
                    for (NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.PropertyBean bean :mTemplateData.getConditionsinfo().getProperty()){
                        if(bean.getIkey().equals(ikey)) {
                            bean.setRef_value(refValue);
                            break;
                        }
                    }
                    //只此界面使用、更新界面
                    for (NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.PropertyBean bean : mConditionList) {
                        if (bean.getIkey().equals(ikey)) {
                            bean.setRef_value(refValue);
                            break;
                        }
                    }
                    mConditionAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * Maps trend codes 0 to 4 to their localized phrases. Any other code gives "", so the
     * condition text then has no trend word.
     */
    public String getTrendString(int trend){
        String trendText = "";
        switch (trend){
            case 0:
                trendText = getString(R.string.str_change_up);
                break;
            case 1:
                trendText = getString(R.string.str_change_down);
                break;
            case 2:
                trendText = getString(R.string.str_change_greater);
                break;
            case 3:
                trendText = getString(R.string.str_change_less);
                break;
            case 4:
                trendText = getString(R.string.str_dected);
                break;
        }
        return trendText;
    }

    /**
     * Renders mConditionList, showing the keep-time row from mKeepTime and the other rows through
     * getConditionName. It reads the outer activity's state directly.
     */
    private class ConditionAdapter extends BaseAdapter {
        List<NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.PropertyBean> conditionDatas;

        public ConditionAdapter(List<NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.PropertyBean> conditionDatas) {
            this.conditionDatas = conditionDatas;
        }

        @Override
        public int getCount() {
            return conditionDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return conditionDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, and row identity is taken from the position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            if(view == null){
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.notification_set_item_layout,null);
                holder.conditionName = ((TextView) view.findViewById(R.id.condition_name));
                holder.lineDivider = view.findViewById(R.id.line_divider);
                view.setTag(holder);
            }else{
                // Recycled views reuse the holder stored in their tag, which saves repeated
                // findViewById calls.
                holder = (ViewHolder) convertView.getTag();
            }
            NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.PropertyBean bean = conditionDatas.get(position);
            if(IKEY_KEEP_TIME.equals(bean.getIkey())){
                //描述一下时间（mKeepTime 单位为毫秒）
                String keepTimeTex = "";
                // The keep time is read as milliseconds. For 5400000, hour is 1 and minute is 30,
                // and 300000 shows as 5 minutes. Values under one minute show as 0 minutes.
                if(mKeepTime >= 3600 * 1000){
                    int hour = mKeepTime/1000/3600;
                    int minute = mKeepTime/1000%3600/60;
                    keepTimeTex = hour + getString(R.string.str_common_hour) + minute + getString(R.string.str_common_minute);
                }else {
                    keepTimeTex = mKeepTime / 1000 / 60 + getString(R.string.str_common_minute);
                }
                holder.conditionName.setText(getString(R.string.str_keep_time) + getString(R.string.str_change_greater)
                        + keepTimeTex);
            }else {
                // Property rows get text only when descriptions were loaded from strings.js.
                if(mPofileItfsDesJsonObject != null)
                    //name table values name
                    holder.conditionName.setText(getConditionName(bean.getIkey(), bean.getRef_value(), bean.getTrend_type(),true));
            }
            // The divider is hidden on the last data row so it does not stack with the footer.
            holder.lineDivider.setVisibility(position == getCount() -1  ? View.INVISIBLE :View.VISIBLE);
            return view;
        }
        class ViewHolder{
            TextView conditionName;
            View lineDivider;
        }
    }
}
