/*
 * Shows products in a list backed by a list the activity owns. onCreate reads the room, lays out
 * the views through initView and only then calls the subclass's loadProductList, which hands its
 * results to refreshProductList. refreshProductList copies them into the owned list and switches
 * the empty text on or off. A tap starts QueryProductInfoTask with the product's pid. The task
 * shows a progress dialog and fetches the details off the main thread. On success it opens
 * RmProductDetialActivity with the details, the room and, when getGatewayDeviceInfo gives any, a
 * copy of the gateways.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmProductDetialActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.DNAKitProductInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of the catalogue's products to add. Subclasses load the products (loadProductList) and
 * show them with refreshProductList; a tap fetches the product's details and opens its page, with
 * the room (INTENT_ROOM) and the gateways the product is to be added to.
 */
public abstract class BaseProductListActivity extends TitleActivity {

    protected LinearLayout     mSearchLayout;
    protected EditText         mEditText;
    protected ImageView        mClearButton;
    protected ListView         mProductListView;
    protected TextView         mEmptyView;

    protected BLProductManager mProductManager;
    protected BLRoomInfo       mRoomInfo;

    /**
     * Read by the adapter and by the tap handler, and changed only in refreshProductList, so every
     * change is followed by notifyDataSetChanged.
     */
    private List<DNAKitProductInfo> mProductList = new ArrayList<DNAKitProductInfo>();
    private ProductAdapter     mProductAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_list_layout);
        setBackWhiteVisible();
        mProductManager = BLProductManager.getInstance();
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        initView();
        // Called after initView, so a subclass that answers at once through refreshProductList
        // finds the adapter and the empty view already set; calling it before initView would hit
        // null views.
        loadProductList();
    }

    public void initView() {
        mSearchLayout = (LinearLayout) findViewById(R.id.search_layout);
        mEditText = (EditText) findViewById(R.id.search_edit);
        mClearButton = (ImageView) findViewById(R.id.search_clear);
        mProductListView = (ListView) findViewById(R.id.product_listview);
        mEmptyView = (TextView) findViewById(R.id.empty_view);

        mProductAdapter = new ProductAdapter(this);
        mProductListView.setAdapter(mProductAdapter);
        mProductListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // The pid is read from the list at the moment of the tap, so it matches the row
                // the adapter last drew; only that string is passed to the task.
                new QueryProductInfoTask().execute(mProductList.get(position).getPid());
            }
        });
    }

    /** Loads the products; they are shown with refreshProductList. */
    public abstract void loadProductList();

    /** The gateways the product is added to; null when it is a device of its own. */
    public abstract List<BLDeviceInfo> getGatewayDeviceInfo();

    /** The brand the list is of; null when it is of every brand. */
    public String getBrandName() {
        // Default for lists that are not of one brand; rows then fall back to each product's own
        // brand.
        return null;
    }

    public void refreshProductList(List<DNAKitProductInfo> productList) {
        // Passing in the very list this activity owns would clear it before copying from it. The
        // identity check skips the copy in that case and only refreshes the view.
        if (productList != mProductList) {
            mProductList.clear();
            // A null result is treated as empty, which clears the list and shows the empty text.
            if (productList != null) {
                mProductList.addAll(productList);
            }
        }
        mProductAdapter.notifyDataSetChanged();
        // Visible exactly when nothing is listed, for example after refreshProductList(null).
        mEmptyView.setVisibility(mProductList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Fetches the chosen product and opens its page. */
    private class QueryProductInfoTask extends AsyncTask<String, Void, ProductInfoResult> {

        private BLProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = BLProgressDialog.createDialog(BaseProductListActivity.this, R.string.str_common_loading);
            mProgressDialog.show();
        }

        @Override
        protected ProductInfoResult doInBackground(String... params) {
            // Runs off the main thread; params[0] is the pid given to execute.
            return mProductManager.queryProducInfo(BaseProductListActivity.this, params[0]);
        }

        @Override
        protected void onPostExecute(ProductInfoResult result) {
            // Dismissed before the finishing check, so the dialog is closed even when the activity
            // is going away and nothing else happens.
            mProgressDialog.dismiss();
            if (isFinishing()) {
                return;
            }
            // A null result, a failed result and a result without product info are all reported as
            // a network error, and no page is opened.
            if (result == null || !result.isSuccess() || result.getProductinfo() == null) {
                BLCommonUtils.toastShow(BaseProductListActivity.this, R.string.str_err_network);
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("INTENT_OBJECT", result.getProductinfo());
            intent.putExtra("INTENT_ROOM", mRoomInfo);
            List<BLDeviceInfo> gateways = getGatewayDeviceInfo();
            // When the subclass gives no gateways, no INTENT_ARRAY extra is put at all. The detail
            // page then finds the extra missing rather than empty.
            if (gateways != null) {
                // Copied into an ArrayList so that the extra is Serializable whatever kind of List
                // the subclass returned.
                intent.putExtra("INTENT_ARRAY", (Serializable) new ArrayList<BLDeviceInfo>(gateways));
            }
            intent.setClass(BaseProductListActivity.this, RmProductDetialActivity.class);
            startActivity(intent);
        }
    }

    private class ProductAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        ProductAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mProductList.size();
        }

        @Override
        public DNAKitProductInfo getItem(int position) {
            return mProductList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, because the rows have no stable ids of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.product_list_item_layout, null);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.product_name);
                viewHolder.modelView = (TextView) convertView.findViewById(R.id.product_model);
                convertView.setTag(viewHolder);
            } else {
                // A recycled row carries its holder as its tag, so its child views are not looked
                // up again.
                viewHolder = (ViewHolder) convertView.getTag();
            }
            DNAKitProductInfo product = getItem(position);
            // The product's own brand wins, and the list-wide getBrandName fills in only when the
            // product's brand is empty.
            String brand = TextUtils.isEmpty(product.getBrandname()) ? getBrandName() : product.getBrandname();
            viewHolder.nameView.setText(product.getName());
            // For example, brand "B" and model "M1" give "B M1"; with no brand from either source
            // only "M1" shows.
            viewHolder.modelView.setText(TextUtils.isEmpty(brand) ? product.getModel() : brand + " " + product.getModel());
            return convertView;
        }

        private class ViewHolder {
            TextView nameView;
            TextView modelView;
        }
    }
}
