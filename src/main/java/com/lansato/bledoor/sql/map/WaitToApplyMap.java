/*
 * Holds one wait_apply row. WaitToApplyHelper.insert writes every field except id, and
 * queryWaitMaps fills all of them, id included.
 */
package com.lansato.bledoor.sql.map;

/**
 * An application waiting for my approval (table wait_apply).
 */
public class WaitToApplyMap {
    /**
     * id has a value only after a read. Passed to deleteWaitToApply as a string, it is matched
     * against _id.
     */
    private long id;
    private String visitorUsername;
    /**
     * Neither this class nor WaitToApplyHelper checks that startTime comes before endTime.
     */
    private long startTime;
    private long endTime;
    private int numberOfPeople;
    private int addrType;
    private String addr;
    private String remark;
    /**
     * time is a string, unlike startTime and endTime, and is stored and read back as text.
     */
    private String time;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getVisitorUsername() {
        return visitorUsername;
    }

    public void setVisitorUsername(String visitorUsername) {
        this.visitorUsername = visitorUsername;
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

    public int getNumberOfPeople() {
        return numberOfPeople;
    }

    public void setNumberOfPeople(int numberOfPeople) {
        this.numberOfPeople = numberOfPeople;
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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
