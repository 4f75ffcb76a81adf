/*
 * Stand-in for the maker's SDK class cn.com.broadlink.base.BLConfigParam: extra settings of one
 * SDK call (e.g. a timeout), name to value.
 */
package cn.com.broadlink.base;

import java.util.HashMap;

public class BLConfigParam extends HashMap<String, String> {
}
