package kd.fi.ai.mservice.builder.getvaluehandle;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.VarcharProp;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;

/**
 * Gives the source bill id of a business voucher in the type of the source bill's primary key, so
 * that it equals the task's source bill ids: text for a varchar key, Long otherwise.
 */
public class SrcBillIdGetHandle {

    private final boolean textKey;

    public SrcBillIdGetHandle(ISingleTaskContext taskContext) {
        MainEntityType entityType = taskContext.getSrcEntityType();
        IDataEntityProperty primaryKey = entityType == null ? null : entityType.getPrimaryKey();
        // With no entity type or no primary key, the ids are given as Long.
        this.textKey = primaryKey instanceof VarcharProp;
    }

    public Object GetBillId(BizVoucher bizVoucher) {
        long billId = bizVoucher.getSourceBillId();
        // The voucher holds a long, so a varchar key gets its decimal text: 1001 becomes "1001".
        return textKey ? String.valueOf(billId) : Long.valueOf(billId);
    }
}
