/*
 * Carries one set-top box provider under data: its numeric id and its name. The nested
 * ProviderInfo is Serializable, so the provider can be kept or passed on apart from the result.
 * data stays null until set.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;

/**
 * A set-top box provider looked up by its id.
 */
public class RmQueryProviderInfoResult extends BaseResult {

    private ProviderInfo data;

    public ProviderInfo getData() {
        return data;
    }

    public void setData(ProviderInfo data) {
        this.data = data;
    }

    public static class ProviderInfo implements Serializable {

        /**
         * This is a primitive, so it reads 0 when never set, and 0 cannot be told apart from a
         * missing id.
         */
        private long providerid;
        private String provider;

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
    }
}
