/*
 * Declares one operation over bizvoucher ids returning a Boolean.
 */
package kd.fi.ai.service;

import java.util.List;

public interface DapCommonOperationService {

    Boolean whiteListOperation(String entityNumber, String voucherFormula, List<Long> bizVoucherIds, int amount);
}
