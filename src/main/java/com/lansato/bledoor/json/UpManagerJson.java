/*
 * The serial numbers go out as one JSON array, converted by RequestJson.put.
 */
package com.lansato.bledoor.json;

import java.util.ArrayList;

/**
 * Reports manager grants as read.
 */
public class UpManagerJson extends AccountJson {
    public void setSerialNumbers(ArrayList<String> serialNumbers) {
        put("serialNumbers", serialNumbers);
    }
}
