/*
 * Labels an app as old or new by a one-byte code, 0 for OLD_APP and 1 for NEW_APP.
 */
package kd.fi.v2.fah.constant.enums;

public enum AppVersionEnum {
    OLD_APP((byte) 0),
    NEW_APP((byte) 1),
    ;
    private byte code;

    AppVersionEnum(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }
}
