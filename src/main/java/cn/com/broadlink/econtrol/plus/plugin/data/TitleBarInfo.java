/*
 * Holds the title bar settings parsed from an H5 page's request. Fields the page leaves out keep
 * their defaults: a visible bar, no padding, and null texts and colours.
 */
package cn.com.broadlink.econtrol.plus.plugin.data;

/**
 * The title bar an H5 page asks for: shown or not, the page under it or not, its titles and
 * colours.
 */
public class TitleBarInfo {

    /**
     * True by default, so a request that never mentions visibility still shows the bar.
     */
    private boolean visibility = true;

    private boolean padding;

    private String title;

    private String viceTitle;

    private String color;

    private String backgroundColor;

    public boolean isVisibility() {
        return visibility;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    public boolean isPadding() {
        return padding;
    }

    public void setPadding(boolean padding) {
        this.padding = padding;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getViceTitle() {
        return viceTitle;
    }

    public void setViceTitle(String viceTitle) {
        this.viceTitle = viceTitle;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
