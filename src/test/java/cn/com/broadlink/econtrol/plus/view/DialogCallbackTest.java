/*
 * Opens each of the app's dialog helpers on a real activity and logs the callbacks they make into
 * mCalls as short strings. Each test compares that log, in call order, with the expected list.
 * Buttons are pressed with performClick, and the main looper is idled wherever a closed dialog or
 * a posted callback is checked afterwards. The style dialog test flips a flag between two presses
 * to try the dismiss listener's veto. The picker tests check which values come back from the sure
 * button.
 */
package cn.com.broadlink.econtrol.plus.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import cn.com.broadlink.econtrol.plus.R;

/**
 * Dialogs call back the button pressed, the text typed, the item or value chosen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogCallbackTest {
    private Activity mActivity;
    /**
     * The callback log is kept in call order and compared through its toString form, for example
     * "[negative, positive]".
     */
    private final List<String> mCalls = new ArrayList<>();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds a listener that logs which of the two alert buttons was pressed.
     */
    private BLAlert.DialogOnClickListener recorder() {
        return new BLAlert.DialogOnClickListener() {
            @Override
            public void onPositiveClick() {
                mCalls.add("positive");
            }

            @Override
            public void onNegativeClick() {
                mCalls.add("negative");
            }
        };
    }

    @Test
    public void alertCallsBackThePressedButton() {
        AlertDialog dialog = BLAlert.showDilog(mActivity, "Title", "Delete it?", "Delete", "Cancel", recorder());
        assertTrue(dialog.isShowing());
        // The negative button is pressed first. After the idle the dialog is expected to be
        // closed.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // This overload takes resource ids. Passing 0 for the negative text gives a negative
        // button that is GONE, so only the positive button can be pressed.
        dialog = BLAlert.showDilog(mActivity, 0, R.string.str_common_hint, R.string.str_common_sure, 0, recorder());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The log holds both presses: negative from the first dialog, then positive from the
        // second.
        assertEquals("[negative, positive]", mCalls.toString());
    }

    @Test
    public void editDialogGivesTheText() {
        // "secret1" is the prefilled text. Pressing OK without typing is expected to pass it
        // unchanged to onClink.
        AlertDialog dialog = BLAlert.showEditDilog(mActivity, "Wi-Fi", "Password for home", "secret1", "password",
                "OK", "Cancel", new BLAlert.BLEditDialogOnClickListener() {
                    @Override
                    public void onClink(String text) {
                        mCalls.add("ok:" + text);
                    }

                    @Override
                    public void onClinkCacel(String text) {
                        mCalls.add("cancel:" + text);
                    }
                });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ok:secret1]", mCalls.toString());
    }

    @Test
    public void listAlertGivesTheIndexChosen() {
        BLListAlert.showAlert(mActivity, null, new String[] {"Open", "Close"}, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int index) {
                mCalls.add("item" + index);
            }
        });
        // clickOnItem(1) on the latest alert dialog is expected to deliver index 1, the "Close"
        // entry, to onClick.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("[item1]", mCalls.toString());
    }

    @Test
    public void styleDialogCancelStaysOpenWhileDismissListenerSaysNo() {
        final boolean[] allowDismiss = {false};
        // Each press of the "Next" cancel button logs a call. Whether the dialog then closes
        // depends on what cancelBtnDismiss returns.
        Dialog dialog = BLStyleDialog.Builder(mActivity).setMessage("Learning")
                .setCacelButton("Next", new BLStyleDialog.OnBLDialogBtnListener() {
                    @Override
                    public void onClick(android.widget.Button btn) {
                        mCalls.add("cancel");
                    }
                }).setBLDialogDismissListener(new BLStyleDialog.BLDialogDismissListener() {
                    @Override
                    public boolean cancelBtnDismiss() {
                        return allowDismiss[0];
                    }
                }).show();
        View cancel = dialog.findViewById(R.id.bl_style_dialog_cancel);
        // While the listener returns false, the press still runs the button callback but the
        // dialog stays showing.
        cancel.performClick();
        assertTrue(dialog.isShowing());
        allowDismiss[0] = true;
        // Once the listener returns true, the same button closes the dialog, and the log shows the
        // callback ran for both presses.
        cancel.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("[cancel, cancel]", mCalls.toString());
    }

    @Test
    public void timerPickerKeepsValuesInRangeAndGivesThemBack() {
        // Hours 25 and minutes 70 are passed, and the sure button is expected to give back 23 and
        // 59, so both are held at their top values. The seconds value of 5 passes through
        // unchanged.
        Dialog dialog = BLTimerPickerAlert.showAlert(mActivity, 25, 70, 5, true, new BLTimerPickerAlert.OnSelectListener() {
            @Override
            public void onSure(int hour, int min, int sec) {
                mCalls.add(hour + ":" + min + ":" + sec);
            }
        });
        // Pressing btn_sure both closes the dialog and calls onSure with the shown values.
        dialog.findViewById(R.id.btn_sure).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("[23:59:5]", mCalls.toString());
    }

    @Test
    public void timeSetPickerGivesMinutesFromIndex() {
        // With index 4, the sure button is expected to report 5 minutes and never as false.
        Dialog dialog = BLTimeSetAlert.showAlert(mActivity, R.string.str_common_hint, 120, false, 4,
                new BLTimeSetAlert.OnSelectListener() {
                    @Override
                    public void onSure(boolean never, int minute, int sec) {
                        mCalls.add(never + ":" + minute);
                    }
                });
        dialog.findViewById(R.id.btn_sure).performClick();
        assertEquals("[false:5]", mCalls.toString());
    }
}
