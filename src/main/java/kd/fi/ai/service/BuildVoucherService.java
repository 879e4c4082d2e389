package kd.fi.ai.service;

import java.util.Set;

/**
 * Service that builds accounting vouchers from business bills through voucher templates. Each
 * build returns null when all went well, otherwise the first message.
 */
public interface BuildVoucherService {

    /**
     * Builds the vouchers of the bills.
     */
    String buildVoucher(String entityKey, Set<Long> billids);

    /**
     * Builds the vouchers of the bills with the given parameters (JSON).
     */
    String buildVoucher(String entityKey, Set<Long> billids, String paramJson);

    /**
     * Builds the vouchers of the bills with the given parameters (JSON) and a prepared scheme.
     */
    String buildVoucher(String entityKey, Set<Long> billids, String params, String schemeStr);

    /**
     * Builds the vouchers of the bills when an operation of the bill runs.
     */
    String onTimeBuildVoucher(String entityKey, Set<Long> billids);

    /**
     * Builds the vouchers of the bills when the bill operation with the given key runs.
     */
    String onTimeBuildVoucher(String entityKey, String onTimeOperateKey, Set<Long> billids);

    /**
     * Same as the form above, with extra parameters (JSON) for the build.
     */
    String onTimeBuildVoucher(String entityKey, String onTimeOperateKey, Set<Long> billids, String params);

    /**
     * Builds the vouchers of the bills for the intelligent engine.
     */
    String iepBuildVoucher(String entityKey, Set<Long> billids);

    /**
     * Builds the vouchers of accounting events of an event class.
     */
    String eventBuildVoucher(String entityKey, Set<Long> billids, String paramJson, Long eventClass);

    /**
     * Merges the general-ledger vouchers of a merge group.
     */
    String mergeGLVouchers(String mergeCode, String billEntityKey);

    /**
     * Entity that holds the voucher with the given id.
     */
    String getVoucherEntity(Long voucherid);

    /**
     * Entity that holds the previewed vouchers of an org and book type.
     */
    String getPreviewVoucherEntity(Long orgId, Long booktypeId);
}
