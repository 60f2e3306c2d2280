/*
 * Sends the grant's serialNumber, the gmt_begin and gmt_end window and the total as strings beside
 * the account fields; unset fields are left out.
 */
package com.lansato.bledoor.json;

/**
 * Asks for a dynamic door password for a grant.
 */
public class GetDynamicPasswordJson extends AccountJson {
    public void setSerialNumber(String serialNumber) {
        put("serialNumber", serialNumber);
    }

    public void setGmt_begin(String gmt_begin) {
        put("gmt_begin", gmt_begin);
    }

    public void setGmt_end(String gmt_end) {
        put("gmt_end", gmt_end);
    }

    public void setTotal(String total) {
        put("total", total);
    }
}
