package kd.fi.ai.service;

/**
 * 单据表单的业务类
 */
public interface ExtDataModelService {

    /**
     * 获取单据对应的formId
     */
    String getDataModelByNumber(String voucherNumber);

}
