/*
 * Loads one family record by the id passed in the intent. It lets the user rename the family and
 * pick one of three join permissions, and it shows a server-issued QR code that can be refreshed
 * or copied. Both network calls run in AsyncTasks that first fetch a timestamp and key, then sign
 * the JSON body with MD5 and AES-encrypt it before posting. The permission picker writes
 * mFamilyPermission and the save task sends it. On success, the name, permission and version are
 * written back into mBlFamilyInfo and stored through the family manager before the screen closes.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.FamilyCreateParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestQrParam;
import cn.com.broadlink.econtrol.plus.http.data.RequestQrResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

public class FamilyQrActivity extends TitleActivity {

    private ImageView     mQrImageView;
    private Button        mRefreshQrButton;
    private Button        mCopyQrButton;
    private InputTextView mFamilyNameView;
    private TextView      mFamilyPermissoinView;
    private TextView      mQrInfoView;

    private RelativeLayout mSetPermissionLayout;

    /**
     * Record looked up in onCreate and read by both tasks for its id and fields; it is updated in
     * place only after a successful save.
     */
    private BLFamilyInfo mBlFamilyInfo;

    /**
     * Permission code, starting from the stored value: 0 is shown as open, 1 as invite to join, 2
     * as locked. Only the picker changes it, and it is sent only on save.
     */
    private int mFamilyPermission;

    /**
     * Raw text of the last QR code received; it stays null until a request succeeds, so copying
     * does nothing before then.
     */
    private String mQrInfoString;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.family_qr_layout );
        setTitle( R.string.str_settings_place_property );
        setBackWhiteVisible();
        String familyId = getIntent().getStringExtra( "INTENT_FAMILY_ID" );
        // The id must match a known family, because the next line reads the permission from the
        // returned record straight away.
        mBlFamilyInfo = this.mApplication.mBLFamilyManager.queryFamilyInfo( familyId );
        this.mFamilyPermission = mBlFamilyInfo.getPermissions();
        // findView must run first, since setListener and initView use the view fields it fills.
        findView();
        setListener();
        initView();
        this.mFamilyNameView.getEditText().setHint( R.string.str_settings_enter_place_name );

        // request qr
        new RequestQrTask().executeOnExecutor( EControlApplication.FULL_TASK_EXECUTOR );

    }

    private void findView() {
        mQrImageView = (ImageView) findViewById( R.id.qr_code_view );
        mRefreshQrButton = (Button) findViewById( R.id.btn_refresh_qr );
        mCopyQrButton = (Button) findViewById( R.id.btn_copy_qr );
        mFamilyNameView = (InputTextView) findViewById( R.id.family_name_view );
        mFamilyPermissoinView = (TextView) findViewById( R.id.family_permission_view );
        mSetPermissionLayout = (RelativeLayout) findViewById( R.id.set_permission_layout );
        mQrInfoView = (TextView) findViewById( R.id.qrcode_view );
    }

    private void setListener() {

        mSetPermissionLayout.setOnClickListener( new OnSingleClickListener() {
            @Override
            public void doOnClick( View view ) {
                showSetPermissionAlert();
            }
        } );
        mCopyQrButton.setOnClickListener( new OnSingleClickListener() {
            @Override
            public void doOnClick( View view ) {
                copyQrCode();
            }
        } );

        // Validation runs on the UI thread before any task starts, so an empty or duplicate name
        // is never posted.
        setRightButtonOnClickListener( R.string.str_common_save, -1, new OnSingleClickListener() {
            @Override
            public void doOnClick( View view ) {
                String familyName = mFamilyNameView.getTextString();
                if ( checkInputMessage( familyName ) ) {
                    // The name is the task's single argument and is read back as familyName[0];
                    // this task uses plain execute, unlike the QR task's shared executor.
                    new SaveFamilyInfoTake().execute( familyName );
                }
            }
        } );

        mRefreshQrButton.setOnClickListener( new OnSingleClickListener() {
            @Override
            public void doOnClick( View view ) {
                // A new task object is needed per tap, because an AsyncTask instance can be
                // executed only once.
                new RequestQrTask().executeOnExecutor( EControlApplication.FULL_TASK_EXECUTOR );
            }
        } );
    }

    private void copyQrCode() {
        // Before any QR code has arrived the tap is ignored, with no toast.
        if ( !TextUtils.isEmpty( mQrInfoString ) ) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService( Context.CLIPBOARD_SERVICE );
            clipboard.setText( mQrInfoString );
            BLCommonUtils.toastShow( this, R.string.str_common_successful_copy );
        }

    }

    /**
     * The empty check comes first, so existName only ever sees a non-empty name; each failure
     * shows its own toast and returns false.
     */
    private boolean checkInputMessage( String familyName ) {
        if ( TextUtils.isEmpty( familyName ) ) {
            BLCommonUtils.toastShow( this, R.string.str_settings_enter_place_name );
            return false;
        } else if ( existName( familyName ) ) {
            BLCommonUtils.toastShow( this, R.string.str_scene_rename );
            return false;
        }
        return true;
    }

    /**
     * Only families whose admin is the current user are compared, and the edited record is skipped
     * by reference, so keeping the current name passes. Example: the user administers "Home" and
     * "Office" and edits "Home". Entering "Office" returns true, while "Home" matches only itself
     * and returns false. The match is exact and case-sensitive.
     */
    private boolean existName( String name ) {
        boolean exist = false;
        // The list is fetched from the manager again for the size check and for each element on
        // every pass.
        for ( int i = 0; i < this.mApplication.mBLFamilyManager.getFamilyList().size(); i++ ) {
            BLFamilyInfo blFamilyInfo = this.mApplication.mBLFamilyManager.getFamilyList().get( i );
            if ( blFamilyInfo.getAdminId().equals( AppContents.getUserInfo().getUserId() ) ) {
                if ( blFamilyInfo != mBlFamilyInfo ) {
                    if ( blFamilyInfo.getName().equals( name ) ) {
                        exist = true;
                        break;
                    }
                }
            }
        }
        return exist;
    }

    private void initView() {
        mFamilyNameView.setTextColor( getResources().getColor( R.color.black ) );
        mFamilyNameView.setMaxLength( 50 );
        mFamilyNameView.setText( mBlFamilyInfo.getName() );
        // Maps the stored code to its label; any other value leaves the layout's default text in
        // place.
        switch ( mFamilyPermission ) {
            case 1:
                mFamilyPermissoinView.setText( R.string.str_settings_place_invite_to_join );
                break;
            case 0:
                mFamilyPermissoinView.setText( R.string.str_settings_place_open );
                break;
            case 2:
                mFamilyPermissoinView.setText( R.string.str_settings_place_locked );
                break;

            default:
                break;
        }
    }

    /**
     * The list shows invite, open, locked, which is not the code order. So position 0 maps to code
     * 1, position 1 to code 0, and position 2 to code 2. Picking updates only the label and the
     * field; nothing is sent until Save.
     */
    private void showSetPermissionAlert() {
        BLListAlert.showAlert( this, null, new String[]{
                getString( R.string.str_settings_place_invite_to_join ),
                getString( R.string.str_settings_place_open ), getString( R.string.str_settings_place_locked )
        }, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick( int position ) {
                switch ( position ) {
                    case 0:
                        mFamilyPermission = 1;
                        mFamilyPermissoinView.setText( R.string.str_settings_place_invite_to_join );
                        break;
                    case 1:
                        mFamilyPermission = 0;
                        mFamilyPermissoinView.setText( R.string.str_settings_place_open );
                        break;
                    case 2:
                        mFamilyPermission = 2;
                        mFamilyPermissoinView.setText( R.string.str_settings_place_locked );
                        break;

                    default:
                        break;
                }
            }
        } );
    }

    private class SaveFamilyInfoTake extends AsyncTask<String, Void, FamilyEditResult> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute whether or not the request
         * succeeded.
         */
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog( FamilyQrActivity.this, R.string.str_common_saving );
            blProgressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground( String... familyName ) {

            // Runs synchronously on the background thread. If it returns null or a non-zero error,
            // the task returns null and the user only sees the dialog close.
            RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp( FamilyQrActivity.this );
            if ( timestamp != null && timestamp.getError() == 0 ) {

                // Every existing field of the record is resent along with its version, so the edit
                // changes only the name and permission.
                FamilyCreateParam param = new FamilyCreateParam();
                param.setUserid( AppContents.getUserInfo().getUserId() );
                param.setName( familyName[0] );
                param.setFamilyid( mBlFamilyInfo.getFamilyId() );
                param.setFamilylimit( mFamilyPermission );
                param.setPostcode( mBlFamilyInfo.getPostcode() );
                param.setMailaddress( mBlFamilyInfo.getAddress() );
                param.setLatitude( mBlFamilyInfo.getLatitude() );
                param.setLongitude( mBlFamilyInfo.getLongitude() );
                param.setOrder( mBlFamilyInfo.getOrderIndex() );
                param.setVersion( mBlFamilyInfo.getVersion() );
                param.setCity( mBlFamilyInfo.getCity() );
                param.setArea( mBlFamilyInfo.getArea() );
                param.setProvince( mBlFamilyInfo.getProvince() );
                param.setLocation( mBlFamilyInfo.getLocationObject() );

                // The same JSON string is both hashed for the signature and encrypted as the body,
                // so it is built once and reused.
                String paramStr = JSON.toJSONString( param );

                // The signature is the MD5 of body JSON, a constant string, the timestamp and the
                // user id, concatenated in that order; changing the order or any part changes the
                // hash.
                UserHeadParam userHeadParam = new UserHeadParam( timestamp.getTimestamp(),
                        BLEncryptUtils.MD5String(
                                paramStr + "YOUR_SIGN_SALT" + timestamp.getTimestamp() + AppContents
                                        .getUserInfo().getUserId() ) );
                userHeadParam.setLoginsession( AppContents.getUserInfo().getSession() );
                userHeadParam.setUserid( AppContents.getUserInfo().getUserId() );
                userHeadParam.setFamilyid( mBlFamilyInfo.getFamilyId() );

                // The AES key is parsed from the same timestamp response used in the header, so
                // key, timestamp and signature all come from one call.
                byte[] bytestring = BLEncryptUtils
                        .aesNoPadding( BLCommonUtils.parseStringToByte( timestamp.getKey() ), paramStr );

                // This accessor also takes the family id, unlike the BLHttpPostAccessor used for
                // the QR request.
                FamilyHttpPostAccesser postAccesser = new FamilyHttpPostAccesser( FamilyQrActivity.this );
                return postAccesser
                        .execute( BLApiUrls.Family.EDIT_FAMILY_INFO(), mBlFamilyInfo.getFamilyId(), userHeadParam,
                                bytestring, FamilyEditResult.class );
            }
            return null;
        }

        @Override
        protected void onPostExecute( FamilyEditResult result ) {
            super.onPostExecute( result );
            blProgressDialog.dismiss();
            // On failure the record is untouched and the screen stays open with no message.
            if ( result != null && result.getError() == 0 ) {

                saveFamilyInfo( result );

            }
        }

        /**
         * Takes the name from the input view and the version from the server response. A later
         * edit from this record then sends the version the server returned.
         */
        private void saveFamilyInfo( FamilyEditResult result ) {
            mBlFamilyInfo.setName( mFamilyNameView.getTextString() );
            mBlFamilyInfo.setPermissions( mFamilyPermission );
            mBlFamilyInfo.setVersion( result.getVersion() );
            // Stores the updated record through the family manager, then back() leaves the screen.
            mApplication.mBLFamilyManager.updateFamilyInfo( getHelper(), mBlFamilyInfo );
            FamilyQrActivity.this.back();
        }
    }

    /**
     * Fetches the family's QR code, once from onCreate and again on each refresh tap.
     */
    private class RequestQrTask extends AsyncTask<Void, Void, RequestQrResult> {
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog( FamilyQrActivity.this, null );
            blProgressDialog.show();
        }

        @Override
        protected RequestQrResult doInBackground( Void... params ) {

            RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp( FamilyQrActivity.this );
            if ( timestamp != null && timestamp.getError() == 0 ) {

                // The body carries only the user id and family id; signing and encryption follow
                // the same steps as the save task.
                RequestQrParam param = new RequestQrParam();
                param.setUserid( AppContents.getUserInfo().getUserId() );
                param.setFamilyid( mBlFamilyInfo.getFamilyId() );

                String paramStr = JSON.toJSONString( param );

                UserHeadParam userHeadParam = new UserHeadParam( timestamp.getTimestamp(),
                        BLEncryptUtils.MD5String(
                                paramStr + "YOUR_SIGN_SALT" + timestamp.getTimestamp() + AppContents
                                        .getUserInfo().getUserId() ) );
                userHeadParam.setLoginsession( AppContents.getUserInfo().getSession() );
                userHeadParam.setUserid( AppContents.getUserInfo().getUserId() );
                userHeadParam.setFamilyid( mBlFamilyInfo.getFamilyId() );

                byte[] bytestring = BLEncryptUtils
                        .aesNoPadding( BLCommonUtils.parseStringToByte( timestamp.getKey() ), paramStr );

                BLHttpPostAccessor accessor = new BLHttpPostAccessor( FamilyQrActivity.this );
                return accessor
                        .execute( BLApiUrls.Family.REQUEST_FAMILY_QRCODE(), userHeadParam, bytestring,
                                RequestQrResult.class );
            }

            return null;
        }

        @Override
        protected void onPostExecute( RequestQrResult result ) {
            super.onPostExecute( result );
            blProgressDialog.dismiss();
            // On failure the previously shown code and mQrInfoString are kept as they were.
            if ( result != null && result.getError() == 0 ) {
                String qrcode = result.getQrcode();
                initQrView( qrcode );
            }
        }

        private void initQrView( String qrcode ) {
            if ( !TextUtils.isEmpty( qrcode ) ) {
                // Stored before the bitmap is drawn. If qrCodeBitmap throws, copy already gives
                // the new code while the image and label still show the old one.
                mQrInfoString = qrcode;
                try {
                    Bitmap bitmap = BLCommonUtils.qrCodeBitmap( qrcode );
                    mQrImageView.setImageBitmap( bitmap );
                    // The label is upper-cased for display, while the clipboard gets the code in
                    // its received case.
                    mQrInfoView.setText( mQrInfoString.toUpperCase() );
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        }


    }
}
