package kd.fi.v2.fah.constant;

/**
 * Keys of the module parameters read through SysParamConfig.
 */
public final class SysParamConfigKey {

    /**
     * "true" (the default) queries org units through the base data query and then filters them by
     * org duty; "false" queries them with a tree type condition on the org structure.
     */
    public static final String ORG_UNIT_QUERY_BY_BOS = "fi.fah.orgunit.query.basedata";

    /**
     * The class only holds keys and cannot be instantiated.
     */
    private SysParamConfigKey() {
    }
}
