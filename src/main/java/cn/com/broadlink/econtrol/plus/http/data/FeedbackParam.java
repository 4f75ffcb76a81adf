/*
 * Holds four independent strings with accessors. Nothing requires mail or phone, so any subset may
 * be set and the rest stay null.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * A feedback message: who sends it (name, mail or phone) and what (info).
 */
public class FeedbackParam {

    /**
     * No length or format check is made on any field, for example on a phone number.
     */
    private String name;
    private String mail;
    private String phone;
    private String info;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
