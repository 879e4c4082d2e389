package kd.fi.ai.util;

import kd.bos.util.ConfigurationUtil;

/**
 * Distributed transaction switch of voucher generation.
 */
public final class TccUtil {

    /**
     * Configuration key of the switch; off when not configured.
     */
    private static final String DTX_ENABLE = "fi.ai.dtx.enable";

    private TccUtil() {
    }

    /**
     * Whether the write-back to the bills runs as a distributed transaction.
     */
    public static boolean isDtxEnable() {
        // Only "true" in any case, after trimming, turns it on; "1" or "yes" leave it off. A null
        // setting becomes the text "null", which also reads as off.
        return Boolean.parseBoolean(String.valueOf(ConfigurationUtil.getString(DTX_ENABLE, "false")).trim());
    }
}
