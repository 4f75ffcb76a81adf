package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.com.broadlink.econtrol.plus.R;

/**
 * A password field with a check box that shows or hides the password.
 * android:hint given in a layout goes to the field.
 */
public class BLPasswordEditView extends LinearLayout {
    private static final int[] ATTRS = {android.R.attr.hint};

    private static final int TYPE_HIDDEN = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private static final int TYPE_SHOWN = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

    private EditText mEtPwd;
    private CheckBox mShowBox;
    private BLOnTextChangedListener mOnTextChangedListener;

    public interface BLOnTextChangedListener {
        void onTextChanged(Editable s);
    }

    public BLPasswordEditView(Context context) {
        this(context, null);
    }

    public BLPasswordEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mEtPwd = new EditText(context);
        mEtPwd.setId(R.id.password_view);
        mEtPwd.setSingleLine(true);
        mEtPwd.setBackground(null);
        mEtPwd.setInputType(TYPE_HIDDEN);
        addView(mEtPwd, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mShowBox = new CheckBox(context);
        addView(mShowBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
            CharSequence hint = a.getText(0);
            if (hint != null) {
                mEtPwd.setHint(hint);
            }
            a.recycle();
        }

        mShowBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int selection = mEtPwd.getSelectionEnd();
                mEtPwd.setInputType(isChecked ? TYPE_SHOWN : TYPE_HIDDEN);
                mEtPwd.setSelection(Math.max(selection, 0));
            }
        });
        mEtPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mOnTextChangedListener != null) {
                    mOnTextChangedListener.onTextChanged(s);
                }
            }
        });
    }

    public EditText getEtPwd() {
        return mEtPwd;
    }

    public void setOnTextChangeListener(BLOnTextChangedListener listener) {
        mOnTextChangedListener = listener;
    }
}
