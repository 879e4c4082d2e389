/*
 * Passes a whitelist write request straight to DapBuildVoucherCommonUtil, picking insert or delete
 * mode from type.
 */
package kd.fi.ai.mservice.service;

import java.util.List;

import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.service.DapCommonOperationService;

public class DapCommonOperationServiceImpl implements DapCommonOperationService {

	@Override
	public Boolean whiteListOperation(String billName, String reoper, List<Long> ids,int type) {
		// Only type 1 inserts; any other value, including 0 or negatives, takes the delete path.
		if(type == 1) {
			return DapBuildVoucherCommonUtil.executeWriteBillDBOperation(billName, reoper, ids, DapBuildVoucherCommonUtil.executeType.INSERTWRITE);
		}else {
			return DapBuildVoucherCommonUtil.executeWriteBillDBOperation(billName, reoper, ids, DapBuildVoucherCommonUtil.executeType.DELETEWRITE);
		}
	}

}
