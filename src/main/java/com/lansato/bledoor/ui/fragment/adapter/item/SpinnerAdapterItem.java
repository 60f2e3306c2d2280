/*
 * Holds one address a visitor grant can be made for, for display and selection in a spinner: its
 * type, serial number, address text, grant window and door ids. Each value is set and read through
 * plain accessors that store what they are given without checks, so a field stays null or zero
 * until its setter runs.
 */
package com.lansato.bledoor.ui.fragment.adapter.item;

import java.util.ArrayList;

/**
 * One address an account may grant visitors: its admin grant and the doors in force there.
 */
public class SpinnerAdapterItem {
    private int addrType;
    private String serialNumber;
    private String addr;
    private long startTime;
    private long endTime;
    private ArrayList<String> doorIdList;

    public int getAddrType() {
        return addrType;
    }

    public void setAddrType(int addrType) {
        this.addrType = addrType;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public ArrayList<String> getDoorIdList() {
        return doorIdList;
    }

    /**
     * The list itself is stored, not a copy, so later changes by the caller or by users of
     * getDoorIdList are seen by both.
     */
    public void setDoorIdList(ArrayList<String> doorIdList) {
        this.doorIdList = doorIdList;
    }
}
