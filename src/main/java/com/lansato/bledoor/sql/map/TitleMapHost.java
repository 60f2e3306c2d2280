/*
 * Adds serialNumAdmin, the one extra title_host column that TitleHelperHost reads and writes.
 */
package com.lansato.bledoor.sql.map;

/**
 * A grant I gave a visitor (title_host).
 */
public class TitleMapHost extends TitleMap {
    private String serialNumAdmin;

    public String getSerialNumAdmin() {
        return serialNumAdmin;
    }

    public void setSerialNumAdmin(String serialNumAdmin) {
        this.serialNumAdmin = serialNumAdmin;
    }
}
