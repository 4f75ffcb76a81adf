package cn.com.broadlink.econtrol.plus.plugin.data;

/**
 * A title bar button an H5 page asks for: its text, icon (a reserved name or a file of the page),
 * colour and the handler to call on a tap.
 */
public class TitleBtnInfo {

    private String text;

    private String icon;

    private String color;

    private String handler;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getHandler() {
        return handler;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }
}
