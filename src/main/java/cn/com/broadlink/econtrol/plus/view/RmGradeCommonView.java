/*
 * Lets the user rate an infrared code set and send the score to a server. The layout inflated into
 * this view has a collapsed and an expanded panel. Tapping the grade area or the expanded panel
 * opens a dialog with a star rating and brand and model fields. Submitting runs IrCodeGradeTask,
 * which fetches a server timestamp, builds a signed JSON request for the code set given by
 * setIrid, and posts it off the main thread. On success the dialog closes and the cancel image is
 * clicked programmatically, so the listener set by setCancelListener runs as if the user had
 * tapped it.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.IrCodeGradeParam;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;

import com.alibaba.fastjson.JSON;

public class RmGradeCommonView extends RelativeLayout {

    private View mViewWrapper;
    private FrameLayout mGradleView;
    private RelativeLayout mGradeOpenView;
    private RelativeLayout mGradeCloseView;
    private int mIrid;
    private ImageView mCancelView;
    private AlertDialog mGradeDiaog;


    /**
     * Both shorter constructors chain into the three-argument one, so inflation and listener setup
     * happen exactly once whichever constructor is used.
     */
    public RmGradeCommonView(Context context) {
        this(context, null);
    }

    public RmGradeCommonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RmGradeCommonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        findView();
        initView();
        setListener();
    }

    private void findView() {
        // Inflated with attachToRoot true, so the layout's views become children of this view and
        // the findViewById calls below can reach them.
        mViewWrapper = LayoutInflater.from(getContext()).inflate(R.layout.rm_grade_common_layout, this, true);
        mGradleView = (FrameLayout) findViewById(R.id.gradle_view);
        mGradeOpenView = (RelativeLayout) findViewById(R.id.grade_open_view);
        mGradeCloseView = (RelativeLayout) findViewById(R.id.grade_close_view);
        mCancelView = (ImageView) findViewById(R.id.cancel_grade);
    }

    /**
     * The view starts collapsed; showOpenView is the only code path here that swaps to the
     * expanded panel.
     */
    private void initView() {
        mGradeCloseView.setVisibility(VISIBLE);
        mGradeOpenView.setVisibility(GONE);
    }

    private void setListener() {
        mGradleView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                showDialog();
            }
        });
        mGradeOpenView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                showDialog();
            }
        });

    }

    private void showDialog() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.rm_grade_dialog_layout, null);
        final TextView brandTipView = (TextView)view.findViewById(R.id.input_brand);
        final EditText brandInput = (EditText)view.findViewById(R.id.input_brand);
        final EditText modelInput = (EditText)view.findViewById(R.id.input_model);
        //构建一个AlertDialog

        final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratebar);
        // The positive button gets no listener here; its real listener is attached after show(),
        // which keeps the dialog open when nothing is rated or the upload fails. The negative
        // button keeps the default behaviour and just dismisses.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setView(view);
        //设置AlertDialog确定键：setPositiveButton("确定"，事件监听器)
        builder.setPositiveButton(getContext().getString(R.string.str_common_submit), null);
        //设置AlertDialog取消键：setNegativeButton("取消"，事件监听器)
        builder.setNegativeButton(getContext().getString(R.string.str_common_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        //设置AlertDialog是否可取消：setCancelable(false)  true为可以按空白取消对话框，false表示不能取消
        //最后，将构建好的AlertDialog显示出来
        mGradeDiaog = builder.create();
        // Not cancelable, so back presses and outside taps leave it open. It closes only through
        // the cancel button or a successful upload.
        mGradeDiaog.setCancelable(false);
        mGradeDiaog.show();

        // getButton only returns the button once the dialog has been shown, so this must stay
        // after show().
        final Button submitBtn = mGradeDiaog.getButton(DialogInterface.BUTTON_POSITIVE);
        submitBtn.setTextColor(getContext().getResources().getColor(R.color.lv_title_color));
        submitBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int score = ratingBar.getStarChoose();
                // A score of 0 means no star was chosen, so the click is ignored and the dialog
                // stays up.
                if (score == 0) {
                    return;
                }
                String brand = brandInput.getText().toString();
                String model = modelInput.getText().toString();
                // A new task is created for each click, since an AsyncTask instance can run only
                // once. The score travels as the execute argument, while brand and model go
                // through the constructor.
                new IrCodeGradeTask(brand, model).execute(score);
            }
        });
    
        ratingBar.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChange(float RatingCount) {
                // A positive rating highlights the submit text and reveals the inputs. Dropping
                // back to zero only greys the button; the inputs stay visible.
                if (RatingCount > 0){
                    submitBtn.setTextColor(getResources().getColor(R.color.bl_yellow_color));
                    brandTipView.setVisibility(VISIBLE);
                    brandInput.setVisibility(VISIBLE);
                    modelInput.setVisibility(VISIBLE);
                } else {
                    submitBtn.setTextColor(getResources().getColor(R.color.lv_title_color));
                }

            }
        });
        
    }

    public void setCancelListener(OnClickListener onClickListener) {
        mCancelView.setOnClickListener(onClickListener);
    }

    /**
     * Expects a decimal integer string; anything else makes Integer.parseInt throw. Until this is
     * called, mIrid stays 0 and that is the value uploaded.
     */
    public void setIrid(String irid) {
        this.mIrid = Integer.parseInt(irid);
    }

    /**
     * Shows a progress dialog, uploads in the background and reports the outcome with a toast. A
     * null result stands for a failed timestamp fetch.
     */
    private class IrCodeGradeTask extends AsyncTask<Integer, Void, BaseResult> {
        private BLProgressDialog progressDialog;
        private String brand;
        private String model;

        public IrCodeGradeTask(String brand, String model) {
            this.brand = brand;
            this.model = model;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(getContext(), R.string.str_common_saving);
            progressDialog.show();
        }

        @Override
        protected BaseResult doInBackground(Integer... params) {
            int score = params[0];
            IrCodeGradeParam param = new IrCodeGradeParam();
            param.setName("score");
            param.setNamespace("ircode");

            IrCodeGradeParam.DataBean dataBean = new IrCodeGradeParam.DataBean();
            dataBean.setUserId(AppContents.getUserInfo().getUserId());
            // The code-set id is sent twice: as the string scoreid and as the numeric irId inside
            // the content.
            dataBean.setScoreid("" + mIrid);
            IrCodeGradeParam.DataBean.ContentBean contentBean = new IrCodeGradeParam.DataBean.ContentBean();
            contentBean.setIrId(mIrid);
            contentBean.setScore(score);
            contentBean.setBrand(brand);
            contentBean.setModel(model);
            dataBean.setContent(contentBean);
            param.setData(dataBean);

            String postData = JSON.toJSONString(param);
            // The request is signed with a server timestamp. Without one the task gives up and
            // returns null, which onPostExecute reports as a failure.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(getContext());

            if (timestampResult != null && timestampResult.getError() == 0) {

                // The signature is the MD5 of the JSON body followed by a fixed string, the
                // timestamp and the user id, so the body must not change after this point.
                UserHeadParam header = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(postData + "YOUR_SIGN_SECRET"
                        + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                header.setLoginsession(AppContents.getUserInfo().getSession());
                header.setUserid(AppContents.getUserInfo().getUserId());
                // The family id comes from a static field on HomePageActivity, which must already
                // be filled in.
                header.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());

                return new BLHttpPostAccessor(getContext()).execute(BLApiUrls.RM_BACKUP_FEEDBACK(),
                        header, postData, BaseResult.class);

            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(BaseResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Status 0 means success. Any other status, or a null result, shows the failure toast
            // and leaves the rating dialog open for another try.
            if (result != null && result.getStatus() == 0) {
                BLToast.show(getContext(), getContext().getString(R.string.str_grade_suc_tip));
                mGradeDiaog.cancel();
                // callOnClick fires the listener from setCancelListener, if one was set, letting
                // the host close or hide this view after a successful rating.
                mCancelView.callOnClick();
            } else {
                BLToast.show(getContext(), getContext().getString(R.string.str_grade_fail_tip));
            }
        }
    }

    public void showOpenView() {
        mGradeCloseView.setVisibility(GONE);
        mGradeOpenView.setVisibility(VISIBLE);
    }
}
