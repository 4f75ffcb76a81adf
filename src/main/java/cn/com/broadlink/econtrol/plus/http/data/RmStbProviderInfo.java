/*
 * One entry of a city's set-top box provider list: a numeric id and two text fields, provider and
 * providername. It is Serializable so it can be stored or passed whole. providerid reads 0 until
 * set.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class RmStbProviderInfo implements java.io.Serializable {

    private long providerid;
    private String provider;
    private String providername;

    public long getProviderid() {
        return providerid;
    }

    public void setProviderid(long providerid) {
        this.providerid = providerid;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getProvidername() {
        return providername;
    }

    public void setProvidername(String providername) {
        this.providername = providername;
    }
}
