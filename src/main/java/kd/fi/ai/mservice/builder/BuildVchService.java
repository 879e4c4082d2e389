package kd.fi.ai.mservice.builder;

/**
 * Builds vouchers for a scheme (selected books, bills and templates).
 */
public interface BuildVchService {

    /**
     * Builds and saves the vouchers of the scheme.
     */
    void BuildVoucher(BuildVchScheme scheme) throws Exception;

    /**
     * Runs one task of a run started by {@link #BuildVoucher(BuildVchScheme)}.
     */
    void BuildSingleTask(String transId, String taskId);
}
