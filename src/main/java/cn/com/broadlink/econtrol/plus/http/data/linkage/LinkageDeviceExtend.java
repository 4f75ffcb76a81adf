package cn.com.broadlink.econtrol.plus.http.data.linkage;

import cn.com.broadlink.econtrol.plus.http.data.NotificationTemplateResult;

import java.util.ArrayList;
import java.util.List;

/**
 * What a notify linkage does, carried (as Base64 of its JSON) in the extern of its device: the
 * push actions of the notification template.
 */
public class LinkageDeviceExtend {

    private List<NotificationTemplateResult.TemplatesBean.ActionBean> action = new ArrayList<NotificationTemplateResult.TemplatesBean.ActionBean>();

    public List<NotificationTemplateResult.TemplatesBean.ActionBean> getAction() {
        return action;
    }

    public void setAction(List<NotificationTemplateResult.TemplatesBean.ActionBean> action) {
        this.action = action;
    }
}
