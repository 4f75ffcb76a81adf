/*
 * Loads the country, province and city catalogue that the location screens query, and answers
 * lookups over it. initData fills the data once: it reuses countries already parsed for the
 * current language, or else runs a background task. That task tries, in order, a cached temp file,
 * the location-config HTTP endpoint, then a bundled asset file. The chosen JSON text is parsed on
 * the main thread into the country list and the province map, and every waiting listener is then
 * notified. All query and match methods read that shared state, so they only give results after a
 * load has completed.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.http.BLHttpGetAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.data.CityInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.CountryInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.MatchCountryProvinceInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.ProvincesInfo;
import cn.com.broadlink.econtrol.plus.mvp.itfs.OnCountryDataDownLoadListener;
import cn.com.broadlink.econtrol.plus.mvp.model.CountryDataModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryContentProvider implements CountryDataModel {

    /**
     * Stamped into each server response before it is cached, and compared when the cache is read;
     * a cached file with any other "version" value is ignored and downloaded again.
     */
    public static final int                   COUNTRY_FILE_VERSION = 1;
    /**
     * Listeners waiting for the running download, keyed by a random UUID so that the same listener
     * can be registered more than once; the map is emptied as each one is notified.
     */
    private HashMap<String, OnCountryDataDownLoadListener> mListenerMap = new HashMap<String, OnCountryDataDownLoadListener>();
    /**
     * Non-null only while a download is in progress; initData uses it so that at most one task
     * runs at a time.
     */
    private DownLoadCountryFileTask mDownLoadCountryFileTask;
    private static CountryContentProvider     mCountryContentProvider;
    /**
     * Replaced on every getInstance call, so the background task uses whichever context was passed
     * last.
     */
    private static Context                    mContext;

    /**
     * Country lists keyed by the language string, so that returning to a language already loaded
     * restores its countries without a new download.
     */
    private HashMap<String, List<CountryInfo>> mCountryMap            = new HashMap<>();

    private CountryContentProvider() {
    }

    /**
     * Lazy singleton with no locking, so it is meant to be called from one thread, as AsyncTask
     * callers on the main thread are.
     */
    public static CountryContentProvider getInstance(Context context) {
        mContext = context;
        if (mCountryContentProvider == null) {
            mCountryContentProvider = new CountryContentProvider();
        }
        return mCountryContentProvider;
    }

    /**
     * A null listener does nothing and starts no load. If countries for the current language are
     * already held, the listener gets 0 at once. Otherwise it is queued, and a task is started
     * only if none is running, so later callers just wait for the same result.
     */
    @Override
    public void initData(final OnCountryDataDownLoadListener listener) {
        if (listener != null) {
            if (isHasCountryData()) {
                listener.onDownLoad(0);
            } else {
                mListenerMap.put(UUID.randomUUID().toString(), listener);
                if (mDownLoadCountryFileTask == null) {
                    mDownLoadCountryFileTask = new DownLoadCountryFileTask(listener);
                    mDownLoadCountryFileTask.execute();
                }
            }
        }

    }

    /**
     * On a hit, this also refills mCountryList from the per-language copy, so queryCountrylist
     * matches the current language; the province map is left as it is.
     */
    private boolean isHasCountryData() {
        if (mCountryMap.size() > 0) {
            for (Map.Entry<String, List<CountryInfo>> entry : mCountryMap.entrySet()) {
                if (BLCommonUtils.getLanguage().equals(entry.getKey())) {
                    if (entry.getValue() != null && entry.getValue().size() > 0) {
                        mCountryList.clear();
                        mCountryList.addAll(entry.getValue());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private class DownLoadCountryFileTask extends AsyncTask<Void, Void, String> {

        OnCountryDataDownLoadListener countryDataLoadListener;

        DownLoadCountryFileTask(OnCountryDataDownLoadListener listener) {
            this.countryDataLoadListener = listener;
        }

        /**
         * Runs off the main thread and returns the JSON text to use, never parsing it into the
         * shared fields; that is left to onPostExecute on the main thread.
         */
        @Override
        protected String doInBackground(Void... params) {
            UserHeadParam param = new UserHeadParam();
            param.setLoginsession(AppContents.getUserInfo().getSession());
            param.setUserid(AppContents.getUserInfo().getUserId());

            // The language string is lower-cased and dashes become underscores, so a language of
            // "en-US" gives the cache file name "en_us_url".
            String fileName = BLCommonUtils.getLanguage().toLowerCase().replace("-", "_") + "_url";
            String fileSavePath = BLStorageUtils.TEMP_PATH + File.separator + fileName;

            // Read before any network access, so the bundled fallback is ready whatever happens;
            // Chinese locales use the zh_cn asset and all others use en_us.
            String assestContent = BLCommonUtils.isZh(mContext) ? BLFileUtils.readAssetsFile(mContext, "zh_cn_url")
                : BLFileUtils.readAssetsFile(mContext, "en_us_url");
            // the cached file is only reused when it is valid and has the current format version
            String reslut = BLFileUtils.readTextFileContent(fileSavePath);
            if (reslut != null) {
                try {
                    JSONObject o = new JSONObject(reslut);
                    int status = o.optInt("status", -1);
                    int version = o.optInt("version", -1);
                    JSONArray data = o.optJSONArray("data");
                    // A cached file with status 1, or with an empty data array, or written at
                    // another version, fails this check and falls through to the download.
                    if (status == 0 && data != null && data.length() > 0 && version == COUNTRY_FILE_VERSION) {
                        return reslut;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            BLHttpGetAccessor httpAccessor = new BLHttpGetAccessor(mContext);
            httpAccessor.setToastError(false);
            // Errors are not shown as toasts here, because a failed request silently falls back to
            // the asset content below.
            reslut = httpAccessor.execute(BLApiUrls.AppManager.LOCATION_CONFIG_URL(), param, null, String.class);
            if (reslut != null) {
                try {
                    JSONObject o = new JSONObject(reslut);
                    int status = o.optInt("status", -1);
                    JSONArray data = o.optJSONArray("data");
                    if (status == 0 && data != null && data.length() > 0) {
                        // The version is added to the server response before it is saved, so the
                        // cache check above accepts this file on later runs.
                        o.put("version", COUNTRY_FILE_VERSION);
                        reslut = o.toString();
                        BLFileUtils.saveStringToFile(reslut, fileSavePath);
                        return reslut;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // fall back to the bundled asset data
            return assestContent;
        }

        /**
         * A null result, which only comes from an asset read that returned null, skips parsing and
         * notifies listeners with 1 instead of 0.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                resetCountryData(result);
            }
            Iterator<Map.Entry<String, OnCountryDataDownLoadListener>> iterator = mListenerMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, OnCountryDataDownLoadListener> entry = iterator.next();
                // Each entry is removed before its callback runs, so every queued listener is
                // notified exactly once, even if the callback calls initData again.
                iterator.remove();
                entry.getValue().onDownLoad(result != null ? 0 : 1);
            }
            // Cleared last, so an initData call made from a callback while data is still missing
            // queues its listener and starts a new task.
            mDownLoadCountryFileTask = null;
        }
    }

    @Override
    public List<CountryInfo> queryCountrylist() {
        return mCountryList;
    }

    @Override
    public List<ProvincesInfo> queryProvinceList(String countryCode) {
        // Gives null for a country whose data had no provinces, since resetCountryData only adds a
        // map entry once a country has at least one province.
        return mCountryProvincesMap.get(countryCode);
    }

    /**
     * Matches the province by its code and returns that province's cities, or null if no province
     * in the country has that code.
     */
    @Override
    public List<CityInfo> queryCityList(String countryCode, String provinceCode) {
        for (ProvincesInfo provincesInfo : mCountryProvincesMap.get(countryCode)) {
            if (provincesInfo.getCode().equals(provinceCode)) {
                return provincesInfo.getCitys();
            }
        }
        return null;
    }

    public boolean containProvinceList(String countryCode) {
        return mCountryProvincesMap.containsKey(countryCode);
    }

    /**
     * True only if the province exists and its city list is non-empty; an unknown province code
     * gives false.
     */
    public boolean containCityList(String countryCode, String provinceCode) {
        List<ProvincesInfo> provincesInfoList = mCountryProvincesMap.get(countryCode);
        for (ProvincesInfo provincesInfo : provincesInfoList) {
            if (provincesInfo.getCode().equals(provinceCode)) {
                return provincesInfo.getCitys() != null && !provincesInfo.getCitys().isEmpty();
            }
        }
        return false;
    }

    /**
     * Returns null until a load has filled mCountryList, so callers must wait for the initData
     * callback first.
     */
    @Override
    public MatchCountryProvinceInfo matchCountryProvinceByName(String country, String province, String city) {
        if (!mCountryList.isEmpty()) {
            return findContryInfo(country, province, city);
        }
        return null;
    }

    @Override
    public MatchCountryProvinceInfo matchCountryProvinceByCode(String country, String province, String city) {
        if (!mCountryList.isEmpty()) {
            return findContryInfoByCode(country, province, city);
        }
        return null;
    }

    /**
     * The country is matched by code. An empty or null province, or a country with no provinces,
     * gives a result holding only the country. If the province code is not found, the search goes
     * on through the later countries and ends with null.
     */
    private MatchCountryProvinceInfo findContryInfoByCode(String country, String province, String city) {
        for (int i = 0; i < mCountryList.size(); i++) {
            CountryInfo countryInfo = mCountryList.get(i);
            if (countryInfo.getCode().equals(country)) {
                List<ProvincesInfo> provinces = mCountryProvincesMap.get(countryInfo.getCode());
                if (TextUtils.isEmpty(province) || provinces == null) {
                    MatchCountryProvinceInfo matchCountryProvinceInfo = new MatchCountryProvinceInfo();
                    matchCountryProvinceInfo.setCountryInfo(countryInfo);
                    return matchCountryProvinceInfo;
                }
                for (int j = 0; j < provinces.size(); j++) {
                    ProvincesInfo provincesInfo = provinces.get(j);
                    if (provincesInfo.getCode().equals(province)) {
                        MatchCountryProvinceInfo matchCountryProvinceInfo = new MatchCountryProvinceInfo();
                        matchCountryProvinceInfo.setCountryInfo(countryInfo);
                        matchCountryProvinceInfo.setProvincesInfo(provincesInfo);
                        // A city code that is not found leaves the city unset but still returns
                        // the country and province; if codes repeat, the last matching city wins.
                        for (CityInfo cityInfo : provincesInfo.getCitys()) {
                            if (cityInfo.getCode().equals(city)) {
                                matchCountryProvinceInfo.setCityInfo(cityInfo);
                            }
                        }
                        return matchCountryProvinceInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same search as findContryInfoByCode but by display names, and here only a null province
     * stops early; an empty province string is compared against province names like any other.
     */
    private MatchCountryProvinceInfo findContryInfo(String country, String province, String city) {
        for (int i = 0; i < mCountryList.size(); i++) {
            CountryInfo countryInfo = mCountryList.get(i);
            if (countryInfo.getCountry().equals(country)) {
                List<ProvincesInfo> provinces = mCountryProvincesMap.get(countryInfo.getCode());
                if (province == null || provinces == null) {
                    MatchCountryProvinceInfo matchCountryProvinceInfo = new MatchCountryProvinceInfo();
                    matchCountryProvinceInfo.setCountryInfo(countryInfo);
                    return matchCountryProvinceInfo;
                }
                for (int j = 0; j < provinces.size(); j++) {
                    ProvincesInfo provincesInfo = provinces.get(j);
                    if (provincesInfo.getProvince().equals(province)) {
                        MatchCountryProvinceInfo matchCountryProvinceInfo = new MatchCountryProvinceInfo();
                        matchCountryProvinceInfo.setCountryInfo(countryInfo);
                        matchCountryProvinceInfo.setProvincesInfo(provincesInfo);
                        for (CityInfo cityInfo : provincesInfo.getCitys()) {
                            if (cityInfo.getCity().equals(city)) {
                                matchCountryProvinceInfo.setCityInfo(cityInfo);
                            }
                        }
                        return matchCountryProvinceInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fully replaces the shared list and map only when status is 0; any other status leaves the
     * old data in place. A JSONException stops parsing midway, so the list and map may hold only
     * part of the document.
     */
    private synchronized void resetCountryData(String checkResult) {
        if (checkResult != null) {
            try {
                JSONObject json = new JSONObject(checkResult);
                // optInt without a default gives 0 when "status" is missing, so text with no
                // status field is still parsed.
                int state = json.optInt("status");
                if (state == 0) {
                    mCountryProvincesMap.clear();
                    mCountryList.clear();
                    JSONArray jsonArrStatus = json.optJSONArray("data");
                    // Each entry of "data" becomes one CountryInfo, and its "children" array
                    // becomes the province list stored under the country's code.
                    for (int i = 0; i < jsonArrStatus.length(); i++) {
                        JSONObject jsonObj = jsonArrStatus.optJSONObject(i);
                        CountryInfo countryInfo = new CountryInfo();
                        countryInfo.setCountry(jsonObj.optString("country"));
                        countryInfo.setCode(jsonObj.optString("code"));
                        mCountryList.add(countryInfo);
                        JSONArray provinceArr = jsonObj.optJSONArray("children");
                        if (provinceArr != null) {
                            List<ProvincesInfo> provinceInfolist = new ArrayList<>();
                            for (int j = 0; j < provinceArr.length(); j++) {
                                JSONObject proJsonObj = provinceArr.optJSONObject(j);
                                ProvincesInfo provincesInfo = new ProvincesInfo();
                                provincesInfo.setCode(proJsonObj.optString("code"));
                                provincesInfo.setProvince(proJsonObj.optString("province"));
                                JSONArray citysArr = proJsonObj.optJSONArray("subchildren");
                                // Both branches add the province and store the same list object
                                // under the country code; repeating the put for each province
                                // keeps the entry pointing to the one growing list.
                                if (citysArr == null) {
                                    provinceInfolist.add(provincesInfo);
                                    mCountryProvincesMap.put(countryInfo.getCode(), provinceInfolist);
                                } else {
                                    // The city list is cleared before refilling, so this province
                                    // holds only the cities from its "subchildren" array.
                                    provincesInfo.getCitys().clear();
                                    for (int k = 0; k < citysArr.length(); k++) {
                                        CityInfo cityInfo = new CityInfo();
                                        JSONObject cityObj = citysArr.optJSONObject(k);
                                        cityInfo.setCity(cityObj.optString("city"));
                                        cityInfo.setCode(cityObj.optString("code"));
                                        provincesInfo.getCitys().add(cityInfo);
                                    }
                                    provinceInfolist.add(provincesInfo);
                                    mCountryProvincesMap.put(countryInfo.getCode(), provinceInfolist);
                                }
                            }
                        }
                    }
                    // A copy is stored, so later clears of mCountryList during a reload do not
                    // empty the cached list for this language.
                    List<CountryInfo> list = new ArrayList<>();
                    list.addAll(mCountryList);
                    mCountryMap.put(BLCommonUtils.getLanguage(), list);
                }
            } catch (JSONException e) {
            }
        }
    }
}
