/*
 * A plain data holder with no logic of its own: a version string and one nested ModuleInfo, each
 * read and written through getters and setters that store and return exactly what they are given,
 * with no copying, defaults or checks.
 */
package cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean;

/**
 * The body of a module edit: the family's version and the module's fields.
 */
public class ModuleBean {

    private String version;

    /**
     * Null until setModuleinfo is called, because nothing in this class creates it, so a caller
     * must set it before reading its fields through getModuleinfo.
     */
    private ModuleInfo moduleinfo;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public ModuleInfo getModuleinfo() {
        return moduleinfo;
    }

    public void setModuleinfo(ModuleInfo moduleinfo) {
        this.moduleinfo = moduleinfo;
    }

    /**
     * Unset int fields stay 0 and unset String fields stay null, so a 0 read back here cannot be
     * told apart from a value that was never set.
     */
    public static class ModuleInfo {

        private String moduleid;

        private String name;

        private String icon;

        private int flag;

        private int order;

        private int moduletype;

        /**
         * scenetype is held as a String while moduletype is an int, so the two are set and
         * compared in different ways.
         */
        private String scenetype;

        private int followdev;

        public String getModuleid() {
            return moduleid;
        }

        public void setModuleid(String moduleid) {
            this.moduleid = moduleid;
        }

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

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public int getModuletype() {
            return moduletype;
        }

        public void setModuletype(int moduletype) {
            this.moduletype = moduletype;
        }

        public String getScenetype() {
            return scenetype;
        }

        public void setScenetype(String scenetype) {
            this.scenetype = scenetype;
        }

        public int getFollowdev() {
            return followdev;
        }

        public void setFollowdev(int followdev) {
            this.followdev = followdev;
        }
    }
}
