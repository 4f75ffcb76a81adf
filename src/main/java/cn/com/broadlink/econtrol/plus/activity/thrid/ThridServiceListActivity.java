/*
 * Lists the available third-party voice services and reloads them from ThridVoiceServiceIDC on
 * each onResume. Tapping a service that is not yet added opens its help page in
 * BaseCordovaActivity with an "add service" title. Tapping an added service opens
 * ThridServiceDeviceListActivity, which receives the service object. Both the adapter and the
 * click handler share the list that each successful query replaces.
 */
package cn.com.broadlink.econtrol.plus.activity.thrid;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.http.data.ThridDeviceBoundInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.ThridVoiceServiceIDC;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class ThridServiceListActivity extends TitleActivity {

    private ListView mThridServiceListView;
    private ThridVoiceServiceIDC mThridVoiceServiceIDC;
    /**
     * The same list backs the adapter and the click handler, so positions from item clicks index
     * it directly.
     */
    private List<ThridDeviceBoundInfo> mThridDeviceBoundInfoList = new ArrayList<>();
    private ThridServiceAdapter mThridServiceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_add_thrid_service);
        setContentView(R.layout.thrid_service_layout);
        setBackWhiteVisible();

        // Shared instance; the service list is queried through it on each resume.
        mThridVoiceServiceIDC = ThridVoiceServiceIDC.getInstance();

        findView();
        setListener();

        // The adapter starts empty; its first contents come from the query issued in onResume,
        // which runs after onCreate.
        mThridServiceAdapter = new ThridServiceAdapter(this, mThridDeviceBoundInfoList);
        mThridServiceListView.setAdapter(mThridServiceAdapter);
    }

    private void findView() {
        mThridServiceListView = findViewById(R.id.thrid_service_listview);
    }

    private void setListener() {
        mThridServiceListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                ThridDeviceBoundInfo data = mThridDeviceBoundInfoList.get(position);
                // A service that is not added leads to its help page; an added one leads to its
                // bound device list.
                if(!data.isAddService()){
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_TITLE", getString(R.string.str_add_service_format,data.getName()));
                    intent.putExtra("INTENT_URL", data.getHelppage());
                    intent.setClass(ThridServiceListActivity.this, BaseCordovaActivity.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_TITLE",data.getName());
                    // Passed under "INTENT_OBJECT", the key ThridServiceDeviceListActivity reads
                    // in its onCreate.
                    intent.putExtra("INTENT_OBJECT", data);
                    intent.setClass(ThridServiceListActivity.this, ThridServiceDeviceListActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Queried on every resume, so the list reflects the current service state each time this
     * screen comes back to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initView();
    }

    private void initView() {
        mThridVoiceServiceIDC.queryThridServiceList(this, new ThridVoiceServiceIDC.QueryServiceListListener() {
            @Override
            public void onQuery(List<ThridDeviceBoundInfo> result) {
                // A null result keeps the previous entries on screen; an empty result clears the
                // list.
                if (result != null) {
                    mThridDeviceBoundInfoList.clear();
                    mThridDeviceBoundInfoList.addAll(result);
                    mThridServiceAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private class ThridServiceAdapter extends ArrayAdapter<ThridDeviceBoundInfo> {

        private BLImageLoaderUtils mImageLoaderUtils;

        public ThridServiceAdapter(Context context, List<ThridDeviceBoundInfo> messages) {
            super(context, 0, messages);
            // Uses the activity as the image loader's context instead of the adapter's context
            // argument.
            mImageLoaderUtils = BLImageLoaderUtils.getInstence(ThridServiceListActivity.this);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;
            if (rowView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = getLayoutInflater();
                rowView = inflater.inflate(R.layout.item_thrid_service_list_layout, null);

                holder.serviceIconView = (ImageView) rowView.findViewById(R.id.service_icon_view);
                holder.serviceNameView = (TextView) rowView.findViewById(R.id.service_name_view);
                holder.thridAddView = (ImageView) rowView.findViewById(R.id.thrid_add_view);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            // The holder is reused for recycled rows, so the icon, name and add marker are all set
            // again on every bind.
            ThridDeviceBoundInfo data = getItem(position);
            // When loading completes without a bitmap, the row falls back to the default
            // third-party service icon.
            mImageLoaderUtils.displayImage(data.getIconurl(), holder.serviceIconView, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    if(loadedImage == null){
                        ((ImageView)view).setImageResource(R.drawable.icon_default_thrid_service);
                    }
                }
            });
            holder.serviceNameView.setText(data.getName());
            // The add marker shows only for services that are already added, matching the branch
            // the click handler takes.
            holder.thridAddView.setVisibility(data.isAddService()?View.VISIBLE:View.GONE);
            return rowView;
        }

        class ViewHolder {
            ImageView serviceIconView;
            TextView serviceNameView;
            ImageView thridAddView;
        }
    }
}
