/*
 * Adapts an Interpolator to the close-up configurator contract: the interpolator given at
 * construction is applied to each animator passed to configure, and nothing else about the
 * animator is changed.
 */
package cn.com.broadlink.econtrol.plus.view.scrollview;

import android.animation.ObjectAnimator;
import android.view.animation.Interpolator;

public class InterpolatorCloseUpAnimatorConfigurator implements CloseUpAnimatorConfigurator {

    private final Interpolator mInterpolator;

    public InterpolatorCloseUpAnimatorConfigurator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    @Override
    public void configure(ObjectAnimator autoCloseObjectAnimator) {
        autoCloseObjectAnimator.setInterpolator(mInterpolator);
    }
}
