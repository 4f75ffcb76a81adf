package cn.com.broadlink.econtrol.plus.base.titlebar.data;

import android.graphics.drawable.Drawable;

/**
 * A title bar button: its text, its text colour (0 for the title's colour) and its icon.
 */
public class TitleBtnInfo {
    private String mText;
    private int mColor;
    private Drawable mDrawable;

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
    }
}
