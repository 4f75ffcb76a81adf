/*
 * Shows a device's notification templates as a checkable list and keeps each template paired with
 * a server-side linkage rule whose source is "notify_" plus the template id. On every resume,
 * QueryLinkageTask fetches the device's linkages and creates rules for enabled templates that have
 * none. It then copies each matching rule's enable flag, conditions and events back into the
 * template beans and rebuilds the adapter. Toggling a row rebuilds the rule from the template
 * through setLinkageInfo and sends it with EditLinkageTask, as an add when no rule is cached and
 * as an update otherwise. mLinkages is the cache that every lookup searches, and changeAction
 * rewrites a template's push payloads before either path serializes them.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.EditLinkageTask;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.NotificationTemplateResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageAddResult;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageConditionTimeInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageConditionsInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageDevPropertyInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageDeviceExtend;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageDevicesInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageSubscribeDevBaseInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageTriggerAttributeInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.QueryLinkageListResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManagerActivity extends TitleActivity {

    /**
     * Replaced in onCreate by the caller's list, then mutated in place (enable flag, conditions,
     * events) by the query task and the toggles. The adapter holds this same list reference.
     */
    private List<NotificationTemplateResult.TemplatesBean> mTemplateDataList = new ArrayList<>();

    /**
     * Device, module and room come from the intent. The device did is both the notify target and
     * the trigger device, the module id fills moduleid, and the module and room names go into the
     * push content. All three are forwarded to NotificationSetActivity.
     */
    private BLDeviceInfo mDeviceInfo;
    private BLModuleInfo mModuleInfo;
    private BLRoomInfo   mRoomInfo;

    private TemplateAdapter                    mTemplateAdapter;

    private ListView        mTemplateListView;

    /**
     * Linkages whose source starts with "notify_". It is cleared before each query and appended by
     * the query result and by successful adds from the toggle.
     */
    private ArrayList<LinkageInfo> mLinkages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_manager_layout);
        // QueryLinkageTask iterates this list with no null check, so the caller must supply
        // INTENT_ARRAY.
        mTemplateDataList = (List<NotificationTemplateResult.TemplatesBean>) getIntent().getSerializableExtra("INTENT_ARRAY");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        findView();
        initView();
    }

    private void initView() {
        setBackWhiteVisible();
        setTitle(R.string.str_device_property_notification_manager);
    }

    private void findView() {
        mTemplateListView = (ListView) findViewById(R.id.template_list);
    }

    /**
     * Runs on every onResume, so returning from NotificationSetActivity reloads the server state.
     * The cache is cleared first because onPostExecute only appends to it.
     */
    private void initData() {
        mLinkages.clear();
        new QueryLinkageTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    /**
     * Fills a new or cached LinkageInfo from the template: enable 1 or 0 from the checkbox, the
     * family, the trigger as JSON, a notify target carrying the Base64 action JSON, the source
     * tag, the module list, subscriptions and rule type 1. It sets the same fields as
     * instaiateTemplte but does no network call itself.
     */
    private void setLinkageInfo(boolean isCheck, LinkageInfo linkageInfo,NotificationTemplateResult.TemplatesBean data){
        linkageInfo.setEnable(isCheck ? 1 : 0);
        linkageInfo.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
        LinkageTriggerAttributeInfo linkageTriggerAttributeInfo = getAttributeInfo(data);
        // The trigger is stored as JSON text; onPostExecute parses it back with JSON.parseObject
        // to restore the template's conditions and events.
        String json = JSON.toJSONString(linkageTriggerAttributeInfo);
        linkageInfo.setCharacteristicinfo(json);
        LinkageDevicesInfo linkageDevicesInfo = new LinkageDevicesInfo();
        LinkageDeviceExtend linkageDeviceExtend = new LinkageDeviceExtend();
        linkageDeviceExtend.setAction(data.getAction());
        String Base64Str = JSON.toJSONString(linkageDeviceExtend);
        // extern holds the action list wrapped in LinkageDeviceExtend, serialized to JSON and
        // Base64-encoded. data.getAction() must already have been rewritten by changeAction.
        linkageDevicesInfo.setExtern(BLEncryptUtils.Base64(Base64Str.getBytes()));
        linkageDevicesInfo.setLinkagetype("notify");
        linkageDevicesInfo.setDid(mDeviceInfo.getDid());
        linkageInfo.setLinkagedevices(linkageDevicesInfo);
        // This tag is the only link between rule and template; for template id "12" it is
        // "notify_12", matched exactly by getLinkageInfoByTemplateId and isTemplateInstantiate.
        linkageInfo.setSource("notify_"+data.getTemplateid());
        List<String> moduleList = new ArrayList<>();
        moduleList.add(mModuleInfo.getModuleId());
        linkageInfo.setModuleid(moduleList);
        // addSubscribe reads the condition properties and events from the attribute object, so it
        // must run after getAttributeInfo has built it.
        addSubscribe(linkageInfo, linkageTriggerAttributeInfo);
        linkageInfo.setRuletype(1);
    }

    /**
     * Builds the subscribe list from every device named by the trigger's condition properties and
     * its events. Each did is looked up in the device cache. When that device has a non-empty
     * pdid, the parent device is looked up as well and passed to insertDevInfo alongside it.
     */
    private void addSubscribe(LinkageInfo info, LinkageTriggerAttributeInfo linkageTriggerAttributeInfo) {
        ArrayList<LinkageSubscribeDevBaseInfo> subscribedevices = new ArrayList<>();
        // getLinkageConditionsInfo always sets a property list, possibly empty, so zero properties
        // simply add nothing here.
        for (LinkageDevPropertyInfo LinkageEventInfo : linkageTriggerAttributeInfo.getConditionsinfo().getProperty()) {
            BLDeviceInfo deviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(LinkageEventInfo.getIdev_did());
            if (!TextUtils.isEmpty(deviceInfo.getPdid())) {
                info.insertDevInfo(subscribedevices, deviceInfo,
                        mApplication.mBLDeviceManager.queryDeivceFromCache(deviceInfo.getPdid()));
            } else {
                info.insertDevInfo(subscribedevices, deviceInfo, null);
            }
        }
        // getLinkageDevPropertyInfos returns an empty list rather than null when the template has
        // no events.
        List<LinkageDevPropertyInfo> events = linkageTriggerAttributeInfo.getEvents();
        for (LinkageDevPropertyInfo eventsBean : events) {
            BLDeviceInfo deviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(eventsBean.getIdev_did());
            if (!TextUtils.isEmpty(deviceInfo.getPdid())) {
                info.insertDevInfo(subscribedevices, deviceInfo,
                        mApplication.mBLDeviceManager.queryDeivceFromCache(deviceInfo.getPdid()));
            } else {
                info.insertDevInfo(subscribedevices, deviceInfo, null);
            }
        }
        info.setSubscribe(subscribedevices);
    }

    /**
     * Builds the trigger from the template. getTemplateConditionInfo and getTemplateEventInfo
     * perform the reverse mapping when a saved rule is loaded.
     */
    private LinkageTriggerAttributeInfo getAttributeInfo(NotificationTemplateResult.TemplatesBean data){
        LinkageTriggerAttributeInfo linkageTriggerAttributeInfo = new LinkageTriggerAttributeInfo();
        linkageTriggerAttributeInfo.setConditionsinfo(getLinkageConditionsInfo(data));
        linkageTriggerAttributeInfo.setEvents(getLinkageDevPropertyInfos(data));
        return linkageTriggerAttributeInfo;
    }

    /**
     * Copies each template event's type, trend type, reference value and name, keep time and ikey,
     * then stamps the current device's name and did. Null events yield an empty list.
     */
    private List<LinkageDevPropertyInfo> getLinkageDevPropertyInfos(NotificationTemplateResult.TemplatesBean data) {
        List<LinkageDevPropertyInfo> linkageDevPropertyInfos = new ArrayList<>();
        List<NotificationTemplateResult.TemplatesBean.EventsBean> events = data.getEvents();
        if (events != null) {
            for (NotificationTemplateResult.TemplatesBean.EventsBean eventsBean : events) {
                LinkageDevPropertyInfo linkageDevPropertyInfo = new LinkageDevPropertyInfo();
                linkageDevPropertyInfo.setType(eventsBean.getType());
                linkageDevPropertyInfo.setTrend_type(eventsBean.getTrend_type());
                linkageDevPropertyInfo.setRef_value(eventsBean.getRef_value());
                linkageDevPropertyInfo.setRef_value_name(eventsBean.getRef_value_name());
                linkageDevPropertyInfo.setKeeptime(eventsBean.getKeeptime());
                linkageDevPropertyInfo.setIkey(eventsBean.getIkey());
                linkageDevPropertyInfo.setDev_name(mDeviceInfo.getName());
                linkageDevPropertyInfo.setIdev_did(mDeviceInfo.getDid());
                linkageDevPropertyInfos.add(linkageDevPropertyInfo);
            }
        }
        return linkageDevPropertyInfos;
    }

    /**
     * The reverse of getLinkageDevPropertyInfos: the same six fields are copied back, while the
     * device name and did are not. A null or empty event list yields an empty list.
     */
    private List<NotificationTemplateResult.TemplatesBean.EventsBean> getTemplateEventInfo(LinkageTriggerAttributeInfo linkageTriggerAttributeInfo) {
        List<NotificationTemplateResult.TemplatesBean.EventsBean> events = new ArrayList<>();
        List<LinkageDevPropertyInfo> linkageDevPropertyInfos = linkageTriggerAttributeInfo.getEvents();
        if (linkageDevPropertyInfos != null && linkageDevPropertyInfos.size() > 0) {
            for (LinkageDevPropertyInfo linkageDevPropertyInfo : linkageDevPropertyInfos) {
                NotificationTemplateResult.TemplatesBean.EventsBean eventsBean = new NotificationTemplateResult.TemplatesBean.EventsBean();
                eventsBean.setType(linkageDevPropertyInfo.getType());
                eventsBean.setTrend_type(linkageDevPropertyInfo.getTrend_type());
                eventsBean.setRef_value(linkageDevPropertyInfo.getRef_value());
                eventsBean.setRef_value_name(linkageDevPropertyInfo.getRef_value_name());
                eventsBean.setKeeptime(linkageDevPropertyInfo.getKeeptime());
                eventsBean.setIkey(linkageDevPropertyInfo.getIkey());
                events.add(eventsBean);
            }
        }
        return events;
    }

    /**
     * Builds the trigger conditions. Time entries are kept only when they have a valid period, and
     * blank weekdays default to "1234567". For example, an entry with weekdays "" and one period
     * is stored with weekdays "1234567". Each property entry is copied and stamped with the
     * current device. data.getConditionsinfo() must be non-null.
     */
    private LinkageConditionsInfo getLinkageConditionsInfo(NotificationTemplateResult.TemplatesBean data) {
        LinkageConditionsInfo linkageConditionsInfo = new LinkageConditionsInfo();
        ArrayList<LinkageConditionTimeInfo> datetimelist = new ArrayList<>();
        List<NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.DatetimeBean> datetime = data.getConditionsinfo().getDatetime();

        if (datetime != null) {
            for (NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.DatetimeBean datetimeBean : datetime) {
                LinkageConditionTimeInfo linkageConditionTimeInfo = new LinkageConditionTimeInfo();
                // getValidperiod() must be non-null. An entry whose period list is empty is
                // dropped entirely rather than stored without a period.
                if (datetimeBean.getValidperiod().size() > 0) {
                    linkageConditionTimeInfo.setTimezone(datetimeBean.getTimezone());
                    linkageConditionTimeInfo.setValidperiod(datetimeBean.getValidperiod());
                    if (!TextUtils.isEmpty(datetimeBean.getWeekdays())) {
                        linkageConditionTimeInfo.setWeekdays(datetimeBean.getWeekdays());
                    } else {
                        // With no weekdays given, the stored day list holds all seven digits from
                        // 1 through 7.
                        linkageConditionTimeInfo.setWeekdays("1234567");
                    }
                    datetimelist.add(linkageConditionTimeInfo);
                }
            }
        }

        linkageConditionsInfo.setDatetime(datetimelist);
        List<LinkageDevPropertyInfo> linkageDevPropertyInfos = new ArrayList<>();
        List<NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.PropertyBean> property = data.getConditionsinfo().getProperty();
        if (property != null) {
            for (NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.PropertyBean propertyBean : property) {
                LinkageDevPropertyInfo linkageDevPropertyInfo = new LinkageDevPropertyInfo();
                linkageDevPropertyInfo.setDev_name(mDeviceInfo.getName());
                linkageDevPropertyInfo.setIdev_did(mDeviceInfo.getDid());
                linkageDevPropertyInfo.setIkey(propertyBean.getIkey());
                linkageDevPropertyInfo.setRef_value(propertyBean.getRef_value());
                linkageDevPropertyInfo.setRef_value_name(propertyBean.getRef_value_name());
                linkageDevPropertyInfo.setTrend_type(propertyBean.getTrend_type());
                linkageDevPropertyInfos.add(linkageDevPropertyInfo);
            }
        }
        linkageConditionsInfo.setProperty(linkageDevPropertyInfos);
        return linkageConditionsInfo;
    }

    /**
     * Maps a saved rule's conditions back into template form. Time entries keep whatever weekdays
     * were saved, including a defaulted "1234567". Properties carry the same four fields that
     * getLinkageConditionsInfo copies forward: ikey, reference value, reference name and trend
     * type.
     */
    private NotificationTemplateResult.TemplatesBean.ConditionsinfoBean getTemplateConditionInfo(LinkageTriggerAttributeInfo linkageTriggerAttributeInfo) {
        NotificationTemplateResult.TemplatesBean.ConditionsinfoBean conditionsinfoBean = new NotificationTemplateResult.TemplatesBean.ConditionsinfoBean();
        List<NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.DatetimeBean> datetime = new ArrayList<>();
        ArrayList<LinkageConditionTimeInfo> linkageTimes = linkageTriggerAttributeInfo.getConditionsinfo().getDatetime();
        if (linkageTimes != null && linkageTimes.size() > 0) {
            for (LinkageConditionTimeInfo linkageTime : linkageTimes) {
                NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.DatetimeBean datetimeBean = new NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.DatetimeBean();
                datetimeBean.setTimezone(linkageTime.getTimezone());
                datetimeBean.setValidperiod(linkageTime.getValidperiod());
                datetimeBean.setWeekdays(linkageTime.getWeekdays());
                datetime.add(datetimeBean);
            }
        }
        conditionsinfoBean.setDatetime(datetime);
        List<NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.PropertyBean> property = new ArrayList<>();
        List<LinkageDevPropertyInfo> properties = linkageTriggerAttributeInfo.getConditionsinfo().getProperty();
        if (properties != null && properties.size() > 0) {
            for (LinkageDevPropertyInfo propertyInfo : properties) {
                NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.PropertyBean propertyBean = new NotificationTemplateResult.TemplatesBean.ConditionsinfoBean.PropertyBean();
                propertyBean.setIkey(propertyInfo.getIkey());
                propertyBean.setRef_value(propertyInfo.getRef_value());
                propertyBean.setRef_value_name(propertyInfo.getRef_value_name());
                propertyBean.setTrend_type(propertyInfo.getTrend_type());
                property.add(propertyBean);
            }
        }
        conditionsinfoBean.setProperty(property);
        return conditionsinfoBean;
    }

    /**
     * A linkage belongs to the template when its source is exactly "notify_" followed by the id.
     * If several match, the last one in mLinkages wins, so a linkage added later by the toggle
     * takes precedence. Returns null when none match.
     */
    private LinkageInfo getLinkageInfoByTemplateId(String templateId){
        List<LinkageInfo> list = new ArrayList<>();
        if(mLinkages == null){
            return null;
        }
        if(mLinkages.size() == 0){
            return null;
        }
        // The match is exact equality, so template id "1" looks for "notify_1" and does not match
        // "notify_12".
        for(LinkageInfo info : mLinkages){
            if(info.getSource() != null && info.getSource().equals("notify_" + templateId)){
                list.add(info);
            }
        }
        if(list.size() > 0){
            return list.get(list.size() - 1);
        }
        return null;
    }

    /**
     * Renders one row per template: the localized name, an enable checkbox and a settings area.
     * Because it shares the activity's list, changes made to beans show on the next getView.
     */
    private class TemplateAdapter extends BaseAdapter {

        List<NotificationTemplateResult.TemplatesBean> templateDatas;

        public TemplateAdapter(List<NotificationTemplateResult.TemplatesBean> templateDatas) {
            this.templateDatas = templateDatas;
        }

        @Override
        public int getCount() {
            return templateDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return position >= 0 && position < templateDatas.size() ? templateDatas.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so row ids carry no meaning.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // The row is inflated once per recycled view and its child views are cached in a
                // ViewHolder stored as the tag.
                convertView = getLayoutInflater().inflate(R.layout.notification_manager_item_layout, null);
                holder.templateName = (TextView) convertView.findViewById(R.id.template_name);
                holder.templateCheck = (CheckBox) convertView.findViewById(R.id.template_check);
                holder.templateSet = (LinearLayout) convertView.findViewById(R.id.template_set);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final NotificationTemplateResult.TemplatesBean data = templateDatas.get(position);
            boolean enable = data.isEnable();
            List<NotificationTemplateResult.TemplatesBean.TemplatenameBean> templatename = data.getTemplatename();
            String templateName = getTemplateName(templatename);
            holder.templateName.setText(templateName);
            // The old listener is removed before setChecked. Otherwise rebinding a recycled row
            // would fire the previous row's listener and send a linkage edit for the wrong
            // template.
            holder.templateCheck.setOnCheckedChangeListener(null);
            holder.templateCheck.setChecked(enable);
            // The settings area is visible only while the template is enabled.
            holder.templateSet.setVisibility(enable ? View.VISIBLE : View.GONE);
            holder.templateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The order matters. The view and bean are updated first, then changeAction
                    // rewrites the push payloads, because setLinkageInfo serializes
                    // data.getAction() into the rule.
                    holder.templateSet.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    data.setEnable(isChecked);
                    changeAction(isChecked,data);
                    // With no cached rule, a new one is added. onAddSuccess appends the returned
                    // linkage to mLinkages so that the next toggle updates it instead of adding
                    // another.
                    if(getLinkageInfoByTemplateId(data.getTemplateid()) == null){
                        LinkageInfo linkageInfo = new LinkageInfo();
                        setLinkageInfo(isChecked, linkageInfo, data);
                        new EditLinkageTask(NotificationManagerActivity.this, linkageInfo, new EditLinkageTask.OnEditLinkageListener() {

                            @Override
                            public void onAddSuccess(LinkageInfo linkageInfo) {
                                mLinkages.add(linkageInfo);
                            }

                            @Override
                            public void onUpdateSuccess() {

                            }
                        }).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                    }else{
                        // The cached LinkageInfo is mutated in place, so mLinkages reflects the
                        // new enable state as soon as the update is sent. No listener is needed
                        // for the update.
                        LinkageInfo linkageInfo = getLinkageInfoByTemplateId(data.getTemplateid());
                        setLinkageInfo(isChecked, linkageInfo, data);
                        new EditLinkageTask(NotificationManagerActivity.this, linkageInfo, null).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                    }

                }
            });
            // Opens the settings screen with the template bean, device, module and room. The
            // matching rule travels as a Parcelable under INTENT_VALUE and is null when no rule is
            // cached.
            holder.templateSet.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_DATA",data);
                    intent.putExtra("INTENT_DEVICE",mDeviceInfo);
                    intent.putExtra("INTENT_MODULE",mModuleInfo);
                    intent.putExtra("INTENT_ROOM",mRoomInfo);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("INTENT_VALUE",getLinkageInfoByTemplateId(data.getTemplateid()));
                    intent.putExtras(bundle);
                    intent.setClass(NotificationManagerActivity.this,NotificationSetActivity.class);
                    startActivity(intent);
                }
            });

            return convertView;
        }

        /**
         * Picks the name whose language equals the app language, ignoring case; if several match,
         * the last one wins. When nothing matches, or the matched name is empty, it falls back to
         * the first entry's name. For example, with app language "en" and entries zh and en, the
         * en name is used; with "fr", the first entry's name is used.
         */
        private String getTemplateName(List<NotificationTemplateResult.TemplatesBean.TemplatenameBean> templatename) {
            String templateName = "";
            for (NotificationTemplateResult.TemplatesBean.TemplatenameBean bean : templatename) {
                if (BLCommonUtils.getLanguage().equalsIgnoreCase(bean.getLanguage())) {
                    templateName = bean.getName();
                }
            }
            if (TextUtils.isEmpty(templateName)) {
                templateName = templatename.get(0).getName();
            }
            return templateName;
        }

        /**
         * Caches the three row views so a recycled row skips the findViewById calls.
         */
        class ViewHolder {
            TextView templateName;
            CheckBox templateCheck;
            LinearLayout templateSet;
        }
    }

    /**
     * 查询联动任务
     *
     */
    private class QueryLinkageTask extends AsyncTask<Void, Void, List<LinkageInfo>> {

        /**
         * Shown in onPreExecute and dismissed in onPostExecute, so it covers the whole query,
         * including any template instantiation done in the background.
         */
        private BLProgressDialog waitDialog;

        /**
         * Collects the server's linkages plus those created here for enabled templates, and is
         * handed to onPostExecute.
         */
        List<LinkageInfo> linkageInfos = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            waitDialog = BLProgressDialog.createDialog(NotificationManagerActivity.this);
            waitDialog.show();
        }

        @Override
        protected List<LinkageInfo> doInBackground(Void... params) {
            // Supplies the timestamp and key for signing and encryption. If it is missing or
            // reports a non-zero error, no request is made and an empty list is returned, so the
            // templates are shown as they arrived.
            RequestTimestampResult resultTimestamp = BLFamilyTimestampPresenter.getTimestamp(NotificationManagerActivity.this);
            if (resultTimestamp != null && resultTimestamp.getError() == 0) {
                JSONObject jsonObject = new JSONObject();
                try{
                    // The query body is just the device did; a failing put is only logged, which
                    // would leave the body empty.
                    jsonObject.put("did", mDeviceInfo.getDid());
                }catch (JSONException e){
                    e.printStackTrace();
                }
                String requestJson = jsonObject.toString();
                // The same plaintext JSON is both encrypted with the timestamp key and included in
                // the MD5 signature. The signature covers the JSON, a fixed key string, the
                // timestamp and the user id, so changing the body requires both to change
                // together.
                byte[] requstBytes = BLEncryptUtils.aesNoPadding(resultTimestamp.getKey(), requestJson);
                UserHeadParam userHeadParam = new UserHeadParam(resultTimestamp.getTimestamp(), BLEncryptUtils.MD5String(requestJson + "YOUR_SIGN_KEY" + resultTimestamp.getTimestamp() + AppContents.getUserInfo().getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
                BLHttpPostAccessor blHttpPostAccessor = new BLHttpPostAccessor(NotificationManagerActivity.this);
                // On a null or unsuccessful result, linkageInfos stays empty and no template is
                // instantiated.
                QueryLinkageListResult queryLinkageListResult = blHttpPostAccessor.execute(BLApiUrls.APPFRONT.QUERY_LINKAGE_URL(), userHeadParam, requstBytes, QueryLinkageListResult.class);
                if (queryLinkageListResult != null && queryLinkageListResult.isSuccess()) {
                    linkageInfos.clear();
                    if (queryLinkageListResult.getLinkages() != null && queryLinkageListResult.getLinkages().size() > 0) {
                        linkageInfos.addAll(queryLinkageListResult.getLinkages());
                        // Each enabled template with no "notify_" rule in linkageInfos gets one
                        // created now. Because each created rule is appended to linkageInfos, a
                        // second template with the same id finds it and is skipped.
                        for (NotificationTemplateResult.TemplatesBean data : mTemplateDataList) {
                            if (data.isEnable() && !isTemplateInstantiate(data.getTemplateid())) {
                                LinkageInfo linkageInfo =instaiateTemplte(data, resultTimestamp);
                                linkageInfos.add(linkageInfo);
                            }
                        }
                    } else {
                        // When the server holds no linkages, every enabled template is
                        // instantiated.
                        for (NotificationTemplateResult.TemplatesBean data : mTemplateDataList) {
                            if (data.isEnable()) {
                                LinkageInfo linkageInfo = instaiateTemplte(data, resultTimestamp);
                                linkageInfos.add(linkageInfo);
                            }
                        }
                    }
                }
            }
            return linkageInfos;
        }

        @Override
        protected void onPostExecute(List<LinkageInfo> listLinkage) {
            super.onPostExecute(listLinkage);
            // Only linkages tagged "notify_" enter mLinkages. Each template that has a match then
            // takes its enable flag (1 means checked), conditions and events from the saved
            // characteristicinfo.
            waitDialog.dismiss();
            if (listLinkage.size() > 0) {
                for(LinkageInfo info : listLinkage){
                    if (!TextUtils.isEmpty(info.getSource()) && info.getSource().startsWith("notify_")) {
                        mLinkages.add(info);
                    }
                }
            }
            for(NotificationTemplateResult.TemplatesBean data : mTemplateDataList){
                LinkageInfo info = getLinkageInfoByTemplateId(data.getTemplateid());
                if (info != null && info.getSource().contains(data.getTemplateid())) {
                    data.setEnable(info.getEnable()== 1);
                    LinkageTriggerAttributeInfo linkageTriggerAttributeInfo = JSON.parseObject(info.getCharacteristicinfo(), LinkageTriggerAttributeInfo.class);
                    data.setConditionsinfo(getTemplateConditionInfo(linkageTriggerAttributeInfo));
                    data.setEvents(getTemplateEventInfo(linkageTriggerAttributeInfo));
                }
            }
            // A new adapter is built on every query, so each resume redraws the list from the
            // refreshed beans.
            mTemplateAdapter = new TemplateAdapter(mTemplateDataList);
            mTemplateListView.setAdapter(mTemplateAdapter);
            mTemplateAdapter.notifyDataSetChanged();
        }

        /**
         * Searches this task's own list rather than mLinkages, because mLinkages is not filled
         * until onPostExecute runs on the UI thread.
         */
        public boolean isTemplateInstantiate(String templateId){
            for (LinkageInfo info : linkageInfos){
                if (!TextUtils.isEmpty(info.getSource()) && info.getSource().equals("notify_" + templateId)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Builds an enabled rule from the template and posts the add request synchronously on the
         * background thread. The rule is returned whether or not the add succeeded; the ruleid is
         * set only on success.
         */
        private LinkageInfo instaiateTemplte(NotificationTemplateResult.TemplatesBean data, RequestTimestampResult resultTimestamp) {
            LinkageInfo linkageInfo = new LinkageInfo();
            // The push payloads must be rewritten with enable true before the action is serialized
            // into extern below.
            changeAction(true,data);
            List<String> moduleList = new ArrayList<>();
            moduleList.add(mModuleInfo.getModuleId());
            linkageInfo.setModuleid(moduleList);
            linkageInfo.setEnable(1);
            linkageInfo.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
            LinkageTriggerAttributeInfo linkageTriggerAttributeInfo = getAttributeInfo(data);
            String json = JSON.toJSONString(linkageTriggerAttributeInfo);
            linkageInfo.setCharacteristicinfo(json);
            LinkageDevicesInfo linkageDevicesInfo = new LinkageDevicesInfo();
            LinkageDeviceExtend linkageDeviceExtend = new LinkageDeviceExtend();
            linkageDeviceExtend.setAction(data.getAction());
            String Base64Str = JSON.toJSONString(linkageDeviceExtend);
            linkageDevicesInfo.setExtern(BLEncryptUtils.Base64(Base64Str.getBytes()));
            linkageDevicesInfo.setLinkagetype("notify");
            linkageDevicesInfo.setDid(mDeviceInfo.getDid());
            linkageInfo.setSource("notify_"+data.getTemplateid());
            addSubscribe(linkageInfo, linkageTriggerAttributeInfo);
            linkageInfo.setLinkagedevices(linkageDevicesInfo);
            linkageInfo.setRuletype(1);
            String linkageJson = JSON.toJSONString(linkageInfo);
            byte[] bytes = BLEncryptUtils.aesNoPadding(resultTimestamp.getKey(), linkageJson);
            // Signed the same way as the query request, but over the rule's JSON.
            UserHeadParam userHeadParam = new UserHeadParam(resultTimestamp.getTimestamp(), BLEncryptUtils.MD5String(linkageJson + "YOUR_SIGN_KEY" + resultTimestamp.getTimestamp() + AppContents.getUserInfo().getUserId()));
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            userHeadParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
            // The identity is the Base64 JSON of the header itself, computed after the session,
            // user id and family id are set so that they are included. Moving this line earlier
            // would leave those fields out.
            userHeadParam.setIdentity(BLEncryptUtils.Base64(JSON.toJSONString(userHeadParam).getBytes()));
            BLHttpPostAccessor blHttpPostAccessor = new BLHttpPostAccessor(NotificationManagerActivity.this);
            LinkageAddResult result = blHttpPostAccessor.execute(BLApiUrls.APPFRONT.ADD_LINKAGE_URL(), userHeadParam, bytes, LinkageAddResult.class);
            if (result != null && result.isSuccess()) {
                linkageInfo.setRuleid(result.getRuleid());
            }
            return linkageInfo;
        }
    }

    /**
     * Rewrites the first action entry in place: language, template type, and then for each of
     * alicloud, gcm and ios the enable flag, the did and a Base64 JSON content. For example, with
     * keylist ["devname"], module "Lamp" and room "Kitchen", the content is
     * {"devname":"Lamp","location":"Kitchen"}; without "devname" in the keylist, devname is "".
     */
    public void changeAction(boolean isEnable, NotificationTemplateResult.TemplatesBean data){
        try {
            List<NotificationTemplateResult.TemplatesBean.ActionBean> action = data.getAction();
            // Only the first action entry is changed, so the list must be non-empty. Only
            // JSONException is caught here.
            NotificationTemplateResult.TemplatesBean.ActionBean actionBean = action.get(0);
            actionBean.setLanguage(BLCommonUtils.getLanguage());
            actionBean.setTemplatetype(data.getTemplatetype());
            NotificationTemplateResult.TemplatesBean.ActionBean.AlicloudBean alicloud = actionBean.getAlicloud();
            alicloud.setEnable(isEnable);
            alicloud.setDid(mDeviceInfo.getDid());
            List<String> alicloudKeylist = alicloud.getKeylist();
            JSONObject alicloudJSON = new JSONObject();
            if (alicloudKeylist != null && alicloudKeylist.size() > 0) {
                if (alicloudKeylist.contains("devname")) {
                    alicloudJSON.put("devname", mModuleInfo.getName());
                } else {
                    alicloudJSON.put("devname", "");
                }
            } else {
                alicloudJSON.put("devname", "");
            }
            alicloudJSON.put("location",mRoomInfo.getName());
            // Each channel's content repeats the same devname and location rule; only the keylist
            // that is checked differs.
            alicloud.setContent(BLEncryptUtils.Base64(alicloudJSON.toString().getBytes()));
            NotificationTemplateResult.TemplatesBean.ActionBean.GcmBean gcm = actionBean.getGcm();
            gcm.setEnable(isEnable);
            gcm.setDid(mDeviceInfo.getDid());
            List<String> gcmKeylist = gcm.getKeylist();
            JSONObject gcmJSON = new JSONObject();
            if (gcmKeylist != null && gcmKeylist.size() > 0) {
                if (gcmKeylist.contains("devname")) {
                    gcmJSON.put("devname", mModuleInfo.getName());
                } else {
                    gcmJSON.put("devname", "");
                }
            } else {
                gcmJSON.put("devname", "");
            }
            gcmJSON.put("location",mRoomInfo.getName());
            gcm.setContent(BLEncryptUtils.Base64(gcmJSON.toString().getBytes()));
            NotificationTemplateResult.TemplatesBean.ActionBean.IosBean ios = actionBean.getIos();
            ios.setEnable(isEnable);
            ios.setDid(mDeviceInfo.getDid());
            List<String> iosKeyList = ios.getKeylist();
            JSONObject iosJSON = new JSONObject();
            if (iosKeyList != null && iosKeyList.size() > 0) {
                if (iosKeyList.contains("devname")) {
                    iosJSON.put("devname", mModuleInfo.getName());
                } else {
                    iosJSON.put("devname", "");
                }
            } else {
                iosJSON.put("devname", "");
            }
            iosJSON.put("location",mRoomInfo.getName());
            ios.setContent(BLEncryptUtils.Base64(iosJSON.toString().getBytes()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
