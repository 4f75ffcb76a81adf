/*
 * Talks to the image library service: it builds signed request headers, pages image records from
 * the server, downloads images to local files, uploads image files, and creates or deletes their
 * records. Every request carries a header from getHeader, whose token is an MD5 over the request
 * body, a fixed salt, the timestamp and the user id, so the body used for the token must match the
 * body sent. Downloads and multipart uploads share one lazily built LiteHttp client, while JSON
 * calls go through BLHttpPostAccessor. Server replies have "_id" rewritten to "id" before parsing.
 */
package cn.com.broadlink.econtrol.plus.activity.imagelib.service;

import android.content.Context;
import android.graphics.Bitmap;

import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.ImageUrl;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.FileInfo;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.FilterInfo;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.HttpHeader;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.HttpResponse;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.FamilyDataUpdateSingleTask;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.sdk.BLLet;

import com.alibaba.fastjson.JSON;
import com.litesuits.http.HttpConfig;
import com.litesuits.http.LiteHttp;
import com.litesuits.http.concurrent.OverloadPolicy;
import com.litesuits.http.concurrent.SchedulePolicy;
import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.GlobalHttpListener;
import com.litesuits.http.request.BitmapRequest;
import com.litesuits.http.request.StringRequest;
import com.litesuits.http.request.content.multi.InputStreamPart;
import com.litesuits.http.request.content.multi.MultipartBody;
import com.litesuits.http.request.param.CacheMode;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.request.query.JsonQueryBuilder;
import com.litesuits.http.response.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PicHttpMethod {

    /**
     * Built by the first getLiteHttp call and reused for every later download and upload.
     */
    private static LiteHttp liteHttp = null;

    public static BLModuleInfo getModuleInfo(final BaseActivity context, final String moduleId) {
        return ImgHelper.getModuleInfo(context, moduleId);
    }

    /**
     * Both overloads hand off to ImgHelper and differ only in how the outcome is reported: a toast
     * flag here, a load listener below.
     */
    public static FamilyEditResult updateModuleInfoCloud(final BaseActivity activity,
                                                         final BLFamilyInfo familyInfo, final BLModuleInfo moduleInfo,
                                                         boolean isToast) {
        return ImgHelper.updateModuleInfoCloud(activity, familyInfo, moduleInfo, isToast);
    }

    public static FamilyEditResult updateModuleInfoCloud(final BaseActivity activity,
                                                         final BLFamilyInfo familyInfo, final BLModuleInfo moduleInfo,
                                                         final FamilyDataUpdateSingleTask.OnLoadListener listener) {
        return ImgHelper.updateModuleInfoCloud(activity, familyInfo, moduleInfo, listener);
    }

    /**
     * Builds the client on the first call; later calls ignore the context passed and return the
     * same instance. At most 4 requests run at once, up to 128 wait in first-in-first-run order, a
     * new task is dropped when the queue is full, and a failed request is retried once after 1 s.
     * The cache expiry of 7 days is 604,800,000 ms, which still fits in an int.
     */
    private static LiteHttp getLiteHttp(Context context) {
        if (liteHttp == null) {
            GlobalHttpListener globalListener = new GlobalHttpListener() {

                @Override
                public void onSuccess(Object data, Response<?> res) {
                    // Logs response details for every request through this client, on success and
                    // on failure alike; the null check covers callbacks that arrive without a
                    // response.
                    if (res != null)
                        res.printInfo();
                }

                @Override
                public void onFailure(HttpException e, Response<?> res) {
                    if (res != null)
                        res.printInfo();
                }
            };
            List<NameValuePair> headerList = new ArrayList<NameValuePair>();
            // Sent on every request made by this client as a common header.
            headerList.add(new NameValuePair("cookies", "broadlink"));

            HttpConfig config = LiteHttp.build(context);
            config.setDetectNetwork(true)        // 是否检测网络
                    .setDisableNetworkFlags(0)
                    .setSocketTimeout(3 * 1000) // 3s
                    .setConnectTimeout(3 * 1000)  // 3s
                    .setRetrySleepMillis(1000)    // 1s
                    .setDefaultMaxRetryTimes(1)   // 默认错误重试次数
                    .setDefaultMaxRedirectTimes(7)// 默认重定向转向次数
                    .setWaitingQueueSize(128)     // 请求等待队列大小
                    .setConcurrentSize(4)         // 请求并发线程数量
                    .setSchedulePolicy(SchedulePolicy.FirstInFistRun)   // 线程调度策略
                    .setOverloadPolicy(OverloadPolicy.DiscardNewTaskInQueue)    // 队列满的处理策略
                    .setMaxMemCacheBytesSize(64 * 1024 * 1024)  // 内存缓存空间最大64M
                    .setDefaultCacheMode(CacheMode.NetFirst)    // 默认缓存模式
                    .setDefaultCacheExpireMillis(7 * 24 * 60 * 60 * 1000)   // 缓存过期时间
                    .setDefaultModelQueryBuilder(new JsonQueryBuilder())
                    .setDefaultHttpMethod(HttpMethods.Get)
                    .setCommonHeaders(headerList)  // 设置公共的Header
                    .setDefaultCharSet("utf-8")
                    .setUserAgent("Mozilla/5.0")
                    .setGlobalHttpListener(globalListener)    // 设置全局事件监听器
                    .setDebugged(false)          // log开关
                    .setDoStatistics(false)      // 统计分析开关，allow to record Traffic Statistics
            ;


            liteHttp = config.create();
        }
        return liteHttp;
    }

    /**
     * Fills the header used by every call in this class. The timestamp comes from the server when
     * BLFamilyTimestampPresenter succeeds, otherwise it is local Unix seconds. Session, user id
     * and user name come from AppContents, and the family id comes from
     * HomePageActivity.mBlFamilyInfo, which must already be set.
     */
    public static HttpHeader getHeader(Context context, String body) {
        RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(context);
        String verTimestamp = null;
        if (timestampResult != null && timestampResult.isSuccess()) {
            verTimestamp = timestampResult.getTimestamp();
        } else {
            verTimestamp = String.valueOf(System.currentTimeMillis() / 1000);
        }

        HttpHeader header = new HttpHeader();
        header.setTimestampResult(timestampResult);
        header.setLoginsession(AppContents.getUserInfo().getSession());
        header.setUserid(AppContents.getUserInfo().getUserId());
        header.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
        header.setLanguage(BLCommonUtils.getLanguage());
        header.setLicenseid(BLLet.getLicenseId());
        header.setTimestamp(verTimestamp);
        header.setUserName(AppContents.getUserInfo().getUserName());

        // The token input is body + salt + timestamp + user id, so callers must pass exactly the
        // JSON they send. With a null body the input is empty, so the token then depends on
        // neither the timestamp nor the user; downloads, uploads and deletes use that form.
        String token = body == null ? "" : body + "TOKEN_SALT_PLACEHOLDER" + header.getTimestamp() + header.getUserid();
        header.setToken(BLEncryptUtils.MD5String(token));

        return header;
    }

    /**
     * Loads every matching image record, 10 per page, in server order. It returns null if any
     * exception is thrown, or the records loaded so far if one page fails three times in a row.
     */
    public static ArrayList<HttpResponse.DataBean> getImgJson(Context context, boolean isRelease, FilterInfo filterInfo) {
        try {
            int idx = 0;
            int step = 10;
            ArrayList<HttpResponse.DataBean> dataBeans = new ArrayList<>();

            filterInfo.setIndex(idx);
            filterInfo.setStep(step);

            String url = ImageUrl.getFindImgJsonUrl(isRelease);
            BLHttpPostAccessor client = new BLHttpPostAccessor(context);
            // -999 means the total is not yet known, so the first page always runs.
            int totalDef = -999;
            int total = totalDef;
            while (true) {
                if (total == totalDef || total > 0) {
                    int attemptsLeft = 3;
                    while (true) {
                        String response = null;
                        // The offset is the number of records already loaded. It is set before the
                        // header and the body are both serialized, so the token matches the body,
                        // and a retry asks for the same offset again.
                        filterInfo.setIndex(dataBeans.size());
                        response = client.execute(url, getHeader(context, JSON.toJSONString(filterInfo)), JSON.toJSONString(filterInfo), String.class);
                        // Repeats until no "_id" remains, so the server's "_id" fields map onto
                        // the id fields of HttpResponse and its DataBean.
                        while (response.contains("_id")) {
                            response = response.replace("_id", "id");
                        }

                        HttpResponse json = JSON.parseObject(response, HttpResponse.class);
                        if (json.getStatus() == 0) {
                            if (total == totalDef) {
                                // Example: with a server total of 25, pages of 10, 10 and 5 leave
                                // 15, 5 and 0, and the outer loop stops at 0.
                                total = json.getTotal();
                            }
                            if (json.getCount() > 0) {
                                dataBeans.addAll(json.getData());
                            } else {
                                // An empty page forces the total to 0, so paging stops even when
                                // the server's total is larger than the records it actually
                                // returns.
                                total = 0;
                            }
                            total = total - json.getCount();
                            break;
                        } else {
                            // A non-zero status retries the same page; after the third failure the
                            // inner loop exits with attemptsLeft at 0.
                            attemptsLeft--;
                            if (attemptsLeft <= 0) {
                                break;
                            }
                        }
                    }
                    // all retries failed: stop paging and return what was loaded
                    if (attemptsLeft <= 0) {
                        break;
                    }
                } else {
                    // Reached once the remaining total is 0 or below, for example when the last
                    // page holds more records than were counted as remaining.
                    break;
                }
            }

            return dataBeans;

        } catch (Exception e) {
            String error = e.getMessage();
            return null;
        }
    }

    /**
     * Returns the local path of the image named by the url's mkey parameter, and downloads it only
     * when no file with that name exists yet. It returns null on any failure, or when the name
     * would resolve outside savePath.
     */
    public static String downloadImage(Context context, String url, String savePath, Bitmap.CompressFormat compressFormat) {
        try {
            // Takes everything after "mkey=", so ".../img?mkey=abc" gives "abc". Without "mkey=",
            // indexOf gives -1 and the name starts at index 4 of the url.
            String mkey = url.substring(url.indexOf("mkey=") + 5);
            String imgName = mkey + ".jpg";
            // The extension follows the format the file is saved in; any other format keeps
            // ".jpg".
            if (compressFormat.equals(Bitmap.CompressFormat.PNG)) {
                imgName = mkey + ".png";
            } else if (compressFormat.equals(Bitmap.CompressFormat.JPEG)) {
                imgName = mkey + ".jpg";
            } else if (compressFormat.equals(Bitmap.CompressFormat.WEBP)) {
                imgName = mkey + ".webp";
            }

            File file = new File(savePath, imgName);
            // An mkey holding "../" or separators could resolve outside savePath, so such names
            // are refused.
            if (!isInsideDir(new File(savePath, ""), file)) {
                return null;
            }
            if (file.exists()) {
                return savePath + File.separator + imgName;
            }

            // A null body means the token signs no content.
            HttpHeader header = getHeader(context, null);
            Map<String, String> headerList = new HashMap<>();
            headerList.put("Userid", header.getUserid());
            headerList.put("Familyid", header.getFamilyid());
            headerList.put("LoginSession", header.getLoginsession());
            headerList.put("Timestamp", header.getTimestamp());
            headerList.put("Token", header.getToken());

            BitmapRequest bitmapRequest = new BitmapRequest(url);
            // CacheFirst reuses a copy in the download cache directory before going to the
            // network.
            bitmapRequest.setCacheMode(CacheMode.CacheFirst);
            bitmapRequest.setCacheDir(ImageUrl.CHCHE_PATH_IMAGE_DOWN);
            bitmapRequest.setMethod(HttpMethods.Get);
            bitmapRequest.setHeaders(headerList);

            Bitmap bitmap = getLiteHttp(context).perform(bitmapRequest);
            if (bitmap != null) {
                // Re-encodes the image in the requested format with a quality chosen from the
                // bitmap, so the saved file is not the raw downloaded bytes.
                BLFileUtils.saveBitmapToFile(bitmap, compressFormat, BLFileUtils.getCompressQuality(bitmap), savePath, imgName);
                return savePath + File.separator + imgName;
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
        return null;
    }

    /**
     * Compares canonical paths, which resolve ".." and symlinks. A canonicalization error throws
     * here and makes downloadImage return null.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        // The trailing separator stops a sibling such as "/a/imgs" from matching the directory
        // "/a/img".
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    //true 创建成功
    public static boolean addImgJsonAndFile(Context context, boolean isRelease, File file, FileInfo fileInfo) {

        // Two steps: upload the file, then use the id in the reply to set fileInfo's url and
        // create the image record. Returns false if the upload, the parsing or the record creation
        // fails, or if anything throws.
        try {
            String url = ImageUrl.getAddImgFileUrl(isRelease);

            //----文件上传服务器
            String uploadImg = uploadImage(context, url, file, file.getName());
            //----上传文件成功
            if (uploadImg != null) {
                String response = null;
                response = uploadImg;
                while (response.contains("_id")) {
                    response = response.replace("_id", "id");
                }

                HttpResponse json = JSON.parseObject(response, HttpResponse.class);
                if (json != null && json.getStatus() == 0) {

                    // The url must be set before the header is built, because the token covers
                    // fileInfo's JSON.
                    fileInfo.setUrl(ImageUrl.getFindImgFileUrlByKey(isRelease, json.getId()));
                    //-----创建图片
                    url = ImageUrl.getAddImgJsonUrl(isRelease);
                    HttpHeader header = getHeader(context, JSON.toJSONString(fileInfo));
                    BLHttpPostAccessor client = new BLHttpPostAccessor(context);
                    HttpResponse createResponse = client.execute(url, header, JSON.toJSONString(fileInfo), HttpResponse.class);
                    if (createResponse != null && createResponse.getStatus() == 0) {
                        return true;
                    }
                }
            }
        } catch (
                Exception e) {
            String error = e.getMessage();
        }
        return false;
    }

    /**
     * Posts the file as a multipart part named "file" and returns the server's raw reply, or null
     * on any exception.
     */
    public static String uploadImage(Context context, String url, File file, String fileName) {
        try {
            HttpHeader header = getHeader(context, null);
            // Runs before FileMd5 and ContentSHA1 are read into the headers below.
            header.setEncrypt(file);
            Map<String, String> headerList = new HashMap<>();
            headerList.put("Userid", header.getUserid());
            headerList.put("Familyid", header.getFamilyid());
            headerList.put("LoginSession", header.getLoginsession());
            headerList.put("Timestamp", header.getTimestamp());
            headerList.put("Token", header.getToken());
            headerList.put("FileMd5", header.getFileMd5());
            headerList.put("ContentSHA1", header.getContentSHA1());

            MultipartBody body = new MultipartBody();
            InputStream inputStream = new FileInputStream(file);
            // The content type is always "image/png", whatever the file's real format.
            body.addPart(new InputStreamPart("file", inputStream, fileName, "image/png"));

            StringRequest stringRequest = new StringRequest(url);
            // With NetOnly, upload replies are neither served from nor stored in the cache.
            stringRequest.setCacheMode(CacheMode.NetOnly);
            stringRequest.setMethod(HttpMethods.Post);
            stringRequest.setHeaders(headerList);
            stringRequest.setHttpBody(body);

            return getLiteHttp(context).perform(stringRequest);
        } catch (Exception e) {
            return null;
        }
    }

    //true 删除成功
    public static boolean delImgJsonAndFile(Context context, boolean isRelease, HttpResponse.DataBean dataBean) {

        try {
            // Deletes the record by its id first. The stored file, keyed by imgId, is requested
            // for deletion only after the record delete returns status 0, using the same header.
            String url = ImageUrl.getDelImgJsonUrlByKey(isRelease, dataBean.getId());
            HttpHeader header = getHeader(context, null);
            BLHttpPostAccessor client = new BLHttpPostAccessor(context);
            HttpResponse response = client.execute(url, header, null, HttpResponse.class);
            if (response != null && response.getStatus() == 0) {
                url = ImageUrl.getDelImgFileUrlByKey(isRelease, dataBean.getImgId());
                // From here the method returns true, whatever this second call returns.
                response = client.execute(url, header, null, HttpResponse.class);
                return true;
            }
        } catch (Exception e) {
            String error = e.getMessage();
        }
        return false;
    }
}
