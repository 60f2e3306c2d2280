package com.lansato.bledoor.json;

/**
 * Lists the applications waiting for my approval.
 */
public class Wait2ApplyJson extends AccountJson {
}
