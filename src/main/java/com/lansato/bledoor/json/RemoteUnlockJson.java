/*
 * Sends the manager's account as mgUsername and the door's sn beside the caller's username and
 * password.
 */
package com.lansato.bledoor.json;

/**
 * Asks the server to open a door (by its device serial) of a manager's grant.
 */
public class RemoteUnlockJson extends AccountJson {
    public void setMgUsername(String mgUsername) {
        put("mgUsername", mgUsername);
    }

    public void setSn(String sn) {
        put("sn", sn);
    }
}
