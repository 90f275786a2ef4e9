/*
 * Mutable invite settings that are, by default, not frictionless and that include non-users.
 */
package com.my.mcsocial;

import java.util.List;

public class MCSocialInvite {
    String data;
    List<String> idsToInvite;
    String message;
    boolean frictionless = false;
    boolean nonUsers = true;

    MCSocialInvite() {

    }

    public void setUserIdsToInvite(List<String> ids){
        idsToInvite = ids;
    }
}
