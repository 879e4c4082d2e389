package kd.fi.ai.enums;

/**
 * Permission items checked by the module.
 */
public enum PermissonType {

    /** 引出 */
    EXPORT("4730fc9f000004ae"),
    ;

    /**
     * Changing this string points the constant at another permission item.
     */
    private final String permId;

    PermissonType(String permId) {
        this.permId = permId;
    }

    /**
     * Id of the permission item.
     */
    public String getPermId() {
        return permId;
    }
}
