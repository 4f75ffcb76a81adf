/*
 * Generated holder of the app's custom permission names as string constants, each prefixed with
 * the application package, for use wherever a permission string is required.
 */
package cn.com.broadlink.econtrol.plus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="cn.com.broadlink.econtrol.plus.permission.C2D_MESSAGE";
        public static final java.lang.String MIPUSH_RECEIVE="cn.com.broadlink.econtrol.plus.permission.MIPUSH_RECEIVE";
    }
}
