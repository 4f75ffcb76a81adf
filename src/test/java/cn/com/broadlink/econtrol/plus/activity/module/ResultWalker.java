package cn.com.broadlink.econtrol.plus.activity.module;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import cn.com.broadlink.econtrol.plus.AppWalker;

/**
 * AppWalker that also hands a closed screen's result to the screen that opened it for a result
 * (onActivityResult), as the system does when a person leaves a picker with its choice.
 */
class ResultWalker extends AppWalker {

    /** Whether the screen opened this intent for a result (the starts for a result are read once). */
    private static boolean startedForResult(Activity screen, android.content.Intent intent) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started;
        while ((started = shadowOf(screen).getNextStartedActivityForResult()) != null) {
            if (started.intent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public AppWalker settle(long ms) {
        Activity top = current();
        super.settle(ms);
        while (top != null && current() != null && top != current() && top.isFinishing()) {
            Activity below = current();
            if (!startedForResult(below, top.getIntent())) {
                break;
            }
            shadowOf(below).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            top = below;
            super.settle(50);
        }
        return this;
    }
}
