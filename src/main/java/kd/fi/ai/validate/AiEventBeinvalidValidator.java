/*
 * Blocks voucher generation for external event data that is not ready.
 * ExtDataValidateUtils.checkModel splits the records into a map of new-model records and an array
 * of old records. The new-model records are checked by a separate validator that reports through
 * addErrorMessageExt. Each old record gets at most one error: for status "2" or "3", for a paging
 * value equal to the not-committed status, or when the pre-event check on its id fails.
 */
package kd.fi.ai.validate;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.ai.enums.EventPagingEnum;
import kd.fi.ai.event.validator.AiEventValidatorUtil;
import kd.fi.ai.event.validator.ValidatorResultData;
import kd.fi.v2.fah.validate.ExtDataBeinvalidValidator;
import kd.fi.v2.fah.validate.ExtDataValidateUtils;

public class AiEventBeinvalidValidator extends AbstractValidator {
    @Override
    public void validate() {
        Tuple<Map<String, List<ExtendedDataEntity>>, ExtendedDataEntity[]> newAndOldData = ExtDataValidateUtils.checkModel(getDataEntities());
        if (null != newAndOldData.item1 && newAndOldData.item1.size() > 0) {
            ExtDataBeinvalidValidator beinvalidValidator = new ExtDataBeinvalidValidator(newAndOldData.item1, this::addErrorMessageExt);
            beinvalidValidator.validate();
        }


        // With no old-model records there is nothing left to check; the new ones were already
        // handled above.
        if (null == newAndOldData.item2 || newAndOldData.item2.length == 0) {
            return;
        }

        // 老数据
        for (ExtendedDataEntity entity : newAndOldData.item2) {
            // The set holds only this record's id, so checkPreEvent runs once per record.
            Set<Long> ids = new HashSet<>();
            Long pk = entity.getDataEntity().getLong("id");
            String status = entity.getDataEntity().getString("status");
            ids.add(pk);
            if ("2".equals(status)) {
                addMessage(entity, ResManager.loadKDString("已废弃的外部数据不能生成凭证。", "AiEventBeinvalidValidator_1", "fi-ai-opplugin", new Object[0]), ErrorLevel.Error);
            } else if ("3".equals(status)) {
                addMessage(entity, ResManager.loadKDString("校验失败的外部数据不能生成凭证。", "AiEventBeinvalidValidator_2", "fi-ai-opplugin", new Object[0]), ErrorLevel.Error);
            } else {
                //分录标识为未提交时，外部数据不能生成凭证
                String paging = entity.getDataEntity().getString("paging");
                // paging is trimmed before comparing, so surrounding spaces do not hide the
                // not-committed status.
                if (EventPagingEnum.NO_COMMIT.getStatus().equals(paging.trim())) {
                    addMessage(entity, ResManager.loadKDString("分录数据导入未完成的外部数据不能生成凭证。", "AiEventBeinvalidValidator_3", "fi-ai-opplugin", new Object[0]), ErrorLevel.Error);
                } else {
                    // Runs only when both status and paging pass; the returned message is used as
                    // the error text as it is.
                    ValidatorResultData retData = AiEventValidatorUtil.checkPreEvent(ids);
                    if (!retData.isStatus()) {
                        addMessage(entity, retData.getMessage(), ErrorLevel.Error);
                    }
                }
            }
        }

    }

    /**
     * Passed as a callback to the new-model validator so that its failures are recorded as errors
     * on this validator.
     */
    private void addErrorMessageExt(ExtendedDataEntity dataEntity, String msg) {
        this.addMessage(dataEntity, msg, ErrorLevel.Error);
    }


}
