/*
 * Shows a QR code carrying the user id and the chosen Wi-Fi SSID and password as JSON, for use
 * during device configuration. onIn reads the activity, product info, SSID and password from
 * positional params, sets the next-button text, raises window brightness and renders the code;
 * onOut restores system brightness. A tappable text opens the product's configuration guide
 * picture in a web view activity.
 */
package cn.com.broadlink.econtrol.plus.activity.product.configView;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigStepActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;
import com.google.zxing.WriterException;

import java.util.Map;

public class CardViewPageQr extends CardViewPage {

    private TitleActivity activity;
    private String        ssidStr;
    private String        ssidPwd;
    private View     mViewWrapper;
    private ImageView mQrImag;
    private TextView  mQrOperation;

    private ProductInfoResult.ProductDninfo mProductInfo;

    public CardViewPageQr(Context context) {
        this(context, null);
    }

    public CardViewPageQr(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardViewPageQr(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // initView is not called here because it needs the activity and SSID that only onIn
        // provides.
        findView();
        setListener();
    }

    private void setListener() {
        mQrOperation.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                final Intent intent = new Intent();
                // Relies on onIn having set mProductInfo and activity before the guide text is
                // tapped.
                intent.putExtra("INTENT_URL", BLCommonUtils.dnaKitIconToWebViewUrl(mProductInfo.getConfigpic()));
                intent.putExtra("INTENT_TITLE", getResources().getString(R.string.str_operation_guide));
                intent.setClass(activity, BaseCordovaActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    private void initView() {
        // 204 / 255 gives a window brightness of 0.8, so the screen stays readable while the code
        // is shown.
        changeAppBrightness(204);
        try {
            QrContent qrContent = new QrContent();
            qrContent.setMobile_userid(AppContents.getUserInfo().getUserId());
            qrContent.setWifi_ssid(ssidStr);
            qrContent.setWifi_password(ssidPwd);
            // fastjson serializes through the getters, so the JSON keys are mobile_userid,
            // wifi_ssid and wifi_password.
            Bitmap qrCodeImg = BLCommonUtils.qrCodeBitmap(JSON.toJSONString(qrContent));

            mQrImag.setImageBitmap(qrCodeImg);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    private void findView() {
        mViewWrapper = LayoutInflater.from(getContext()).inflate(R.layout.add_config_view_qr, this, true);
        mQrImag = (ImageView) mViewWrapper.findViewById(R.id.img_qr);
        mQrOperation = (TextView) mViewWrapper.findViewById(R.id.tv_operation);
    }

    /**
     * Needs activity to be set. -1 hands brightness back to the system; other values map to
     * brightness / 255, with 0 or less raised to 1, so 0 gives 1 / 255 and 204 gives 0.8.
     */
    public void changeAppBrightness(int brightness) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        if (brightness == -1) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            lp.screenBrightness = (brightness <= 0 ? 1 : brightness) / 255f;
        }
        window.setAttributes(lp);
    }

    @Override
    public void onIn(Object... params) {
        try {

            // Same positions as the config page; params[2] is skipped because this page does not
            // use a room.
            activity = (TitleActivity) params[0];
            mProductInfo = (ProductInfoResult.ProductDninfo) params[1];
            ((ConfigStepActivity) activity).setNextContent(R.string.str_qr_next, R.color.bl_yellow_color, null);

            ssidStr = (String) params[3];
            ssidPwd = (String) params[4];
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Map<String, Object> onOut(Object... params) {
        // Only restores brightness if onIn set the activity, since changeAppBrightness reads its
        // window.
        if (activity != null) {
            changeAppBrightness(-1);
        }
        return null;
    }

    /**
     * Plain holder whose getter names set the JSON keys encoded in the QR code.
     */
    public class QrContent {
        private String mobile_userid;
        private String wifi_ssid;
        private String wifi_password;

        public String getMobile_userid() {
            return mobile_userid;
        }

        public void setMobile_userid(String mobile_userid) {
            this.mobile_userid = mobile_userid;
        }

        public String getWifi_ssid() {
            return wifi_ssid;
        }

        public void setWifi_ssid(String wifi_ssid) {
            this.wifi_ssid = wifi_ssid;
        }

        public String getWifi_password() {
            return wifi_password;
        }

        public void setWifi_password(String wifi_password) {
            this.wifi_password = wifi_password;
        }
    }
}
