/*
 * Fills the visitor grant body one setter at a time. Every value, counts included, is sent as a
 * string, and a field that is never set is absent from the body.
 */
package com.lansato.bledoor.json;

/**
 * Grants a visitor access at one of my addresses.
 */
public class AddAuthVisitorJson extends AccountJson {
    public void setVisitor(String visitor) {
        put("visitor", visitor);
    }

    public void setStartTime(String startTime) {
        put("startTime", startTime);
    }

    public void setEndTime(String endTime) {
        put("endTime", endTime);
    }

    public void setNumberOfPeople(String numberOfPeople) {
        put("numberOfPeople", numberOfPeople);
    }

    public void setOpenNumber(String openNumber) {
        put("openNumber", openNumber);
    }

    public void setAddrType(String addrType) {
        put("addrType", addrType);
    }

    public void setAddr(String addr) {
        put("addr", addr);
    }

    public void setRemark(String remark) {
        put("remark", remark);
    }

    public void setSeriNum(String seriNum) {
        // The key is the literal seriNum, separate from the serialNumber key used by other
        // requests.
        put("seriNum", seriNum);
    }
}
