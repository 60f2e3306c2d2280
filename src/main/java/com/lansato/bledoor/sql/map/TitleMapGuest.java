package com.lansato.bledoor.sql.map;

/**
 * A grant an owner gave me (title_guest).
 */
public class TitleMapGuest extends TitleMap {
}
