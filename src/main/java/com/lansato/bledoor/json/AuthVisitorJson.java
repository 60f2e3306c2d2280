package com.lansato.bledoor.json;

/**
 * Lists the grants I gave visitors.
 */
public class AuthVisitorJson extends AccountJson {
}
