/*
 * Plain holder for one door record: seventeen private fields, each with a getter and a setter, and
 * no logic. Values are stored as given, with no range or null checks. Unset fields keep their Java
 * defaults: null for strings, 0 for the ints and 0L for the two longs. Nothing here reads or
 * writes the door table, so whatever code fills this object decides what its numbers hold.
 */
package com.lansato.bledoor.sql.map;

/**
 * One door record of a grant (table door).
 */
public class AuthMsgMap {
    /**
     * serialNumber has the same name as the column the title helpers look up and delete by.
     */
    private String serialNumber;
    private String name;
    private String door_id;
    private String authMsg;
    /**
     * openNumber and usedOpenNumber are separate counters, and nothing here keeps usedOpenNumber
     * at or below openNumber.
     */
    private int openNumber;
    private int usedOpenNumber;
    private String gs_mac;
    private String sn;
    private int effective;
    /**
     * These five ints are independent; the class ties them neither to each other nor to effective.
     */
    private int remote_able;
    private int qrcode_able;
    private int pwd_able;
    private int faceauth_able;
    private int bt_able;
    /**
     * startTime and endTime are longs, like the fields of the same names in TitleMapAdmin and
     * WaitToApplyMap. No order between them is enforced here.
     */
    private long startTime;
    private long endTime;
    private String managerUsername;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDoor_id() {
        return door_id;
    }

    public void setDoor_id(String door_id) {
        this.door_id = door_id;
    }

    public String getAuthMsg() {
        return authMsg;
    }

    public void setAuthMsg(String authMsg) {
        this.authMsg = authMsg;
    }

    public int getOpenNumber() {
        return openNumber;
    }

    public void setOpenNumber(int openNumber) {
        this.openNumber = openNumber;
    }

    public int getUsedOpenNumber() {
        return usedOpenNumber;
    }

    public void setUsedOpenNumber(int usedOpenNumber) {
        this.usedOpenNumber = usedOpenNumber;
    }

    public String getGs_mac() {
        return gs_mac;
    }

    public void setGs_mac(String gs_mac) {
        this.gs_mac = gs_mac;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public int getEffective() {
        return effective;
    }

    public void setEffective(int effective) {
        this.effective = effective;
    }

    public int getRemote_able() {
        return remote_able;
    }

    public void setRemote_able(int remote_able) {
        this.remote_able = remote_able;
    }

    public int getQrcode_able() {
        return qrcode_able;
    }

    public void setQrcode_able(int qrcode_able) {
        this.qrcode_able = qrcode_able;
    }

    public int getPwd_able() {
        return pwd_able;
    }

    public void setPwd_able(int pwd_able) {
        this.pwd_able = pwd_able;
    }

    public int getFaceauth_able() {
        return faceauth_able;
    }

    public void setFaceauth_able(int faceauth_able) {
        this.faceauth_able = faceauth_able;
    }

    public int getBt_able() {
        return bt_able;
    }

    public void setBt_able(int bt_able) {
        this.bt_able = bt_able;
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

    public String getManagerUsername() {
        return managerUsername;
    }

    public void setManagerUsername(String managerUsername) {
        this.managerUsername = managerUsername;
    }
}
