/*
 * Abstract base for the three title row types. It holds the columns that TitleHelper.values writes
 * and TitleHelper.fill reads, and subclasses add only their own table's columns. Being abstract,
 * it is never created directly; each helper passes a new subclass instance to fill.
 */
package com.lansato.bledoor.sql.map;

/**
 * Common fields of the authorization title rows (title_admin, title_guest, title_host).
 */
public abstract class TitleMap {
    /**
     * id mirrors _id. fill sets it from the row, but values never writes it, so changing it has no
     * effect on inserts.
     */
    private long id;
    private String serialNumber;
    private String authName;
    private String managerUsername;
    private String managername;
    /**
     * addrType is stored as an int, and nothing here limits its values.
     */
    private int addrType;
    private String addr;
    private String time;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getAuthName() {
        return authName;
    }

    public void setAuthName(String authName) {
        this.authName = authName;
    }

    public String getManagerUsername() {
        return managerUsername;
    }

    public void setManagerUsername(String managerUsername) {
        this.managerUsername = managerUsername;
    }

    public String getManagername() {
        return managername;
    }

    public void setManagername(String managername) {
        this.managername = managername;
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

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
