/*
 * Shows one product's image, model title and name, taken from the serialized product in the
 * launching intent, and offers two actions. The add button passes the product and room to the
 * shared ConfigHelper, which gets the progress dialog and the gateway list through a
 * ConfigProductListener callback. The link opens the product's first introduction page in
 * BaseCordovaActivity. onCreate must read the extras before findView, initView and setListener
 * run, because initView dereferences mProductInfo.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.service.ConfigHelper;
import cn.com.broadlink.econtrol.plus.activity.product.service.ConfigProductListener;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.List;

public class RmProductDetialActivity extends TitleActivity {
	private ImageView			  mProductImg;
	private TextView			  mProductName;
	private TextView			  mProductDetailLink;
	private Button				  mBtnAdd;

	/**
	 * Product passed as "INTENT_OBJECT"; initView and both click handlers read it without a null
	 * check, so the launching intent must supply it.
	 */
	private ProductInfoResult.ProductDninfo		  mProductInfo;
	private ConfigHelper		  mConfigHelper;
	private BLRoomInfo			  mRoomInfo;
	/**
	 * Gateway devices passed as "INTENT_ARRAY"; returned unchanged to ConfigHelper through
	 * getGetwayDevice.
	 */
	private List<BLDeviceInfo>	  mGateWayList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rm_product_detail_layout);
		mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
		mProductInfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
		mGateWayList = (List<BLDeviceInfo>) getIntent().getSerializableExtra("INTENT_ARRAY");

		mConfigHelper = ConfigHelper.getInstance(this);

		findView();
		initView();
		setListener();
	}

	private void findView() {
		mProductImg = (ImageView) findViewById(R.id.product_img);
		mProductName = (TextView) findViewById(R.id.product_name);
		mProductDetailLink = (TextView) findViewById(R.id.product_detail_link);
		mBtnAdd = (Button) findViewById(R.id.btn_add);
	}

	private void initView() {
		setTitle(mProductInfo.getModel());
		BLImageLoaderUtils.getInstence(this).displayImage(BLCommonUtils.dnaKitIconUrl(mProductInfo.getShortcuticon()), mProductImg, null);

		setBackWhiteVisible();

		mProductName.setText(mProductInfo.getName());
		// Underlines the link text through its Paint so it reads as a link; the text itself comes
		// from the layout.
		mProductDetailLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
	}

	private void setListener() {
		mBtnAdd.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {

				// The dialog is shown here but not dismissed in this class; it is handed to
				// ConfigHelper through getProgressDialog below.
				final BLProgressDialog progressDialog = BLProgressDialog.createDialog(RmProductDetialActivity.this, R.string.str_common_loading);
				progressDialog.show();

				mConfigHelper.toConfigActivity(mProductInfo, mRoomInfo, new ConfigProductListener() {

					@Override
					public BLProgressDialog getProgressDialog() {
						return progressDialog;
					}

					@Override
					public List<BLDeviceInfo> getGetwayDevice() {
						return mGateWayList;
					}
				});

				// Reports the product id on every add click, after the config flow has been
				// started.
				BLAppDataUploadUtils.DeviceCfg.onAddByCatClick(mProductInfo.getPid());
			}
		});

		mProductDetailLink.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				List<ProductInfoResult.DetailItemInfo> introduction = mProductInfo.getIntroduction();
				// Only the first introduction entry is used; a null or empty list makes the tap do
				// nothing.
				if (introduction != null && introduction.size() > 0) {
					ProductInfoResult.DetailItemInfo detailItemInfo = introduction.get(0);

					Intent intent = new Intent();
					intent.putExtra("INTENT_TITLE", getString(R.string.str_product_detail));
					intent.putExtra("INTENT_URL", BLCommonUtils.dnaKitIconToWebViewUrl(detailItemInfo.getIcon()));
					intent.setClass(RmProductDetialActivity.this, BaseCordovaActivity.class);
					startActivity(intent);
				}
			}
		});
	}

}
