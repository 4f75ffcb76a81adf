package cn.com.broadlink.econtrol.plus.activity.account.fragment;

import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;

/**
 * A page of the account screen (log in, sign up...). It remembers which bottom bar the account
 * screen shows with it, so that going back to it shows that bar again.
 */
public abstract class AccountBaseFragemt extends BaseFragment {

    private AccountMainActivity.BottomBar mBottomBar;

    public void setBottomBar(AccountMainActivity.BottomBar bottomBar) {
        mBottomBar = bottomBar;
    }

    public AccountMainActivity.BottomBar getBottomBar() {
        return mBottomBar;
    }
}
