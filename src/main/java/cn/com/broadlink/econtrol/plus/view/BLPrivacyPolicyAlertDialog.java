/*
 * Shows a privacy consent dialog until the user agrees, and stores the agreement as a boolean in a
 * private SharedPreferences file. The confirm button sets that flag. The exit button calls the
 * application's finish and leaves the flag unset, so the next show call displays the dialog again.
 * The message gets up to two clickable links, for the user agreement and the privacy policy, and
 * each opens BaseCordovaActivity with a URL and a title extra.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;

public class BLPrivacyPolicyAlertDialog {

    private SharedPreferences mPrivacyPreferences;
    private final static String KEY_AGREE = "KEY_AGREE";

    public BLPrivacyPolicyAlertDialog(Context context){
        mPrivacyPreferences = context.getSharedPreferences("PrivacyPolicyAlertDialog", Context.MODE_PRIVATE);
    }

    private boolean isAgreePolicy(){
        return mPrivacyPreferences.getBoolean(KEY_AGREE, false);
    }

    private void setAgreePolicy(){
        SharedPreferences.Editor editor = mPrivacyPreferences.edit();
        editor.putBoolean(KEY_AGREE, true);
        editor.apply();
    }

    public void show(final Context context) {
        // Once the user has agreed this returns at once, so show can be called on every launch
        // without repeating the dialog.
        if(isAgreePolicy()){
            return;
        }
        BLStyleDialog dialog = BLStyleDialog.Builder(context)
                .setCacelButton(context.getString(R.string.common_broadlink_app_exit), new BLStyleDialog.OnBLDialogBtnListener() {
                    @Override
                    public void onClick(Button button) {
                        ((EControlApplication) context.getApplicationContext()).finish();
                    }
                }).setConfimButton(context.getString(R.string.common_pop_up_first_agree), new BLStyleDialog.OnBLDialogBtnListener() {
            @Override
            public void onClick(Button button) {
                setAgreePolicy();
            }
        });

        final String content = context.getResources().getString(R.string.common_pop_up_first_privacy_content);
        final String tagretTextUserAgree = context.getResources().getString(R.string.common_pop_up_first_user_agreement);
        final String targetTextPricy = context.getResources().getString(R.string.common_pop_up_first_privacy_policy);

        TextView msgView = dialog.getMsgView();
        msgView.setGravity(Gravity.CENTER);
        // indexOf finds only the first occurrence. If the phrase is missing from the localized
        // content, the text is set plainly and no agreement link exists.
        int userAgreementIndex = content.indexOf(tagretTextUserAgree);
        if(userAgreementIndex > -1){
            SpannableString spannableString = new SpannableString(content);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, BaseCordovaActivity.class);
                    intent.putExtra("INTENT_URL", BLApiUrls.URL_AGREEMENT);
                    intent.putExtra("INTENT_TITLE", tagretTextUserAgree);
                    context.startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Sets the link colour and removes the underline that ClickableSpan draws by
                    // default.
                    ds.setColor(context.getResources().getColor(R.color.common_tips));
                    ds.setUnderlineText(false);
                }
            }, userAgreementIndex, userAgreementIndex + tagretTextUserAgree.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The transparent highlight hides the press background on a tapped span.
            // LinkMovementMethod is what passes taps on to ClickableSpan.onClick.
            msgView.setHighlightColor(Color.TRANSPARENT);
            msgView.setText(spannableString);
            msgView.setMovementMethod(LinkMovementMethod.getInstance());
        }else{
            msgView.setText(content);
        }

        // 隐私政策链接叠加在已设置的文本上
        int privacyIndex = msgView.getText().toString().indexOf(targetTextPricy, userAgreementIndex);
        if(privacyIndex > -1){
            // The new string is built from the TextView's current text, and SpannableString copies
            // spans from a Spanned source, so the agreement link set above is kept alongside the
            // new one.
            SpannableString spannableString = new SpannableString(msgView.getText());
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, BaseCordovaActivity.class);
                    intent.putExtra("INTENT_URL", BLApiUrls.URL_PRIVACY);
                    intent.putExtra("INTENT_TITLE", targetTextPricy);
                    context.startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(context.getResources().getColor(R.color.common_tips));
                    ds.setUnderlineText(false);
                }
            }, privacyIndex, privacyIndex + targetTextPricy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            msgView.setHighlightColor(Color.TRANSPARENT);
            msgView.setText(spannableString);
            msgView.setMovementMethod(LinkMovementMethod.getInstance());

        }

        dialog.show();
    }
}
