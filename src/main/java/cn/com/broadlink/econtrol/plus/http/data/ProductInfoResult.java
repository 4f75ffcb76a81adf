/*
 * Wraps one catalogue product as a response: a product version string beside a ProductDninfo. The
 * ProductDninfo fields give names, picture and text references for configuring and resetting, the
 * profile as raw JSON, and a list of DetailItemInfo introduction entries. The profile stays as
 * text and becomes a BLDevProfileInfo only when profileDetailInfo is called.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import java.io.Serializable;
import java.util.List;

/**
 * A product of the product catalogue, as the cloud describes it.
 */
public class ProductInfoResult extends BaseResult {

    /**
     * Separate from ProductDninfo's productversion: setting one never changes the other, so a
     * caller must read the one the answer actually filled.
     */
    private String productversion;
    private ProductDninfo productinfo;

    public String getProductversion() {
        return productversion;
    }

    public void setProductversion(String productversion) {
        this.productversion = productversion;
    }

    public ProductDninfo getProductinfo() {
        return productinfo;
    }

    public void setProductinfo(ProductDninfo productinfo) {
        this.productinfo = productinfo;
    }

   /** A product: names and pictures, configuration and reset guides, and its profile (JSON). */
   public static class ProductDninfo implements Serializable {

       /**
        * pid holds one product id and pids a list of them; they are independent fields, and no
        * code here keeps them in step.
        */
       private String pid;
       private List<String> pids;
       private String name;
       private String brandname;
       private String model;
       private String shortcuticon;
       private String configpic;
       private String configtext;
       private String resetpic;
       private String resettext;
       private String cfgfailedurl;
       /**
        * Raw profile JSON text; profileDetailInfo parses it on demand.
        */
       private String profile;
       /**
        * No initializer, so introduction is null rather than empty when unset.
        */
       private List<DetailItemInfo> introduction;
       /**
        * Product version as given inside the product object, apart from the outer field of the
        * same name.
        */
       private String productversion;

       public String getPid() {
           return pid;
       }

       public void setPid(String pid) {
           this.pid = pid;
       }

       public List<String> getPids() {
           return pids;
       }

       public void setPids(List<String> pids) {
           this.pids = pids;
       }

       public String getName() {
           return name;
       }

       public void setName(String name) {
           this.name = name;
       }

       public String getBrandname() {
           return brandname;
       }

       public void setBrandname(String brandname) {
           this.brandname = brandname;
       }

       public String getModel() {
           return model;
       }

       public void setModel(String model) {
           this.model = model;
       }

       public String getShortcuticon() {
           return shortcuticon;
       }

       public void setShortcuticon(String shortcuticon) {
           this.shortcuticon = shortcuticon;
       }

       public String getConfigpic() {
           return configpic;
       }

       public void setConfigpic(String configpic) {
           this.configpic = configpic;
       }

       public String getConfigtext() {
           return configtext;
       }

       public void setConfigtext(String configtext) {
           this.configtext = configtext;
       }

       public String getResetpic() {
           return resetpic;
       }

       public void setResetpic(String resetpic) {
           this.resetpic = resetpic;
       }

       public String getResettext() {
           return resettext;
       }

       public void setResettext(String resettext) {
           this.resettext = resettext;
       }

       public String getCfgfailedurl() {
           return cfgfailedurl;
       }

       public void setCfgfailedurl(String cfgfailedurl) {
           this.cfgfailedurl = cfgfailedurl;
       }

       public String getProfile() {
           return profile;
       }

       public void setProfile(String profile) {
           this.profile = profile;
       }

       public List<DetailItemInfo> getIntroduction() {
           return introduction;
       }

       public void setIntroduction(List<DetailItemInfo> introduction) {
           this.introduction = introduction;
       }

       /** The profile, parsed. */
       public BLDevProfileInfo profileDetailInfo() {
           // Parses the stored text on each call and caches nothing, so after setProfile the next
           // call reflects the new text. Because the name has no get or is prefix, JavaBean
           // introspection does not list it as a property.
           return BLProfileTools.parseObject(profile);
       }

       public String getProductversion() {
           return productversion;
       }

       public void setProductversion(String productversion) {
           this.productversion = productversion;
       }
   }

   /** One entry of a product's introduction (a page shown from its icon). */
   public static class DetailItemInfo implements Serializable {

       /**
        * Both fields are strings with no defaults, so an entry that lacks either reads as null.
        */
       private String name;
       private String icon;

       public String getName() {
           return name;
       }

       public void setName(String name) {
           this.name = name;
       }

       public String getIcon() {
           return icon;
       }

       public void setIcon(String icon) {
           this.icon = icon;
       }
   }
}
