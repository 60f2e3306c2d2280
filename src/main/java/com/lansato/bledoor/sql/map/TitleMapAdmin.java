/*
 * Adds the grant's startTime and endTime, which TitleHelperAdmin reads and writes as longs, to the
 * shared title fields.
 */
package com.lansato.bledoor.sql.map;

/**
 * A grant a manager gave me (title_admin).
 */
public class TitleMapAdmin extends TitleMap {
    private long startTime;
    private long endTime;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
