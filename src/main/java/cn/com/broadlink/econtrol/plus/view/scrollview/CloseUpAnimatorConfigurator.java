/*
 * Hook to adjust the ObjectAnimator used for an automatic close-up.
 */
package cn.com.broadlink.econtrol.plus.view.scrollview;

import android.animation.ObjectAnimator;

public interface CloseUpAnimatorConfigurator {
    public void configure(ObjectAnimator autoCloseObjectAnimator);
}
