/*
 * Holds one open_success row as read by OpenSuccessHelper.queryOpenSuccessMaps, with the MAC
 * address in address and the open count as an int.
 */
package com.lansato.bledoor.sql.map;

/**
 * A door this account has opened (table open_success).
 */
public class OpenSuccessMap {
    private String name;
    private String address;
    private String door_id;
    /**
     * Filled from the count column, which recordOpen raises by one for each recorded open.
     */
    private int count;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDoor_id() {
        return door_id;
    }

    public void setDoor_id(String door_id) {
        this.door_id = door_id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
