package cn.com.broadlink.econtrol.plus.http.data;

/**
 * A wish for a remote the library lacks (type, brand, model), posted to the backup feedback
 * service under its own namespace and name.
 */
public class RMAddWishParam {

    private final String namespace = "ircode";
    private final String name = "wishlist";
    private Data data;

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {

        private String type;
        private String brand;
        private String model;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getBrand() {
            return brand;
        }

        public void setBrand(String brand) {
            this.brand = brand;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }
    }
}
