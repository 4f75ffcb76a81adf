/*
 * Lists the cloud's product categories, then one category's products, in a single ListView whose
 * adapter is refilled by showCategories or showProducts. mCategory tells which of the two is on
 * screen, and so how a tap and the back button act. Each server call runs in a ProgressTask
 * subclass on the application's task executor; the task shows the shared progress dialog and
 * toasts a network error on a null result. Picking a product fetches its details and hands them to
 * ConfigHelper. Subclasses narrow the lists through protocols() and set the title and gateways
 * through defaultTitle() and gatewayDevices().
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.service.ConfigHelper;
import cn.com.broadlink.econtrol.plus.activity.product.service.ConfigProductListener;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.DNAKitProductInfo;
import cn.com.broadlink.econtrol.plus.http.data.GetDNAKitProductListResult;
import cn.com.broadlink.econtrol.plus.http.data.GetProductCategoryListResult;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Where adding a device starts: the product categories of the cloud; a category shows its
 * products, and a product goes on to its set-up (ConfigHelper). The right button scans the code
 * on a device instead. Back from the products returns to the categories.
 */
public class ProductCategoryListActivity extends TitleActivity {

    private ListView                                           mListView;

    private ArrayAdapter<String>                               mAdapter;

    /**
     * Categories in the order the server returned them. A row's position is its index here,
     * because showCategories adds the names in this order.
     */
    private final List<GetProductCategoryListResult.CategoryInfo> mCategories = new ArrayList<GetProductCategoryListResult.CategoryInfo>();

    /**
     * Products of mCategory, indexed like the rows showProducts draws.
     */
    private final List<DNAKitProductInfo>                      mProducts   = new ArrayList<DNAKitProductInfo>();

    /** The category whose products are shown; null while the categories are shown. */
    private GetProductCategoryListResult.CategoryInfo          mCategory;

    /**
     * The dialog of the task running now; each task's onPreExecute replaces it.
     * QueryProductInfoTask passes it on to the set-up through ConfigProductListener.
     */
    private BLProgressDialog                                   mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_category_list_layout);
        setBackWhiteVisible();
        setRightWhitTextBtnOnClickListener(getString(R.string.str_product_scan), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                startActivity(new Intent(ProductCategoryListActivity.this, CaptureDeviceActivity.class));
            }
        });
        mListView = (ListView) findViewById(R.id.category_list);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mCategory must be set before QueryProductsTask starts, since its doInBackground
                // reads the category id from it.
                if (mCategory == null) {
                    mCategory = mCategories.get(position);
                    new QueryProductsTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                } else {
                    new QueryProductInfoTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,
                            mProducts.get(position).getPid());
                }
            }
        });
        // Sets the title and empties the list at once, so the screen does not wait on the query
        // for its title.
        showCategories();
        new QueryCategoriesTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * The protocols the listed products must speak; null for all products.
     */
    protected List<String> protocols() {
        // Passed to both the category query and the product query, so a subclass that returns a
        // list narrows both.
        return null;
    }

    protected String defaultTitle() {
        return getString(R.string.str_devices_add);
    }

    /**
     * The gateways a product that needs one is added under; none here.
     */
    protected List<BLDeviceInfo> gatewayDevices() {
        return null;
    }

    @Override
    protected void back() {
        // On the product list, back returns to the categories already loaded instead of leaving
        // the screen; no query runs again.
        if (mCategory != null) {
            mCategory = null;
            showCategories();
        } else {
            super.back();
        }
    }

    private void showCategories() {
        // An INTENT_TITLE extra wins over defaultTitle(), so a caller can name the screen without
        // a subclass.
        setTitle(getIntent().getStringExtra("INTENT_TITLE") != null ? getIntent().getStringExtra("INTENT_TITLE")
                : defaultTitle());
        mAdapter.clear();
        for (GetProductCategoryListResult.CategoryInfo category : mCategories) {
            mAdapter.add(category.getName());
        }
    }

    private void showProducts() {
        setTitle(mCategory.getName());
        mAdapter.clear();
        for (DNAKitProductInfo product : mProducts) {
            mAdapter.add(product.getName());
        }
    }

    /**
     * The shared life of every query: a progress dialog is shown before the call. Afterwards
     * nothing happens if the screen is closing; otherwise the dialog is dismissed and a null
     * result toasts a network error, while any other result goes to done.
     */
    private abstract class ProgressTask<P, T> extends AsyncTask<P, Void, T> {
        @Override
        protected void onPreExecute() {
            mProgressDialog = BLProgressDialog.createDialog(ProductCategoryListActivity.this, R.string.str_querying);
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(T result) {
            if (isFinishing()) {
                return;
            }
            mProgressDialog.dismiss();
            // Each doInBackground returns null for any failed answer, so this one check covers no
            // answer, an error code and missing data.
            if (result == null) {
                BLCommonUtils.toastShow(ProductCategoryListActivity.this, R.string.str_err_network);
                return;
            }
            done(result);
        }

        abstract void done(T result);
    }

    private class QueryCategoriesTask extends ProgressTask<Void, GetProductCategoryListResult> {
        @Override
        protected GetProductCategoryListResult doInBackground(Void... params) {
            GetProductCategoryListResult result = BLProductManager.getInstance()
                    .queryCategoryList(ProductCategoryListActivity.this, protocols());
            // An answer with a non-zero error is treated like no answer, so done only ever sees
            // error 0.
            return result != null && result.getError() == 0 ? result : null;
        }

        @Override
        void done(GetProductCategoryListResult result) {
            mCategories.clear();
            mCategories.addAll(result.getCategorylist());
            // If a category was opened while this ran, the product list stays on screen; the
            // categories are kept and shown on back.
            if (mCategory == null) {
                showCategories();
            }
        }
    }

    private class QueryProductsTask extends ProgressTask<Void, GetDNAKitProductListResult> {
        @Override
        protected GetDNAKitProductListResult doInBackground(Void... params) {
            GetDNAKitProductListResult result = BLProductManager.getInstance()
                    .queryProductList(ProductCategoryListActivity.this, mCategory.getCategoryid(), null, protocols());
            return result != null && result.getError() == 0 ? result : null;
        }

        @Override
        protected void onPostExecute(GetDNAKitProductListResult result) {
            // super runs first, so a failure still shows its toast. Then mCategory is cleared, so
            // the list, which still holds the categories, again treats a tap as a category.
            super.onPostExecute(result);
            if (result == null) {
                mCategory = null;
            }
        }

        @Override
        void done(GetDNAKitProductListResult result) {
            mProducts.clear();
            mProducts.addAll(result.getProductlist());
            showProducts();
        }
    }

    private class QueryProductInfoTask extends ProgressTask<String, ProductInfoResult> {
        @Override
        protected ProductInfoResult doInBackground(String... pids) {
            ProductInfoResult result = BLProductManager.getInstance().queryProducInfo(ProductCategoryListActivity.this, pids[0]);
            // A product without details cannot be set up, so this counts as a failure.
            if (result == null || result.getError() != 0 || result.getProductinfo() == null) {
                return null;
            }
            // The screen that adds a sub-device onto a gateway reads its profile from its script.
            BLDevProfileInfo profile = result.getProductinfo().profileDetailInfo();
            // For a sub-device, the UI script is downloaded on this background thread before
            // returning, so the set-up screen finds it already stored.
            if (profile != null && profile.getIssubdev() == 1) {
                ((EControlApplication) getApplication()).mBLSDKUtils.downLoadDevUiScriptSync(pids[0]);
            }
            return result;
        }

        @Override
        void done(ProductInfoResult result) {
            // ConfigHelper gets the product, the shared dialog and gatewayDevices(). Here that is
            // null, while a gateway subclass passes its gateway.
            ConfigHelper.getInstance(ProductCategoryListActivity.this).toConfigActivity(result.getProductinfo(), null,
                    new ConfigProductListener() {
                        @Override
                        public BLProgressDialog getProgressDialog() {
                            return mProgressDialog;
                        }

                        @Override
                        public List<BLDeviceInfo> getGetwayDevice() {
                            return gatewayDevices();
                        }
                    });
        }
    }
}
