/*
 * Blocks deletion of an assistant dimension mapping type that any voucher template still uses.
 * Every voucher template is queried for its XML, and each non-blank one is deserialized with a
 * zh-CN binder. The mapping IDs of the item class maps come from both the assistant and main
 * assistant settings of every entry in every business group. They are all gathered into one set,
 * and each record being deleted whose id is in that set gets an error.
 */
package kd.fi.ai.validate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplDcBinder;
import kd.fi.ai.VchTplEntry;

public class AsstDimMapTypeDeleteVaildator extends AbstractValidator
{
    @Override
    public void validate()
    {
        VchTplDcBinder binder = new VchTplDcBinder();
        DcJsonSerializer toJsonSerializer = new DcJsonSerializer(binder);
        binder.setLCId("zh-CN");
        // The null filter loads the fxml of every template, since any of them may reference the
        // records.
        DynamicObjectCollection temps = QueryServiceHelper.query("ai_vchtemplate", "fxml", null);
        Set<Long> mappings = new HashSet<>();
        //判断所有凭证模板是否引用该数据
        for (DynamicObject temp : temps)
        {
            if (StringUtils.isBlank(temp.getString("fxml")))
            {
                continue;
            }
            VCHTemplate vchTemplate = (VCHTemplate) toJsonSerializer.deserializeFromString(temp.getString("fxml"), null);
            for (VchTplBizGroup group : vchTemplate.getBizGroups())
            {
                for (VchTplEntry entry : group.getVchEntrys())
                {

                    List<AbstractVchTplItemMap> itemMapList = entry.getAsst().getItemClassMaps();
                    for (AbstractVchTplItemMap itemMap : itemMapList)
                    {
                        mappings.add(itemMap.getAsstDimMapID());
                    }
                    List<AbstractVchTplItemMap> mainItemMapList = entry.getMainAsst().getItemClassMaps();
                    for (AbstractVchTplItemMap itemMap : mainItemMapList)
                    {
                        mappings.add(itemMap.getAsstDimMapID());
                    }
                }

            }
        }

        // The set is built once for the whole batch, so each record's check is a single lookup.
        for (ExtendedDataEntity dataEntity : dataEntities)
        {
            if (mappings.contains(dataEntity.getDataEntity().getLong("id")))
            {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("数据被凭证模板引用，不能删除。", "AsstDimMapTypeDeleteVaildator_1", "fi-ai-opplugin", new Object[0]));
            }
        }
    }
}
