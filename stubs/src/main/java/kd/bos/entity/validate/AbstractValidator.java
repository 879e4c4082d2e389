// Stand-in for the host platform: a validator of an operation; the operation runner hands it
// the objects and drops those it reports an error for.
package kd.bos.entity.validate;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private OperateOption option = OperateOption.create();
    private String entityKey;
    private String operateKey;
    private List<IOperateInfo> messages;

    public abstract void validate();

    /** Called by the operation runner before validate(). */
    public void initialize(String entityKey, String operateKey, ExtendedDataEntity[] dataEntities, OperateOption option,
            List<IOperateInfo> messages) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
        this.option = option;
        this.messages = messages;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(new OperateInfo(dataEntity.getBillPkId(), getClass().getSimpleName(), message, level));
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }
}
