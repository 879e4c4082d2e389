/*
 * Keys of the fah forms and entities, held as static strings. Only FAH_VALMAP_TYPE,
 * FAH_VALUESET_TYPE and FAH_FLEX_STRUC_TYPE are final; the others are plain static fields whose
 * values any code in the process can reassign.
 */
package kd.fi.v2.fah.constant;

public class FormConstant {

    public static String FAH_EXT_DATAMODEL = "fah_ext_datamodel";

    public static String FAH_EXT_DATAENTRY = "fah_ext_dataentry";

    public static String FAH_EXT_MODEL_FIELDGROUP = "fah_ext_model_fldgrp";

    //事件
    public static String AI_EVENT = "ai_event";

    //计算公式配置
    public static String FAH_EXT_DATAMODEL_FORMULA = "fah_ext_model_formula";

    //选单
    public static String FAH_EXT_DATAMODEL_SELECT = "fah_ext_model_select";

    //凭证模板引用
    public static String FAH_VCHTEMPLATE_FLDREF = "fah_vchtemplate_fldref";

    //外部模型系统字段
    public static String FAH_EXT_DATAMODEL_RAT = "fah_ext_datamodel_rat";

    //辅助属性映射
    public static String FAH_VALMAP_STRUC = "fah_valmap_struc";

    public static final String FAH_VALMAP_TYPE = "fah_valmap_typenew";

    //弹性域结构
    public static String FAH_FLEX_STRUC = "fah_flex_struc";

    //值集
    public static final String FAH_VALUESET_TYPE = "fah_valueset_type";

    //弹性域结构
    public static final String FAH_FLEX_STRUC_TYPE = "fah_flex_struc_type";

    public static  String FAH_FLEX_IMPORTLOG = "fah_flex_importlog";

    //组织类型映射
    public static String FAH_VALMAP_TYPE_ORG  = "fah_valmap_type_org";

    //业务组织映射
    public static String FAH_VALMAP_TYPE_ORG_EDIT  = "fah_valmap_type_orgedit";

    //后台任务日志
    public static String FAH_BGTASK_LOG = "fah_bgtask_log";

    //后台任务日志表
    public static String FAH_BGTASK_LOG_TABLE = "t_fah_bgtask_log";
}
