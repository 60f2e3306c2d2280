/*
 * Like the owner request, but it also sends a gmt_begin to gmt_end window and a total, all as
 * strings. gs_macs goes out as a JSON array built by RequestJson.put.
 */
package com.lansato.bledoor.json;

import java.util.ArrayList;

/**
 * Asks for a visitor QR code for doors of a grant.
 */
public class GetVisitorQrcodeJson extends AccountJson {
    public void setGs_macs(ArrayList<String> gs_macs) {
        put("gs_macs", gs_macs);
    }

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
