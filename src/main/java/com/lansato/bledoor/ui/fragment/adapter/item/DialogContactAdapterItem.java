/*
 * Holds one phone contact as three plain string fields, read by the contact list and ordered by
 * DialogContactAdapterItemComparator through getSortKey and getName.
 */
package com.lansato.bledoor.ui.fragment.adapter.item;

/**
 * One phone contact: name, number and the letter it sorts under ("A"-"Z" or "#").
 */
public class DialogContactAdapterItem {
    private String name;
    private String phone;
    /**
     * May be null; the comparator then sorts this contact after every letter key but before "#".
     */
    private String sortKey;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }
}
