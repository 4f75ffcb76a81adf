/*
 * Screen for creating or editing a linkage rule that fires on device attribute changes. It takes a
 * LinkageInfo from the intent, or starts a new one, and parses its characteristic JSON into a
 * LinkageTriggerAttributeInfo that holds events, property conditions and time conditions. Picking
 * devices or time periods opens LinkageSelectDevListActivity or LinkageConditionTimeSetActivity,
 * and onActivityResult merges their results back under request codes 1, 2 and 8. Saving validates
 * the form, then SaveLinkageTask builds the device subscription list, writes the attribute info
 * back as JSON and sends the rule through the linkage model. onCreate must run initData before
 * findView and initView, because the views read the objects initData prepares.
 */
package cn.com.broadlink.econtrol.plus.activity.linkage;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.adapter.linkage.SceneAdapter;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageAddResult;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageConditionTimeInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageConditionsInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageDevPropertyInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageSubscribeDevBaseInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageTriggerAttributeInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.BLLinkageModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLLinkagePrensenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLSceneDelayWheelViewAlert;
import cn.com.broadlink.econtrol.plus.view.BLTimerPickerAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AddLinkageByAttrActivity extends TitleActivity {

    private ListView mSceneListView;

    /**
     * Custom scenes of the current family, filled once in initData. The same list instance is
     * handed to SceneAdapter, so it must not be replaced later.
     */
    private List<BLModuleInfo> mSceneList;

    private SceneAdapter mSceneAdpater;

    private BLLinkageModel mLinkageModel;

    private EditText mNameView;

    private TextView mTimeWeekView;

    private ImageButton mEnableView;

    /**
     * Delay split into hours and minutes for the picker. It is derived from LinkageInfo's
     * millisecond delay in initData and converted back to milliseconds on save.
     */
    private int mDelayHour;

    private int mDelayMin;

    private TextView mDelayTimeView;

    private ListView mEventsListView;

    private Button mAddEventBtn;

    private EventAdapter mEventAdapter;

    private ListView mConditionListView;

    private Button mAddConditionBtn;

    /**
     * The rule being edited. It also holds the selected scene module ids and the enable flag that
     * the scene list and switch toggle directly.
     */
    private LinkageInfo mLinkageInfo;

    /**
     * Parsed trigger definition. Its events list backs EventAdapter, and its conditions info is
     * never null after initData.
     */
    private LinkageTriggerAttributeInfo mAttributeInfo;

    private BLFamilyInfo mFamilyInfo;

    private ListView mTimeListView;

    private Button mSetDelayBtn;

    /**
     * The scene list is created here so initData can addAll into it before any view exists.
     */
    public AddLinkageByAttrActivity() {
        super();
        mSceneList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_linkage_by_attr_layout);
        setTitle(R.string.str_characteristic_title);
        setBackWhiteVisible();
        // The family is read from a static field on HomePageActivity and later supplies the family
        // id passed to editLinkage.
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;
        // This is null when the screen opens for a new rule; initData then substitutes an empty
        // LinkageInfo.
        mLinkageInfo = getIntent().getParcelableExtra("INTENT_OBJECT");
        mLinkageModel = new BLLinkagePrensenter(this);
        // Order matters: data first, then views and listeners, then initView, which reads
        // mLinkageInfo and mAttributeInfo to fill the views.
        initData();
        findView();
        setListener();
        initView();
    }

    /**
     * 初始化界面控件
     */

    private void findView() {

        mNameView = (EditText) findViewById(R.id.et_name);
        mDelayTimeView = (TextView) findViewById(R.id.tv_delay);
        mTimeWeekView = (TextView) findViewById(R.id.tv_condition_time);
        mEnableView = (ImageButton) findViewById(R.id.btn_enable);
        mEventsListView = (ListView) findViewById(R.id.lv_event);
        mConditionListView = (ListView) findViewById(R.id.lv_condition);
        mSceneListView = (ListView) findViewById(R.id.lv_scene);
        mTimeListView = (ListView) findViewById(R.id.lv_condition_time);
        mAddEventBtn = (Button) findViewById(R.id.bt_addevent);
        mAddConditionBtn = (Button) findViewById(R.id.bt_addcondition);
        mSetDelayBtn = (Button) findViewById(R.id.bt_adddelay);

    }

    /**
     * 设置监听
     */

    private void setListener() {
        mEnableView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // Flips the flag by passing 1 when isLinkEnable is false and 0 otherwise, then
                // redraws the switch from the updated state.
                mLinkageInfo.setEnable(!mLinkageInfo.isLinkEnable() ? 1 : 0);
                mEnableView.setImageResource(mLinkageInfo.isLinkEnable() ? R.drawable.switch_on
                        : R.drawable.switch_off);
            }
        });
        mAddEventBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View arg0) {
                // Index -1 with a null item means "add new". Type 1 marks an event and also serves
                // as the request code.
                toSeletLinkageDevActivity(-1, null, 1);
            }
        });
        mAddConditionBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View arg0) {
                showSelectConditionAlert();
            }
        });
        mSetDelayBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                showDelayTimerAlert();
            }
        });
        mSceneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap toggles the scene's module id in the rule's selection: it is removed if
                // already present and appended otherwise. The adapter is then given the selected
                // ids so it can mark them.
                if (mLinkageInfo.getModuleid().contains(mSceneList.get(position).getModuleId())) {
                    mLinkageInfo.getModuleid().remove(mSceneList.get(position).getModuleId());
                } else {
                    mLinkageInfo.getModuleid().add(mSceneList.get(position).getModuleId());
                }
                mSceneAdpater.notifyDataSetChanged(mLinkageInfo.getModuleid());
            }
        });
        mEventsListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Passing the row position makes onActivityResult replace this event instead of
                // appending a new one.
                toSeletLinkageDevActivity(position, mAttributeInfo.getEvents().get(position), 1);
            }
        });

        mConditionListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Type 2 marks a property condition; the position lets the returned item replace
                // the one at this row.
                toSeletLinkageDevActivity(position, mAttributeInfo.getConditionsinfo().getProperty()
                        .get(position), 2);
            }
        });
        setRightWhitTextBtnOnClickListener(getString(R.string.str_common_save),
                new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View view) {
                        saveLinkageInfo();
                    }
                });
        // Returning true consumes the long press, so the row's normal click handler does not also
        // open the edit screen.
        mEventsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                deleteEventsAlert(position);
                return true;
            }
        });
        mConditionListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                deleteConditionAlert(position);
                return true;
            }
        });
    }

    /**
     * The event is removed only after the user confirms. Because the removal mutates the list
     * behind EventAdapter, a notify is enough to update the view.
     */
    private void deleteEventsAlert(final int position) {
        BLAlert.showDilog(AddLinkageByAttrActivity.this, R.string.str_common_hint,
                R.string.str_settings_place_confirm_delete_member, R.string.str_common_sure,
                R.string.str_common_cancel, new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        mAttributeInfo.getEvents().remove(position);
                        refreshEventView();
                    }
                });
    }

    /**
     * The condition list uses a string adapter built from copies, so after removal
     * refreshConditionView rebuilds it from the property list.
     */
    private void deleteConditionAlert(final int position) {
        BLAlert.showDilog(AddLinkageByAttrActivity.this, R.string.str_common_hint,
                R.string.str_settings_place_confirm_delete_member, R.string.str_common_sure,
                R.string.str_common_cancel, new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        mAttributeInfo.getConditionsinfo().getProperty().remove(position);
                        refreshConditionView();
                    }
                });
    }

    /**
     * Checks run in order: the name must not be empty, at least one scene must be chosen, and at
     * least one event must exist. The first failure shows a toast and aborts. Property and time
     * conditions are optional.
     */
    private void saveLinkageInfo() {
        String name = mNameView.getText().toString();
        if (TextUtils.isEmpty(name)) {
            BLCommonUtils.toastShow(AddLinkageByAttrActivity.this, R.string.err_null_name);
            return;
        } else if (mLinkageInfo.getModuleid().isEmpty()) {
            BLCommonUtils.toastShow(AddLinkageByAttrActivity.this, R.string.str_instance_scen);
            return;
        } else if (mAttributeInfo == null || mAttributeInfo.getEvents().isEmpty()) {
            BLCommonUtils.toastShow(AddLinkageByAttrActivity.this, R.string.str_atleast_characteristic);
            return;
        }
        new SaveLinkageTask().execute(name);
    }

    /**
     * Shows a progress dialog, assembles and submits the rule off the UI thread, then closes the
     * dialog. On a null or failed result, only the dialog is dismissed and the screen stays open
     * for retry.
     */
    private class SaveLinkageTask extends AsyncTask<String, Void, LinkageAddResult> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(AddLinkageByAttrActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected LinkageAddResult doInBackground(String... params) {
            // Collects every device referenced by the conditions, then by the events. Devices
            // whose cached info has a non-empty pdid are inserted together with their parent
            // device's cached info.
            ArrayList<LinkageSubscribeDevBaseInfo> linkageSubscribeDevBaseInfo = new ArrayList<LinkageSubscribeDevBaseInfo>();
            for (LinkageDevPropertyInfo info : mAttributeInfo.getConditionsinfo().getProperty()) {
                BLDeviceInfo blDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(info
                        .getIdev_did());
                if (!TextUtils.isEmpty(blDeviceInfo.getPdid())) {
                    BLDeviceInfo parentDevInfo = mApplication.mBLDeviceManager
                            .queryDeivceFromCache(blDeviceInfo.getPdid());
                    mLinkageInfo.insertDevInfo(linkageSubscribeDevBaseInfo, blDeviceInfo,
                            parentDevInfo);
                } else {
                    mLinkageInfo.insertDevInfo(linkageSubscribeDevBaseInfo, blDeviceInfo, null);
                }
            }
            for (LinkageDevPropertyInfo info : mAttributeInfo.getEvents()) {
                BLDeviceInfo blDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(info
                        .getIdev_did());
                if (!TextUtils.isEmpty(blDeviceInfo.getPdid())) {
                    BLDeviceInfo parentDevInfo = mApplication.mBLDeviceManager
                            .queryDeivceFromCache(blDeviceInfo.getPdid());
                    mLinkageInfo.insertDevInfo(linkageSubscribeDevBaseInfo, blDeviceInfo,
                            parentDevInfo);
                } else {
                    mLinkageInfo.insertDevInfo(linkageSubscribeDevBaseInfo, blDeviceInfo, null);
                }
            }
            mLinkageInfo.setSubscribe(linkageSubscribeDevBaseInfo);
            mLinkageInfo.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
            // Converts the picker values to milliseconds. For example, 1 h 30 min gives (60 + 30)
            // * 60 * 1000 = 5,400,000.
            mLinkageInfo.setDelay((mDelayHour * 60 + mDelayMin) * 60 * 1000);
            mLinkageInfo.setRulename(params[0]);
            // Every rule saved from this screen is given rule type 1.
            mLinkageInfo.setRuletype(1);
            // The whole trigger, including events, property conditions and time conditions, is
            // stored as a JSON string in the same field initData parses back.
            mLinkageInfo.setCharacteristicinfo(JSON.toJSONString(mAttributeInfo));
            // The network or model call runs here on the background thread; its result decides in
            // onPostExecute whether the screen closes.
            return mLinkageModel.editLinkage(mLinkageInfo, mFamilyInfo.getFamilyId());
        }

        @Override
        protected void onPostExecute(LinkageAddResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // On success, RESULT_OK tells the caller to refresh, and the screen closes.
            if (result != null && result.isSuccess()) {
                setResult(RESULT_OK, null);
                back();
            }
        }

    }

    /**
     * Item 0 opens the time-condition editor and item 1 opens the device attribute picker as a
     * condition.
     */
    private void showSelectConditionAlert() {
        String[] items = {
                getString(R.string.str_time), getString(R.string.str_characteristic)
        };
        BLListAlert.showAlert(this, getString(R.string.str_addtrigger), items, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int position) {
                switch (position) {
                    case 0:
                        Intent intent = new Intent(AddLinkageByAttrActivity.this, LinkageConditionTimeSetActivity.class);
                        // The current time conditions are sent so the editor starts from them. The
                        // edited list returns under request code 8.
                        intent.putParcelableArrayListExtra("INTENT_VALUE", mAttributeInfo.getConditionsinfo().getDatetime());
                        startActivityForResult(intent, 8);
                        break;
                    case 1:
                        toSeletLinkageDevActivity(-1, null, 2);
                        break;
                }
            }
        });
    }

    /**
     * The type is sent both as the INTENT_TYPE extra and as the request code, so onActivityResult
     * can tell events (1) from conditions (2). An index of -1 means the result should be appended.
     */
    private void toSeletLinkageDevActivity(int index, LinkageDevPropertyInfo info, int type) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_INDEX", index);
        intent.putExtra("INTENT_OBJECT", info);
        intent.putExtra("INTENT_TYPE", type);
        intent.setClass(AddLinkageByAttrActivity.this, LinkageSelectDevListActivity.class);
        startActivityForResult(intent, type);
    }

    private void showDelayTimerAlert() {
        // The picker opens at the current delay, with seconds fixed at 0.
        BLTimerPickerAlert.showAlert(this, mDelayHour, mDelayMin, 0, false, new BLTimerPickerAlert.OnSelectListener() {
            @Override
            public void onSure(int hour, int min, int sec) {
                mDelayHour = hour;
                mDelayMin = min;
                // The seconds from the picker are ignored; the delay keeps only hours and minutes.
                initDelayView();
            }
        });
    }

    /**
     * Only delegates to the superclass. A new intent does not reload mLinkageInfo.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Cancelled results are ignored. For codes 1 and 2, a null item is dropped, an index of 0 or
     * more replaces that row, and -1 appends. Code 8 replaces the whole time-condition list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1 || requestCode == 2) {
                int index = data.getIntExtra("INTENT_INDEX", -1);
                LinkageDevPropertyInfo info = data.getParcelableExtra("INTENT_OBJECT");
                if (info != null) {
                    if (requestCode == 1) {
                        if (index >= 0) {
                            mAttributeInfo.getEvents().set(index, info);
                        } else {
                            mAttributeInfo.getEvents().add(info);
                        }
                        refreshEventView();
                    } else if (requestCode == 2) {
                        if (index >= 0) {
                            mAttributeInfo.getConditionsinfo().getProperty().set(index, info);
                        } else {
                            mAttributeInfo.getConditionsinfo().getProperty().add(info);
                        }
                        refreshConditionView();
                    }
                }
            } else if (requestCode == 8) {
                ArrayList<LinkageConditionTimeInfo> array = data.getParcelableArrayListExtra("INTENT_VALUE");
                // The returned list replaces the previous time conditions entirely, rather than
                // being merged with them.
                mAttributeInfo.getConditionsinfo().setDatetime(array);
                refreshTimeView();
            }
        }
    }

    /**
     * 初始化数据
     */

    private void initData() {
        // With no rule in the intent, an empty LinkageInfo is used, so the rest of the screen
        // works the same way for new and existing rules.
        if (mLinkageInfo == null) {
            mLinkageInfo = new LinkageInfo();
        }
        // Both a missing characteristic string and malformed JSON fall back to an empty trigger,
        // so a broken stored rule still opens for editing.
        if (mLinkageInfo.getCharacteristicinfo() == null) {
            mAttributeInfo = new LinkageTriggerAttributeInfo();
        } else {
            try {
                mAttributeInfo = JSON.parseObject(mLinkageInfo.getCharacteristicinfo(),
                        LinkageTriggerAttributeInfo.class);
            } catch (Exception e) {
                // json format error
                mAttributeInfo = new LinkageTriggerAttributeInfo();
            }
        }

        // The rest of the class dereferences getConditionsinfo() without checks, so it is
        // guaranteed non-null here.
        if (mAttributeInfo.getConditionsinfo() == null) {
            mAttributeInfo.setConditionsinfo(new LinkageConditionsInfo());
        }

        try {
            BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
            // Only CUSTOM_SCENE modules of the current family are offered. A database error just
            // prints the stack trace and leaves the list empty.
            mSceneList.addAll(moduleInfoDao.queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId(), BLModuleType.CUSTOM_SCENE));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Converts milliseconds to whole minutes, truncating any seconds. For example, 5,400,000
        // ms gives 90 minutes, so hour 1 and minute 30; 90,500 ms gives 1 minute, so hour 0 and
        // minute 1.
        int delay = mLinkageInfo.getDelay() / 1000 / 60;

        mDelayHour = delay / 60;
        mDelayMin = delay % 60;

    }

    /**
     * 初始化界面
     */
    private void initView() {
        mNameView.setText(mLinkageInfo.getRulename());
        mSceneAdpater = new SceneAdapter(this, mSceneList);
        mSceneListView.setAdapter(mSceneAdpater);
        // The adapter receives the already selected module ids so existing scene choices show as
        // marked.
        mSceneAdpater.notifyDataSetChanged(mLinkageInfo.getModuleid());
        mEnableView.setImageResource(mLinkageInfo.isLinkEnable() ? R.drawable.switch_on
                : R.drawable.switch_off);
        // The adapter wraps the list returned by getEvents(). Adds, replacements and removals done
        // through getEvents() then appear after notifyDataSetChanged.
        mEventAdapter = new EventAdapter(this, mAttributeInfo.getEvents());
        mEventsListView.setAdapter(mEventAdapter);
        initDelayView();
        refreshEventView();
        refreshConditionView();
        refreshTimeView();
    }

    private void initDelayView() {
        // The format string receives hours then minutes, in that order.
        mDelayTimeView.setText(String.format(getString(R.string.str_delay_time), mDelayHour, mDelayMin));
    }

    private void refreshEventView() {
        mEventAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the condition rows as display strings and installs a fresh adapter each time. A
     * null property list yields an empty list view.
     */
    private void refreshConditionView() {
        List<LinkageDevPropertyInfo> properties = mAttributeInfo
                .getConditionsinfo().getProperty();
        List<String> conditionstring = new ArrayList<String>();
        if (properties != null) {
            for (LinkageDevPropertyInfo info : properties) {
                conditionstring.add(info.getString(this));
            }
        }
        mConditionListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, conditionstring));
    }

    /**
     * Only the first time condition is shown: its weekdays as text and its valid periods as rows.
     * With no time conditions, the views are left as they are.
     */
    private void refreshTimeView() {
        if (mAttributeInfo.getConditionsinfo() != null
                && mAttributeInfo.getConditionsinfo().getDatetime() != null
                && mAttributeInfo.getConditionsinfo().getDatetime().size() >= 1) {
            LinkageConditionTimeInfo info = mAttributeInfo.getConditionsinfo().getDatetime().get(0);
            mTimeWeekView.setVisibility(View.VISIBLE);
            mTimeWeekView.setText(BLDateUtils.weeksDateString(this, info.getWeekdays()));
            mTimeListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, info.getValidperiod()));
        }
    }

    /**
     * Resource id 0 is passed because getView inflates its own row layout rather than relying on
     * ArrayAdapter's default.
     */
    private class EventAdapter extends ArrayAdapter<LinkageDevPropertyInfo> {

        public EventAdapter(Context context, List<LinkageDevPropertyInfo> list) {
            super(context, 0, list);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View view;
            // Recycles row views and keeps their child views in a ViewHolder stored as the tag,
            // avoiding repeated lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.linkage_event_item_layout, null);
                holder.eventNameView = (TextView) view.findViewById(R.id.tv_name);
                holder.keepTimeView = (TextView) view.findViewById(R.id.keep_time);
                holder.keepTimeLayout = (RelativeLayout) view.findViewById(R.id.keep_time_layout);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }
            holder.eventNameView.setText(getItem(position).getString(AddLinkageByAttrActivity.this));

            // Keep time is in milliseconds. From 60,000 upward it shows whole minutes, truncated
            // (150,000 becomes "2m"). Below that it shows fractional seconds (1,500 becomes
            // "1.5s").
            if (getItem(position).getKeeptime() > 59999){
                holder.keepTimeView.setText(String.valueOf(getItem(position).getKeeptime() / 60000) + "m");
            }else {
                holder.keepTimeView.setText(String.valueOf((float)getItem(position).getKeeptime() / 1000) + "s");
            }
            // The listener is reattached on every bind so a recycled row acts on its current
            // position, not the one it was created for.
            holder.keepTimeLayout.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View view) {
                    selectDelayTimerAlert(getItem(position), EventAdapter.this);

                }
            });

            return view;
        }

        /**
         * The wheel opens at the item's current keep time. The chosen value is written straight
         * into the event object held by the list, so only a redraw is needed afterward.
         */
        private void selectDelayTimerAlert(final LinkageDevPropertyInfo linkageDevPropertyInfo, final EventAdapter eventAdapter) {
            BLSceneDelayWheelViewAlert.showAlert(AddLinkageByAttrActivity.this, getString(R.string.str_s1_keep_time),
                    linkageDevPropertyInfo.getKeeptime(), new BLSceneDelayWheelViewAlert.OnValueSelectListener() {
                        @Override
                        public void onSelect(int value) {
                            linkageDevPropertyInfo.setKeeptime(value);
                            eventAdapter.notifyDataSetChanged();
                        }
                    });
        }

        /**
         * Caches the name text, the keep-time text and the clickable keep-time container of one
         * row.
         */
        private class ViewHolder {
            TextView eventNameView;
            TextView keepTimeView;
            RelativeLayout keepTimeLayout;
        }
    }

}
