package kd.fi.ai.service;

import java.util.Map;
import java.util.Set;

/**
 * dap查询数据的接口
 */
public interface DapQueryDataService {

    /**
     * 返回可以生成凭证的单据entityName
     */
    Set<String> getCanBuildVoucherBillNames();

    /**
     * 返回生成的凭证分录信息
     */
    Map<Long, Set<Long>> getVoucherInfofromBill(String sourceBillNo, Set<Long> voucherSourceBillIds);

}
