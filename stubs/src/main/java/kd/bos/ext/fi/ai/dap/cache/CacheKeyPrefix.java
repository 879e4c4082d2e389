// Stand-in for the host platform: the kinds of entries of the voucher-generation local cache.
package kd.bos.ext.fi.ai.dap.cache;

public enum CacheKeyPrefix {
    ACCOUNT_BOOK_VERSION, GENERATE_VOUCHER_INFO, GL_ACCOUNT_BASEDATAFILED, GL_ASSGRP_REPLACE
}
