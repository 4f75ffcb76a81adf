/*
 * Puts a single-line EditText and a clear button side by side in a horizontal LinearLayout. The
 * field takes the width that the button leaves. A TextWatcher on the field shows the button while
 * there is text and hides it when the field is empty, and tapping the button empties the field.
 * The hint and inputType from the layout are read once in the constructor. The other public
 * methods pass through to the inner field, which getEditText exposes directly.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A one-line text field with a clear button that shows while the field holds text.
 * android:hint and android:inputType given in a layout go to the field.
 */
public class InputTextView extends LinearLayout {
    /**
     * The order matters: the hint is read at index 0 and the input type at index 1 of the
     * TypedArray.
     */
    private static final int[] ATTRS = {android.R.attr.hint, android.R.attr.inputType};

    private EditText mEditText;
    private ImageView mClearView;

    public InputTextView(Context context) {
        this(context, null);
    }

    public InputTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        // Removing the field's own background leaves the look of the row to this layout.
        mEditText.setBackground(null);
        // A width of 0 with weight 1 gives the field all the width the clear button does not use.
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mClearView = new ImageView(context);
        mClearView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // The button is hidden at the start; afterTextChanged is the only code that shows it.
        mClearView.setVisibility(View.GONE);
        addView(mClearView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
            CharSequence hint = a.getText(0);
            if (hint != null) {
                mEditText.setHint(hint);
            }
            // -1 means the attribute was not set, so the field's default input type stays.
            int inputType = a.getInt(1, -1);
            if (inputType != -1) {
                mEditText.setInputType(inputType);
            }
            // The TypedArray must be recycled once it has been read.
            a.recycle();
        }

        mClearView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field triggers afterTextChanged, which hides the button again.
                mEditText.setText(null);
            }
        });
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The check runs only when the text changes, so the button shows only if there is
                // text and the layout is enabled at that moment.
                mClearView.setVisibility(s.length() > 0 && isEnabled() ? View.VISIBLE : View.GONE);
            }
        });
    }

    public EditText getEditText() {
        return mEditText;
    }

    public String getTextString() {
        return mEditText.getText().toString();
    }

    public void setText(CharSequence text) {
        mEditText.setText(text);
        // The cursor moves to the end of the new text. A null text skips this step.
        if (text != null) {
            mEditText.setSelection(mEditText.getText().length());
        }
    }

    public void setTextColor(int color) {
        mEditText.setTextColor(color);
    }

    public void setTextHint(int resId) {
        mEditText.setHint(resId);
    }

    public void setTextHint(String hint) {
        mEditText.setHint(hint);
    }

    /** Limits the field to maxLength characters. */
    public void setMaxLength(int maxLength) {
        // setFilters replaces every filter on the field, including any set through getEditText.
        mEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
    }

    public void addTextChangedListener(TextWatcher watcher) {
        // The watcher is added to the field beside the internal one that toggles the clear button.
        mEditText.addTextChangedListener(watcher);
    }
}
