/*
 * When mapping records are processed, each record's target bill number is used to find the
 * ai_dapconfig record for that bill entity, and that record's parent bill is cleared and saved
 * again.
 */
package kd.fi.ai.datamapping.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AiMappingOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Loads targetbill so that it has data when the transaction start reads it.
		e.getFieldKeys().add("targetbill");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] entities = e.getDataEntities();
		for (DynamicObject entity : entities) {
			DynamicObject target = entity.getDynamicObject("targetbill");
			if (target != null) {
				// 单据标识
				String targetId = target.getString("number");
				setDapConfig(targetId);
			}
		}
	}

	/**
	 * 将目标单据对应配置的上一级单据置为""
	 **/
	private void setDapConfig(String billId) {
		// Only the first configuration matching the bill number is loaded; if none matches,
		// nothing is saved.
		DynamicObject object = BusinessDataServiceHelper.loadSingle("ai_dapconfig", "billentity,parentbill",
				new QFilter[]{new QFilter("billentity", "=", billId)});
		if (object != null) {
			object.set("parentbill", "");
			SaveServiceHelper.save(new DynamicObject[]{object});
		}
	}
}
