/*
 * Models the template answer as a tree. The result, which extends BaseResult, holds templates, and
 * each template holds its localized names, trigger events, conditions and per-language push
 * actions. In an object built with new, every list and nested bean starts as an empty instance, so
 * the tree can be walked without null checks, though each setter accepts null and stores it. Each
 * action holds one PushBean subclass per channel, and the three add no fields, so one routine can
 * handle them all through PushBean.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Answer of the cloud's query_template: the notification templates of a device category. A
 * template says when to notify (events on device properties, under conditions of time and of other
 * property values) and how (the push action of each channel: alicloud, gcm, ios).
 */
public class NotificationTemplateResult extends BaseResult {

    /**
     * Starts empty. setTemplates keeps the caller's list itself, so changes to that list show
     * here.
     */
    private List<TemplatesBean> templates = new ArrayList<TemplatesBean>();

    public List<TemplatesBean> getTemplates() {
        return templates;
    }

    public void setTemplates(List<TemplatesBean> templates) {
        this.templates = templates;
    }

    /**
     * One template. Neither it nor any nested bean declares serialVersionUID, so Java
     * serialization computes one from the class shape, and any change to the fields changes that
     * id.
     */
    public static class TemplatesBean implements Serializable {

        private String templateid;

        /**
         * ActionBean also carries a templatetype. Nothing here keeps the two equal.
         */
        private String templatetype;

        /**
         * A primitive boolean, so it reads false when unset.
         */
        private boolean enable;

        /**
         * One entry per language. Nothing stops two entries from sharing a language.
         */
        private List<TemplatenameBean> templatename = new ArrayList<TemplatenameBean>();

        private List<EventsBean> events = new ArrayList<EventsBean>();

        /**
         * A single object rather than a list, created up front, so getConditionsinfo is non-null
         * until setConditionsinfo(null) is called.
         */
        private ConditionsinfoBean conditionsinfo = new ConditionsinfoBean();

        /**
         * One ActionBean per entry, each carrying all three channels at once.
         */
        private List<ActionBean> action = new ArrayList<ActionBean>();

        public String getTemplateid() {
            return templateid;
        }

        public void setTemplateid(String templateid) {
            this.templateid = templateid;
        }

        public String getTemplatetype() {
            return templatetype;
        }

        public void setTemplatetype(String templatetype) {
            this.templatetype = templatetype;
        }

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public List<TemplatenameBean> getTemplatename() {
            return templatename;
        }

        public void setTemplatename(List<TemplatenameBean> templatename) {
            this.templatename = templatename;
        }

        public List<EventsBean> getEvents() {
            return events;
        }

        public void setEvents(List<EventsBean> events) {
            this.events = events;
        }

        public ConditionsinfoBean getConditionsinfo() {
            return conditionsinfo;
        }

        public void setConditionsinfo(ConditionsinfoBean conditionsinfo) {
            this.conditionsinfo = conditionsinfo;
        }

        public List<ActionBean> getAction() {
            return action;
        }

        public void setAction(List<ActionBean> action) {
            this.action = action;
        }

        /** The template's name in one language. */
        public static class TemplatenameBean implements Serializable {

            private String language;

            private String name;

            public String getLanguage() {
                return language;
            }

            public void setLanguage(String language) {
                this.language = language;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }
        }

        /**
         * A change of one device property that triggers the notification: ikey compared by
         * trend_type with ref_value, held for keeptime milliseconds.
         */
        public static class EventsBean implements Serializable {

            private int type;

            private String ikey;

            /**
             * An int code. This class attaches no meaning to its values.
             */
            private int trend_type;

            /**
             * The value that is compared. ref_value_name is a separate label and is not derived
             * from ref_value here.
             */
            private int ref_value;

            private String ref_value_name;

            /**
             * An int, so the longest hold it can express is Integer.MAX_VALUE milliseconds:
             * 2147483647 / 1000 / 86400 gives about 24.8 days.
             */
            private int keeptime;

            public int getType() {
                return type;
            }

            public void setType(int type) {
                this.type = type;
            }

            public String getIkey() {
                return ikey;
            }

            public void setIkey(String ikey) {
                this.ikey = ikey;
            }

            public int getTrend_type() {
                return trend_type;
            }

            public void setTrend_type(int trend_type) {
                this.trend_type = trend_type;
            }

            public int getRef_value() {
                return ref_value;
            }

            public void setRef_value(int ref_value) {
                this.ref_value = ref_value;
            }

            public String getRef_value_name() {
                return ref_value_name;
            }

            public void setRef_value_name(String ref_value_name) {
                this.ref_value_name = ref_value_name;
            }

            public int getKeeptime() {
                return keeptime;
            }

            public void setKeeptime(int keeptime) {
                this.keeptime = keeptime;
            }
        }

        /** When an event notifies: within the time periods, and while the properties hold. */
        public static class ConditionsinfoBean implements Serializable {

            /**
             * Both lists start empty. How several entries combine is not decided in this class.
             */
            private List<DatetimeBean> datetime = new ArrayList<DatetimeBean>();

            private List<PropertyBean> property = new ArrayList<PropertyBean>();

            public List<DatetimeBean> getDatetime() {
                return datetime;
            }

            public void setDatetime(List<DatetimeBean> datetime) {
                this.datetime = datetime;
            }

            public List<PropertyBean> getProperty() {
                return property;
            }

            public void setProperty(List<PropertyBean> property) {
                this.property = property;
            }

            /**
             * Periods of the day such as "08:00:00-20:00:00" (validperiod), on the days of
             * weekdays ("1234567" for every day, 1 is Monday), in the time zone given.
             */
            public static class DatetimeBean implements Serializable {

                private int timezone;

                /**
                 * A String of digit characters, not a bit mask. Nothing here checks that each
                 * character lies from 1 to 7 or appears only once.
                 */
                private String weekdays;

                /**
                 * Declared as ArrayList while its setter takes any List.
                 */
                private ArrayList<String> validperiod = new ArrayList<String>();

                public int getTimezone() {
                    return timezone;
                }

                public void setTimezone(int timezone) {
                    this.timezone = timezone;
                }

                public String getWeekdays() {
                    return weekdays;
                }

                public void setWeekdays(String weekdays) {
                    this.weekdays = weekdays;
                }

                /**
                 * Returns the internal list, so changes made through it reach this bean.
                 */
                public ArrayList<String> getValidperiod() {
                    return validperiod;
                }

                public void setValidperiod(List<String> validperiod) {
                    // Copies the argument into a new ArrayList, so later edits to the caller's
                    // list do not reach this bean, and null stays null. For example, passing
                    // Arrays.asList("08:00:00-20:00:00") stores a fresh one-element ArrayList. The
                    // other list setters in this file keep the caller's list instead.
                    this.validperiod = validperiod == null ? null : new ArrayList<String>(validperiod);
                }
            }

            /** A property of the device that must hold: ikey compared by trend_type with ref_value. */
            public static class PropertyBean implements Serializable {

                /**
                 * The same comparison fields as EventsBean, without type or keeptime.
                 */
                private String ikey;

                private int trend_type;

                private int ref_value;

                private String ref_value_name;

                public String getIkey() {
                    return ikey;
                }

                public void setIkey(String ikey) {
                    this.ikey = ikey;
                }

                public int getTrend_type() {
                    return trend_type;
                }

                public void setTrend_type(int trend_type) {
                    this.trend_type = trend_type;
                }

                public int getRef_value() {
                    return ref_value;
                }

                public void setRef_value(int ref_value) {
                    this.ref_value = ref_value;
                }

                public String getRef_value_name() {
                    return ref_value_name;
                }

                public void setRef_value_name(String ref_value_name) {
                    this.ref_value_name = ref_value_name;
                }
            }
        }

        /** The push sent when the template fires, one entry per channel. */
        public static class ActionBean implements Serializable {

            private String language;

            private String templatetype;

            /**
             * Each of the three channels starts as an empty bean with enable false and an empty
             * keylist. A channel that is never filled in therefore stays off rather than null.
             */
            private AlicloudBean alicloud = new AlicloudBean();

            private GcmBean gcm = new GcmBean();

            private IosBean ios = new IosBean();

            public String getLanguage() {
                return language;
            }

            public void setLanguage(String language) {
                this.language = language;
            }

            public String getTemplatetype() {
                return templatetype;
            }

            public void setTemplatetype(String templatetype) {
                this.templatetype = templatetype;
            }

            public AlicloudBean getAlicloud() {
                return alicloud;
            }

            public void setAlicloud(AlicloudBean alicloud) {
                this.alicloud = alicloud;
            }

            public GcmBean getGcm() {
                return gcm;
            }

            public void setGcm(GcmBean gcm) {
                this.gcm = gcm;
            }

            public IosBean getIos() {
                return ios;
            }

            public void setIos(IosBean ios) {
                this.ios = ios;
            }

            /**
             * One push channel: on or off, for which device, the keys the message may carry
             * (keylist, e.g. "devname") and the content (Base64 JSON of those values).
             */
            public static class PushBean implements Serializable {

                /**
                 * A primitive boolean, so it is false unless set.
                 */
                private boolean enable;

                private String did;

                /**
                 * Starts empty. setKeylist keeps the caller's list itself.
                 */
                private List<String> keylist = new ArrayList<String>();

                /**
                 * Stored in its encoded form. Nothing in this class encodes or decodes it, so that
                 * work happens around get and set.
                 */
                private String content;

                public boolean isEnable() {
                    return enable;
                }

                public void setEnable(boolean enable) {
                    this.enable = enable;
                }

                public String getDid() {
                    return did;
                }

                public void setDid(String did) {
                    this.did = did;
                }

                public List<String> getKeylist() {
                    return keylist;
                }

                public void setKeylist(List<String> keylist) {
                    this.keylist = keylist;
                }

                public String getContent() {
                    return content;
                }

                public void setContent(String content) {
                    this.content = content;
                }
            }

            /**
             * Adds nothing to PushBean, and neither do GcmBean or IosBean. Only the type tells the
             * three channels apart.
             */
            public static class AlicloudBean extends PushBean {
            }

            public static class GcmBean extends PushBean {
            }

            public static class IosBean extends PushBean {
            }
        }
    }
}
