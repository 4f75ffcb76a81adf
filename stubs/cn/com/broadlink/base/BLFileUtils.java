/*
 * Stand-in for the maker's SDK class cn.com.broadlink.base.BLFileUtils: file helpers.
 */
package cn.com.broadlink.base;

public class BLFileUtils {

    /** The file name at the end of a URL or path, without its query: ".../codes/ab12.gz?x=1" gives "ab12.gz". */
    public static String getFileNameByUrlNew(String url) {
        if (url == null) {
            return null;
        }
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }
}
