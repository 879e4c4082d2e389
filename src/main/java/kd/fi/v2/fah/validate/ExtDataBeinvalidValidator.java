/*
 * Passes extension-data rows, grouped by model, to ExtDataValidateUtils.checkPreModelData. Each
 * returned (entity, message) pair goes to the callback the caller supplied, which records the
 * error. The validator holds no state beyond its two constructor arguments.
 */
package kd.fi.v2.fah.validate;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.Tuple;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 前置模型单据状态为已失效时，同模型扩展业务字段单据也需要置为已失效
 */
public class ExtDataBeinvalidValidator{

    private static Log logger = LogFactory.getLog(ExtDataBeinvalidValidator.class);

    // 存放模型编码对应的待校验单据, {模型标识 -> 业务字段列表}
    private Map<String,List<ExtendedDataEntity>> modelGroup;

    // 当前校验器内错误数据写入以及前台错误信息显示需要的参数
    private BiConsumer<ExtendedDataEntity,String> addErrorMessageConsumer;

    public ExtDataBeinvalidValidator(Map<String, List<ExtendedDataEntity>> modelGroup, BiConsumer<ExtendedDataEntity, String> addErrorMessageConsumer) {
        this.modelGroup = modelGroup;
        this.addErrorMessageConsumer = addErrorMessageConsumer;
    }

    public void validate() {
        logger.info("ExtDataBeinvalidValidator.validate start");
        // 校验预置模型状态，若为失效状态，则返回失效消息
        List<Tuple<ExtendedDataEntity, String>> errorMessageList = ExtDataValidateUtils.checkPreModelData(modelGroup);
        // 输出错误信息
        addErrorMsgBack(errorMessageList);
    }

    /**
     * 输出错误信息
     *
     * @param errorMessageList message
     */
    private void addErrorMsgBack(List<Tuple<ExtendedDataEntity, String>> errorMessageList) {
        // Each tuple carries the entity in item1 and the message text in item2; an empty list
        // reports nothing.
        for (Tuple<ExtendedDataEntity, String> errorMessage : errorMessageList) {
            addErrorMessage(errorMessage.item1, errorMessage.item2);
        }
    }

    /**
     * 记录失败消息
     * @param entity 出错的数据
     * @param content 错误信息
     */
    public void addErrorMessage(ExtendedDataEntity entity, String content){
        // Errors go only through the caller's consumer, so where they are recorded depends on what
        // the caller passed in.
        addErrorMessageConsumer.accept(entity,content);
    }


}
