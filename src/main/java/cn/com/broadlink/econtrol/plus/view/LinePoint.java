package cn.com.broadlink.econtrol.plus.view;

/**
 * One point of a Line: its x and y and the label shown for it.
 */
public class LinePoint {
    private float mX;
    private float mY;
    private String mName;

    public float getX() {
        return mX;
    }

    public void setX(float x) {
        mX = x;
    }

    public float getY() {
        return mY;
    }

    public void setY(float y) {
        mY = y;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
