/*
 * Keeps version, date and url as strings exactly as given, with no parsing, so comparing versions
 * or dates is left to callers. The change log is a nested Serializable pair of texts, cn and en,
 * and either may be null. changelog itself stays null until it is set.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;

/**
 * A firmware version of a device: its number, date, download url and what changed.
 */
public class FwVersionInfo implements Serializable {

    private String version;
    private String date;
    private String url;
    /**
     * Read cn or en only after checking this is not null.
     */
    private ChangeLog changelog;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ChangeLog getChangelog() {
        return changelog;
    }

    public void setChangelog(ChangeLog changelog) {
        this.changelog = changelog;
    }

    public static class ChangeLog implements Serializable {

        private String cn;
        private String en;

        public String getCn() {
            return cn;
        }

        public void setCn(String cn) {
            this.cn = cn;
        }

        public String getEn() {
            return en;
        }

        public void setEn(String en) {
            this.en = en;
        }
    }
}
