/*
 * RequestJson.put turns the gs_macs list into a JSON array, and serialNumber names the grant.
 */
package com.lansato.bledoor.json;

import java.util.ArrayList;

/**
 * Asks for the owner's own QR code for doors of a grant.
 */
public class GetOwnerQrcodeJson extends AccountJson {
    public void setGs_macs(ArrayList<String> gs_macs) {
        put("gs_macs", gs_macs);
    }

    public void setSerialNumber(String serialNumber) {
        put("serialNumber", serialNumber);
    }
}
