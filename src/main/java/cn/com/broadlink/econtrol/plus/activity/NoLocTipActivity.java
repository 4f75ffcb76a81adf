/*
 * Lets the user pick a country (optionally with province and city) for an existing family and
 * saves it as that family's location on the server. The family is looked up from the
 * INTENT_FAMILY_ID extra; tapping the country view opens CountrySelectActivity, and its result in
 * onActivityResult enables the done button. Done runs SaveFamilyInfoTake, which fetches a
 * timestamp and key, then posts a signed, AES-encrypted edit request. When the success toast is
 * dismissed, the local family record is updated and the activity finishes, opening the home page
 * first if it was started without a family id.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.FamilyCreateParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.FamilyLocation;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.data.MatchCountryProvinceInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

//手动选择定位信息
public class NoLocTipActivity extends TitleActivity{

    public EControlApplication mApplication;

    /**
     * Family being edited; re-resolved from the id extra in both onCreate and onNewIntent.
     */
    private BLFamilyInfo        mBlFamilyInfo;

    private Button              mDoneBtn;

    private TextView            mContryView;

    /**
     * Stays null until a selection with a country comes back in onActivityResult; the done button
     * is enabled only once it is set.
     */
    private MatchCountryProvinceInfo mCountryInfo;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.no_loc_tip_layout );
        mApplication = (EControlApplication) getApplication();

        // The same extra is read again after a successful save to decide whether to open the home
        // page.
        String familyId = getIntent().getStringExtra( "INTENT_FAMILY_ID" );
        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo( familyId );

        findView();
        initView();
        setListener();

    }

    private void initView () {
        setTitle( getString( R.string.str_locate_title ) );
        // Cancel does not call this activity's finish; it goes through the application's finish,
        // the same as the back key.
        setLeftButtonOnClickListener( 
                R.string.str_common_cancel, -1 , 0, new OnSingleClickListener() {
                
                @Override
                public void doOnClick ( View v ) {
                    mApplication.finish();
                }
            } );
        // Runs from onCreate, before any selection result can arrive, so at that point the button
        // starts gray and unclickable.
        if( mCountryInfo == null ) {
            mDoneBtn.setBackgroundDrawable( getResources().getDrawable( R.drawable.btn_gray_normal ) );
            mDoneBtn.setClickable( false );
        } else {
            mDoneBtn.setBackgroundDrawable( getResources().getDrawable( R.drawable.btn_yellow_selector ) );
            mDoneBtn.setClickable( true );
        }

    }
    
    @Override
    protected void onNewIntent ( Intent intent ) {
        super.onNewIntent( intent );
        
        // Only the family is refreshed here; getIntent() is not replaced, so the later empty-id
        // check still reads the intent that created the activity.
        String familyId = intent.getStringExtra( "INTENT_FAMILY_ID" );
        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo( familyId );
    }

    private void findView () {
        mContryView = (TextView) findViewById( R.id.contry_view );
        mDoneBtn = (Button) findViewById( R.id.done_btn );
    }

    private void setListener () {
        mContryView.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick ( View v ) {
                Intent intent = new Intent();
                intent.setClass( NoLocTipActivity.this, CountrySelectActivity.class );
                // Passes the family id held by HomePageActivity's static field, not this
                // activity's mBlFamilyInfo.
                intent.putExtra( "INTENT_FAMILY_ID" , HomePageActivity.mBlFamilyInfo.getFamilyId() );
                intent.putExtra( "INTENT_CLASS", NoLocTipActivity.class.getName() );

                // Request code 1 is not checked in onActivityResult; any RESULT_OK reply carrying
                // a country is accepted.
                startActivityForResult( intent, 1 );
            }
        } );
        
        mDoneBtn.setOnClickListener( new OnSingleClickListener() {
            
            @Override
            public void doOnClick ( View v ) {
                // Guards the unclickable state as well, so no save starts before a country is
                // chosen.
                if( mCountryInfo != null ) {
                    new SaveFamilyInfoTake().execute( mCountryInfo );
                }
            }
        } );

    }

    /**
     * Back behaves like the cancel button.
     */
    @Override
    public void onBackPressed () {
        mApplication.finish();
    }

    /**
     * Background save of the chosen location; params[0] is the selection from mCountryInfo.
     */
    private class SaveFamilyInfoTake extends AsyncTask<MatchCountryProvinceInfo, Void, FamilyEditResult> {

        BLProgressDialog        blProgressDialog;
        /**
         * Kept as a field so onPostExecute can read back the location that was sent.
         */
        FamilyCreateParam       familyCreateParam;
        MatchCountryProvinceInfo matchCountryProvinceInfo;

        @Override
        protected void onPreExecute () {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog( NoLocTipActivity.this, R.string.str_common_loading );
            blProgressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground ( MatchCountryProvinceInfo... params ) {
            FamilyEditResult result = null;
            // A timestamp result is fetched first; its timestamp feeds the signature and its key
            // encrypts the body.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp( NoLocTipActivity.this );

            // If the timestamp request fails or the family was not found, the method returns null
            // and onPostExecute just closes the dialog.
            if( timestampResult != null && timestampResult.getError() == 0 && mBlFamilyInfo != null ) {
                familyCreateParam = new FamilyCreateParam();
                // Copies the family's current fields into the request so that only the location
                // changes.
                familyCreateParam.setUserid( AppContents.getUserInfo().getUserId() );
                familyCreateParam.setName( mBlFamilyInfo.getName() );
                familyCreateParam.setFamilyid( mBlFamilyInfo.getFamilyId() );
                familyCreateParam.setFamilylimit( mBlFamilyInfo.getPermissions() );
                familyCreateParam.setPostcode( mBlFamilyInfo.getPostcode() );
                familyCreateParam.setLatitude( mBlFamilyInfo.getLatitude() );
                familyCreateParam.setLongitude( mBlFamilyInfo.getLongitude() );
                familyCreateParam.setOrder( mBlFamilyInfo.getOrderIndex() );
                familyCreateParam.setVersion( mBlFamilyInfo.getVersion() );

                familyCreateParam.setCity( mBlFamilyInfo.getCity() );
                familyCreateParam.setArea( mBlFamilyInfo.getArea() );
                familyCreateParam.setProvince( mBlFamilyInfo.getProvince() );
                familyCreateParam.setMailaddress( mBlFamilyInfo.getAddress() );

                matchCountryProvinceInfo = params[0];
                FamilyLocation location = new FamilyLocation();
                // The country code is always set; province and city codes are added only when the
                // selection includes them.
                location.setCountry( matchCountryProvinceInfo.getCountryInfo().getCode() );
                if( matchCountryProvinceInfo.getProvincesInfo() != null ) {
                    location.setProvince( matchCountryProvinceInfo.getProvincesInfo().getCode() );
                }

                if( matchCountryProvinceInfo.getCityInfo() != null ) {
                    location.setCity( matchCountryProvinceInfo.getCityInfo().getCode() );
                }

                familyCreateParam.setLocation( location );

                // The same JSON string is both signed and encrypted, so the header and the body
                // describe identical content.
                String json = JSON.toJSONString( familyCreateParam );
                // The signature is the MD5 of the JSON, a constant string, the timestamp and the
                // user id joined in that order.
                UserHeadParam baseHeadParam = new UserHeadParam( timestampResult.getTimestamp(), 
                        BLEncryptUtils.MD5String( json + "YOUR_SIGN_SALT" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId() ) );
                baseHeadParam.setLoginsession( AppContents.getUserInfo().getSession() );
                baseHeadParam.setUserid( AppContents.getUserInfo().getUserId() );
                baseHeadParam.setFamilyid( mBlFamilyInfo.getFamilyId() );

                // The body is the JSON encrypted with AES without padding, using the hex key from
                // the timestamp reply parsed into bytes.
                byte[] bodyBytes = BLEncryptUtils.aesNoPadding( 
                        BLCommonUtils.parseStringToByte( timestampResult.getKey() ), json );

                FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser( NoLocTipActivity.this );
                result = httpAccessor.execute( BLApiUrls.Family.EDIT_FAMILY_INFO(), 
                        mBlFamilyInfo.getFamilyId(), baseHeadParam, bodyBytes, FamilyEditResult.class );
            }
            return result;
        }

        @Override
        protected void onPostExecute ( final FamilyEditResult result ) {
            super.onPostExecute( result );
            // A null result (setup failed) or a non-zero error code both take the else branch.
            if( result != null && result.getError() == 0 ) {
                blProgressDialog.toastShow( getString( R.string.set_success ), R.drawable.icon_ok );
                // The local update and navigation are deferred until the success toast is
                // dismissed.
                blProgressDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss ( DialogInterface dialog ) {
                        // Stores the version returned by the server so the next edit sends the
                        // current version.
                        mBlFamilyInfo.setVersion( result.getVersion() );
                        // On this path familyCreateParam was built in doInBackground; the location
                        // is saved locally as its JSON text.
                        if( familyCreateParam.getLocation() != null ) {
                            mBlFamilyInfo.setLocation( JSON.toJSONString( familyCreateParam.getLocation() ) );
                        }
                        
                        mApplication.mBLFamilyManager.updateFamilyInfo( getHelper(), mBlFamilyInfo );
                        
                        // Without a family id in the launching intent, nothing underneath handles
                        // the new location, so the home page is started explicitly.
                        if ( TextUtils.isEmpty( getIntent().getStringExtra( "INTENT_FAMILY_ID" ))) {
                            Intent intent = new Intent();
                            intent.putExtra( "INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId() );
                            intent.putExtra( "INTENT_PAGE_ID", HomePageActivity.PAGE_HOME );
                            intent.setClass( NoLocTipActivity.this, HomePageActivity.class );
                            startActivity( intent );
                        }
                        finish();
                    }
                } );

            } else {
                // On failure the dialog simply closes and the user can press done again.
                blProgressDialog.dismiss();
            }
        }
    }
    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data ) {
        if ( resultCode == RESULT_OK && data != null ) {
            MatchCountryProvinceInfo info = (MatchCountryProvinceInfo) data.getParcelableExtra( "INTENT_VALUE" );
            // A result without country info is ignored, leaving any earlier choice and the button
            // state unchanged.
            if( info != null && info.getCountryInfo() != null ) {
                mCountryInfo = info;
                mContryView.setText( mCountryInfo.getCountryInfo().getCountry() );
                mDoneBtn.setBackgroundDrawable( getResources().getDrawable( R.drawable.btn_yellow_selector ) );
                mDoneBtn.setClickable( true );
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

}
