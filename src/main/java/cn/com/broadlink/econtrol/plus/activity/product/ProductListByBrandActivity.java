/*
 * Shows the products of one brand and device category, first from a cached JSON file and then from
 * a background query that replaces the list and the cache when it succeeds. loadProductList reads
 * the brand, device and name from the launching intent, and productCachePath and the query task
 * both rely on those fields. mBackDataList keeps the full result, while mDataList holds the subset
 * on screen, rebuilt by the search box on every text change. The clear button empties the box,
 * which runs the same search and restores the full list.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.RmPanelBrandInfo;
import cn.com.broadlink.econtrol.plus.http.data.DNAKitProductInfo;
import cn.com.broadlink.econtrol.plus.http.data.GetDNAKitProductListResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProductListByBrandActivity extends BaseProductListActivity implements TextWatcher{
    
    public static final String      BROADLINK        = "BroadLink";
    
    private RmPanelBrandInfo        mRmPanelBrandInfo;
    private BLDeviceInfo            mDeviceInfo;
    private String                  mBrandName;
    
    /**
     * Filtered list handed to refreshProductList; every search clears and refills it from
     * mBackDataList.
     */
    private ArrayList<DNAKitProductInfo> mDataList = new ArrayList<DNAKitProductInfo>();
    /**
     * Unfiltered source for searches; it is replaced only when cached or fresh results arrive,
     * never by a search.
     */
    private ArrayList<DNAKitProductInfo> mBackDataList = new ArrayList<DNAKitProductInfo>();
    
    @Override
    public void loadProductList() {
        mRmPanelBrandInfo   = getIntent().getParcelableExtra("INTENT_OBJECT");
        mDeviceInfo         = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mBrandName          = getIntent().getStringExtra("INTENT_NAME");
        
        // The cache is read on the main thread before the query starts, so a stored list appears
        // at once and the query result later overwrites it.
        laodLocalData();
        new QueryProductTask().execute();
    }
    
    private void laodLocalData(){
        
        // The cache file is named by the device pid and the brand, and is written by
        // saveProductToFile after each successful query.
        String jsonString = BLFileUtils.getStringByFile(productCachePath());
        if(!TextUtils.isEmpty(jsonString)){
            GetDNAKitProductListResult result = JSON.parseObject(jsonString, GetDNAKitProductListResult.class);
            // A status of 0 counts as success; any other status, or an empty cache read, leaves
            // both lists as they were.
            if(result != null && result.getStatus()==0){
                this.mDataList.clear();
                this.mBackDataList.clear();
                mDataList.addAll(result.getProductlist());
                mBackDataList.addAll(result.getProductlist());
                refreshProductList(result.getProductlist());
            }
        }
    }
    
    @Override
    public void initView() {
        super.initView();
        this.mSearchLayout.setVisibility(View.VISIBLE);
        setTitle(getString(R.string.str_brand_choose_type));
        
        this.mEditText.addTextChangedListener(this);

        this.mClearButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mEditText.setText(null);
            }
        });
    }
    
    private class QueryProductTask extends AsyncTask<Void, Void, GetDNAKitProductListResult>{

        @Override
        protected GetDNAKitProductListResult doInBackground(Void... params) {
            // A device pid with no known profile makes the task return null, which onPostExecute
            // ignores, so the cached list stays shown.
            BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
            if(profileInfo!=null)
                return mProductManager.queryProductList(ProductListByBrandActivity.this,mRmPanelBrandInfo.getCategoryId(),mRmPanelBrandInfo.getName(),profileInfo.getProtocol());
            else
                return null;
        }

        @Override
        protected void onPostExecute(GetDNAKitProductListResult result) {
            super.onPostExecute(result);
            // Once the activity is finishing, the result is dropped and neither the cache nor the
            // lists are touched.
            if(isFinishing()){
                return;
            }
            if(result!=null && result.getStatus()==0 && result.getProductlist()!=null){
                
                // Written before the lists are updated, so the next opening of this brand starts
                // from this result.
                saveProductToFile(result);
                
                mDataList.clear();
                mBackDataList.clear();
                mDataList.addAll(result.getProductlist());
                mBackDataList.addAll(result.getProductlist());
                refreshProductList(mDataList);
            }
        }
        
        private void  saveProductToFile(GetDNAKitProductListResult result){
            BLFileUtils.saveStringToFile(JSON.toJSONString(result), productCachePath());
        }
        
    }

    private String productCachePath() {
        // With pid "P1" and category id "2" the path is PRODUCT_LIST_PATH/P1_2_ followed by the
        // name's decimal hashCode, which may be negative; String.valueOf turns a null name into
        // "null" so hashing does not fail.
        return BLStorageUtils.PRODUCT_LIST_PATH + File.separator + mDeviceInfo.getPid()
                + "_" + mRmPanelBrandInfo.getCategoryId() + "_" + String.valueOf(mRmPanelBrandInfo.getName()).hashCode();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        onSearch(s.toString());
    }
    
    /**
     * Matching is a case-sensitive substring test on name, brand name or model, and a product
     * matching several fields is added once; keyword "A1" matches model "XA10" but not "xa10".
     */
    private void onSearch(String keyWord) {
        mDataList.clear();
        if(!TextUtils.isEmpty(keyWord)) {
            for(DNAKitProductInfo productInfo : mBackDataList) {
                if((productInfo.getName() != null && productInfo.getName().contains(keyWord)) ||
                    ((productInfo.getBrandname() != null && productInfo.getBrandname().contains(keyWord))) ||
                    ((productInfo.getModel() != null && productInfo.getModel().contains(keyWord)))) {
                    mDataList.add(productInfo);
                }
            }
        }else {
            mDataList.addAll(mBackDataList);
        }
        refreshProductList(mDataList);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear button is shown only while the box holds text, and hides again after it clears
        // the box.
        if(s.length() != 0) {
            mClearButton.setVisibility(View.VISIBLE);
        }else {
            mClearButton.setVisibility(View.GONE);
        }
    }

    @Override
    public List<BLDeviceInfo> getGatewayDeviceInfo() {
        List<BLDeviceInfo> gatewayList = new ArrayList<BLDeviceInfo>();
        gatewayList.add(mDeviceInfo);
        return gatewayList;
    }
    
    @Override
    public String getBrandName() {
        // Comes from the intent's name extra, not from the brand object's name.
        return mBrandName;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }
    
}
