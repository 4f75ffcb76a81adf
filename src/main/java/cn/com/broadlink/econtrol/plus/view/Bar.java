package cn.com.broadlink.econtrol.plus.view;

import android.graphics.Path;
import android.graphics.Region;

/**
 * One bar of a BarGraph: its name and value, and the area BarGraph drew it in.
 */
public class Bar {
    private String mName = "";
    private float mValue;
    private Path mPath;
    private Region mRegion;

    public String getName() {
        return mName;
    }

    public float getValue() {
        return mValue;
    }

    public void setPath(Path path) {
        mPath = path;
    }

    public void setRegion(Region region) {
        mRegion = region;
    }
}
