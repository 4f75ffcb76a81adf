/*
 * Serializable holder for A1IFTTT entries; the constructor starts the list empty so callers can
 * add to it without a null check.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;
import java.util.ArrayList;

public class A1IFTTTResult implements Serializable {

    private static final long serialVersionUID = -265098639578475796L;

    public ArrayList<A1IFTTT> iftttList;

    public A1IFTTTResult() {
        iftttList = new ArrayList<A1IFTTT>();
    }
}
