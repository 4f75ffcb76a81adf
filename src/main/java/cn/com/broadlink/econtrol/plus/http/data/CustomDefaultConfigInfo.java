/*
 * Nests the configuration in two levels: a list of products, each keyed by pid and categoryid, and
 * under each a list of function entries pairing a function with its display name. Both lists start
 * as empty ArrayLists, so a fresh object returns an empty list rather than null until a setter
 * replaces it, though a setter given null leaves null. All three classes are Serializable, so the
 * whole tree can be written out as one object.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The default buttons (functions) of each panel product, by pid and category.
 */
public class CustomDefaultConfigInfo implements Serializable {

    private List<ProductsBean> products = new ArrayList<ProductsBean>();

    public List<ProductsBean> getProducts() {
        return products;
    }

    public void setProducts(List<ProductsBean> products) {
        this.products = products;
    }

    public static class ProductsBean implements Serializable {

        private String pid;
        private String categoryid;
        /**
         * The getter returns this list itself, so callers adding entries through it change this
         * product's list directly.
         */
        private List<FunctionListBean> functionList = new ArrayList<FunctionListBean>();

        public String getPid() {
            return pid;
        }

        public void setPid(String pid) {
            this.pid = pid;
        }

        public String getCategoryid() {
            return categoryid;
        }

        public void setCategoryid(String categoryid) {
            this.categoryid = categoryid;
        }

        public List<FunctionListBean> getFunctionList() {
            return functionList;
        }

        public void setFunctionList(List<FunctionListBean> functionList) {
            this.functionList = functionList;
        }

        public static class FunctionListBean implements Serializable {

            private String function;
            private String name;

            public String getFunction() {
                return function;
            }

            public void setFunction(String function) {
                this.function = function;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }
        }
    }
}
