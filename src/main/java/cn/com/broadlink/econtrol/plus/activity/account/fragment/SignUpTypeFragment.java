/*
 * Offers the two sign-up kinds. Each button builds a SignUpFragment with "INTENT_TYPE" set to
 * TYPE_PHONE or TYPE_EMAIL and adds it to AccountMainActivity with the Back bottom bar, so the
 * next page accepts only that kind of account.
 */
package cn.com.broadlink.econtrol.plus.activity.account.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * First sign-up page: sign up with a phone number or with an email address.
 */
public class SignUpTypeFragment extends AccountBaseFragemt {

    private Button mPhoneBtn;
    private Button mEmailBtn;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sign_up_type_layout, container, false);
        mPhoneBtn = (Button) v.findViewById(R.id.btn_signup_phone);
        mEmailBtn = (Button) v.findViewById(R.id.btn_signup_email);
        mPhoneBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toSignUp(SignUpFragment.TYPE_PHONE);
            }
        });
        mEmailBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toSignUp(SignUpFragment.TYPE_EMAIL);
            }
        });
        return v;
    }

    /**
     * Works only while attached to an AccountMainActivity, since getActivity() is cast to that
     * class.
     */
    private void toSignUp(int type) {
        SignUpFragment signUpFragment = new SignUpFragment();
        Bundle bundle = new Bundle();
        // SignUpFragment reads this in onCreate; this screen always sets it, so the any-kind page
        // is never reached from here.
        bundle.putInt("INTENT_TYPE", type);
        signUpFragment.setArguments(bundle);
        ((AccountMainActivity) getActivity()).addFragment(signUpFragment, true, AccountMainActivity.BottomBar.Back);
    }
}
