/*
 * Carries five values about playback, a numeric code and id plus name, source and status strings.
 * Each has its own getter and setter, with no validation or conversion.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * What a music box plays (parsed from the device's data).
 */
public class M1PalyInfoResult {

    /**
     * Fields never set keep Java defaults: 0 for the two ints and null for the three strings, so a
     * missing status reads as null, not as an empty string.
     */
    private int code;
    private int id;
    private String name;
    private String source;
    private String status;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
