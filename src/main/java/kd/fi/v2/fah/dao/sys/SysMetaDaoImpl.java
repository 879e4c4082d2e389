/*
 * Looks up single columns of the bos_devportal_bizapp entity and loads a form's layout and entity
 * metadata as a pair. Both lookups filter on one field, read one column through the static
 * querySingleValue reached via this class, and convert the result to a String.
 */
package kd.fi.v2.fah.dao.sys;

import java.util.function.BiConsumer;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;

/**
 * 单据元数据操作JAVA实现
 *
 */
public class SysMetaDaoImpl extends BaseDaoImpl {

    /**
     * 查询算法，统一分组前缀
     */
    private static final String Algo_Query_Prefix = "SysMetaDaoImpl|";

    private static final String EN_Bos_Devportal_Bizapp = "bos_devportal_bizapp";

    public static String getBizAppId(String appNumber) {
        return ObjectConverterFactory.convert(
                SysMetaDaoImpl.querySingleValue(EN_Bos_Devportal_Bizapp, "id", new QFilter("number", "=", appNumber)),
                String.class);
    }

    /**
     * Filters on id, so the value returned by getBizAppId can be passed in directly.
     */
    public static String getBizAppDBRouter(String bizAppId) {
        return ObjectConverterFactory.convert(
                SysMetaDaoImpl.querySingleValue(EN_Bos_Devportal_Bizapp, "dbroute", new QFilter("id", "=", bizAppId)),
                String.class);
    }

    /**
     * The consumer runs only when both reads succeed. Any exception, including one thrown by the
     * consumer, gives false.
     */
    public static boolean loadFormModelMeta(String formNumber, BiConsumer<FormMetadata, EntityMetadata> consumer) {
        try {
            // The id is resolved in the Entity category and then reused to read the Form category.
            String metaid = MetadataDao.getIdByNumber(formNumber, MetaCategory.Entity);
            FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(metaid, MetaCategory.Form);
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(metaid, MetaCategory.Entity);
            if (formMetadata == null || entityMetadata == null) {
                return false;
            }
            consumer.accept(formMetadata, entityMetadata);
            return true;
        } catch (Exception e) {
            // 不影响主题逻辑
            return false;
        }
    }
}
