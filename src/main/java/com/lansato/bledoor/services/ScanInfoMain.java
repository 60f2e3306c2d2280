/*
 * The row's name, rssi and count can be changed in place. Because compareTo reads rssi and count,
 * a list must be sorted again after they change.
 */
package com.lansato.bledoor.services;

/**
 * A row of the door tab: a door in range or opened before. Sorts strongest signal first, then
 * the door opened most often.
 */
public class ScanInfoMain implements Comparable<ScanInfoMain> {
    private String name;
    private final String address;
    private int rssi;
    private int count;

    public ScanInfoMain(String name, String address, int rssi, int count) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int compareTo(ScanInfoMain other) {
        // Sorts descending on both keys without subtraction, so rssi -50 comes before -70, and at
        // equal rssi a count of 9 comes before a count of 4.
        return rssi != other.rssi ? Integer.compare(other.rssi, rssi) : Integer.compare(other.count, count);
    }
}
