package cn.com.broadlink.econtrol.plus.plugin.data;

import java.util.List;

/**
 * The native title an H5 page sets: the bar, its left button and its right buttons.
 */
public class NativeTitleInfo {

    private TitleBarInfo titleBar;

    private TitleBtnInfo leftButton;

    private List<TitleBtnInfo> rightButtons;

    public TitleBarInfo getTitleBar() {
        return titleBar;
    }

    public void setTitleBar(TitleBarInfo titleBar) {
        this.titleBar = titleBar;
    }

    public TitleBtnInfo getLeftButton() {
        return leftButton;
    }

    public void setLeftButton(TitleBtnInfo leftButton) {
        this.leftButton = leftButton;
    }

    public List<TitleBtnInfo> getRightButtons() {
        return rightButtons;
    }

    public void setRightButtons(List<TitleBtnInfo> rightButtons) {
        this.rightButtons = rightButtons;
    }
}
