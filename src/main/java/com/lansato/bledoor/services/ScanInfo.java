/*
 * Immutable value for one advertisement: the scan callback builds a new one each time, and inRange
 * keeps the latest per address.
 */
package com.lansato.bledoor.services;

/**
 * A door seen by a scan: its advertised name, address and signal strength.
 */
public class ScanInfo {
    private final String name;
    private final String address;
    private final int rssi;

    public ScanInfo(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }
}
