/*
 * Holds a role name and server name as a mutable, serializable pair. The fixed serialVersionUID
 * keeps serialized copies readable while the fields stay unchanged.
 */
package com.talvora.sdk;

import java.io.Serializable;

public class RgRoleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The constructor always overwrites these empty defaults and may store null.
     */
    private String mRoleName = "";
    private String mServerName = "";

    public RgRoleInfo(String roleName, String serverName) {
        mRoleName = roleName;
        mServerName = serverName;
    }

    public String getRoleName() {
        return mRoleName;
    }

    public void setRoleName(String roleName) {
        this.mRoleName = roleName;
    }

    public String getServerName() {
        return mServerName;
    }

    public void setServerName(String serverName) {
        this.mServerName = serverName;
    }

}
