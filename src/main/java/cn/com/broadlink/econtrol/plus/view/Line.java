package cn.com.broadlink.econtrol.plus.view;

import java.util.ArrayList;

/**
 * A line of a chart: its points in order.
 */
public class Line {
    private ArrayList<LinePoint> mPoints = new ArrayList<LinePoint>();

    public ArrayList<LinePoint> getPoints() {
        return mPoints;
    }

    public LinePoint getPoint(int index) {
        return mPoints.get(index);
    }

    public void addPoint(LinePoint point) {
        mPoints.add(point);
    }
}
