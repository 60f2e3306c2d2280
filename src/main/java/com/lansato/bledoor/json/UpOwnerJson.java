/*
 * The serial numbers go out as one JSON array built by RequestJson.put.
 */
package com.lansato.bledoor.json;

import java.util.ArrayList;

/**
 * Reports owner grants as read.
 */
public class UpOwnerJson extends AccountJson {
    public void setSerialNumbers(ArrayList<String> serialNumbers) {
        put("serialNumbers", serialNumbers);
    }
}
