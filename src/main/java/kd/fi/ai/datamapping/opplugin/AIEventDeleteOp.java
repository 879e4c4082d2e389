/*
 * Deletes external data records. A validator rejects any record whose status is not "3", which the
 * message calls the validation-failed status. Records that pass have their primary keys collected
 * when the transaction begins and passed to ExtDataDeleteHelper.deleteExtData.
 */
package kd.fi.ai.datamapping.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.v2.fah.dao.biz.ExtDataDeleteHelper;

public class AIEventDeleteOp extends AbstractOperationServicePlugIn {
	
	@Override 
	public void onAddValidators(AddValidatorsEventArgs e){
    	e.getValidators().add(new AiEventDeleteValidator());
	}
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e){
		// status is loaded for the validator's check and number for its error message.
		e.getFieldKeys().add("status");
		e.getFieldKeys().add("number");
	}

	public static class AiEventDeleteValidator extends AbstractValidator {
		public void validate() {
			ExtendedDataEntity[] entities = this.getDataEntities();
			for(ExtendedDataEntity entity : entities){
				// Status is compared as the string "3"; any other value, including null, adds an
				// error naming the record's number.
				if (!"3".equals(entity.getValue("status"))){
					addErrorMessage(entity,String.format(ResManager.loadKDString("%1$s：只有校验失败状态的外部数据，才允许删除。","AIEventDeleteOp_0","fi-ai-opplugin",new Object[0]), entity.getValue("number")));
				}
			}
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// Only records that passed the validator reach this point.
		DynamicObject[] extDatas = e.getDataEntities();
		final Set<Object> ids = new HashSet<>(extDatas.length);
		for(DynamicObject extData : extDatas) {
			ids.add(extData.getPkValue());
		}
		// The helper is skipped when no primary keys were collected.
		if(ids.size() > 0){
			ExtDataDeleteHelper.deleteExtData(ids);
		}
	}
	
}
