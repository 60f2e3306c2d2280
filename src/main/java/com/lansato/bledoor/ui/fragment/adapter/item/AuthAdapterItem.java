/*
 * Holds one row of the authorization list as plain fields with accessors; nothing here derives,
 * validates or converts a value, so each getter returns exactly what its setter last stored and a
 * field never set keeps Java's default (null, 0, false or 0L).
 */
package com.lansato.bledoor.ui.fragment.adapter.item;

/**
 * One row of the authorization list: a grant (received or given) or a pending application.
 * effective: 0 invalid, 1 in force, 2 pending; type picks the swipe buttons (1 for a grant in force I gave).
 */
public class AuthAdapterItem {
    private String serialNumber;
    private int applyType;
    private String name;
    private String managerUsername;
    private int addrType;
    private String addr;
    private int doorNum;
    /**
     * Nothing here restricts this to 0, 1 or 2; any other number is stored and returned unchanged,
     * so readers must be ready for it.
     */
    private int effective;
    /**
     * Also unchecked: only the value 1 is singled out in the class comment, and every other number
     * is kept as given.
     */
    private int type;
    /**
     * startTime and endTime are stored as raw longs; nothing here keeps startTime at or before
     * endTime.
     */
    private long startTime;
    private long endTime;
    private String sn;
    private String gs_mac;
    private boolean booAdmin;
    private int people;
    private String remark;
    private int macAddr;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getApplyType() {
        return applyType;
    }

    public void setApplyType(int applyType) {
        this.applyType = applyType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getManagerUsername() {
        return managerUsername;
    }

    public void setManagerUsername(String managerUsername) {
        this.managerUsername = managerUsername;
    }

    public int getAddrType() {
        return addrType;
    }

    public void setAddrType(int addrType) {
        this.addrType = addrType;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public int getDoorNum() {
        return doorNum;
    }

    public void setDoorNum(int doorNum) {
        this.doorNum = doorNum;
    }

    public int getEffective() {
        return effective;
    }

    public void setEffective(int effective) {
        this.effective = effective;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * sn, gs_mac, booAdmin and macAddr have setters but no getters, so other code can store them
     * here but never read them back through this class.
     */
    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setGs_mac(String gs_mac) {
        this.gs_mac = gs_mac;
    }

    public void setBooAdmin(boolean booAdmin) {
        this.booAdmin = booAdmin;
    }

    public int getPeople() {
        return people;
    }

    public void setPeople(int people) {
        this.people = people;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setMacAddr(int macAddr) {
        this.macAddr = macAddr;
    }
}
