/*
 * Holds one door of a grant and carries it between components as a Parcelable. writeToParcel and
 * the Parcel constructor walk the fields in the same order, and CREATOR rebuilds items through
 * that constructor. The rest are plain accessors.
 */
package com.lansato.bledoor.ui.adapter.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One door of a grant in the door list: name, opens left (-1 unlimited), whether in force, the
 * manager, the device serial, its MAC for QR codes and whether it is checked.
 */
public class AuthDoorItem implements Parcelable {
    private String name;
    /**
     * -1 means unlimited; any other value is the number of opens left.
     */
    private int openNum;
    private boolean booEffective;
    private String managerUsername;
    private String sn;
    private int flag;
    private boolean checkFlag;
    private String gsMac;

    public AuthDoorItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field in one method but not the other shifts every later value.
     */
    protected AuthDoorItem(Parcel in) {
        name = in.readString();
        openNum = in.readInt();
        // Booleans travel as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        booEffective = in.readByte() != 0;
        managerUsername = in.readString();
        sn = in.readString();
        flag = in.readInt();
        checkFlag = in.readByte() != 0;
        gsMac = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(openNum);
        dest.writeByte((byte) (booEffective ? 1 : 0));
        dest.writeString(managerUsername);
        dest.writeString(sn);
        dest.writeInt(flag);
        dest.writeByte((byte) (checkFlag ? 1 : 0));
        dest.writeString(gsMac);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so there are no special contents to report.
        return 0;
    }

    /**
     * Parcelable requires a static field under exactly this name to rebuild items and arrays.
     */
    public static final Creator<AuthDoorItem> CREATOR = new Creator<AuthDoorItem>() {
        @Override
        public AuthDoorItem createFromParcel(Parcel in) {
            return new AuthDoorItem(in);
        }

        @Override
        public AuthDoorItem[] newArray(int size) {
            return new AuthDoorItem[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOpenNum() {
        return openNum;
    }

    public void setOpenNum(int openNum) {
        this.openNum = openNum;
    }

    public boolean isBooEffective() {
        return booEffective;
    }

    public void setBooEffective(boolean booEffective) {
        this.booEffective = booEffective;
    }

    public void setManagerUsername(String managerUsername) {
        this.managerUsername = managerUsername;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public boolean isCheckFlag() {
        return checkFlag;
    }

    public void setCheckFlag(boolean checkFlag) {
        this.checkFlag = checkFlag;
    }

    public String getGsMac() {
        return gsMac;
    }

    public void setGsMac(String gsMac) {
        this.gsMac = gsMac;
    }
}
