/*
 * Converts a voucher template entity of type ai_vchtemplate to and from an XML element. On export
 * it writes the header fields as children of the inherited root element. It then rebuilds a
 * VCHTemplate from the stored JSON and the per-language JSON and hands it to the TPL_HEAD and
 * TPL_GROUP converters, nesting their output under a "template" element. Import builds a fresh
 * entity, reads the header and requires a number and a name. It then rebuilds the VCHTemplate from
 * those two child elements, copies the book types and the event class into it, and serializes it
 * back into fxml and fxmllang. The event class reaches that last step only because
 * unmarshalNormalBaseData puts it into the context first.
 */
package kd.fi.ai.convert.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * <p>
 * <dl>
 * <dt><b>用途:</b></dt>
 * <li>凭证模板导入导出,包括:模板头信息,分录,业务分组以及业务分组下的附加分录信息</li>
 * </dl>
 * 
 * <b>影响：</b>
 * <p>
 * 影响面比较广，需要关注的情况包括：
 * <li>1. 模板头新增/删除/修改字段时</li>
 * <li>2. 分录新增/删除/修改字段时</li>
 * <li>3. 业务分组下的附加分录信息新增/删除/修改字段时</li>
 * </p>
 *
 */
public class VchTemplateConverter extends AbstractConverter {

    private static final String Key_FXml = "fxml";
    private static final String Key_FXmlLang = "fxmllang";
    private static final String TPL_HEAD = "tpl_head";
    private static final String TPL_GROUP = "tpl_group";
    /**
     * Header fields grouped by how each is converted. marshalHead and unmarshalHead walk the same
     * arrays, so a field added here is both exported and imported, and each name is also its XML
     * child element name.
     */
    private static final String[] NORMAL_TEXT = {"id", "number", "name"};
    private static final String[] NORMAL_COMBO = {"buildvchgen", "oper", "unoper"};
    private static final String[] NORMAL_BASEDATA = {"createorg", "fsourcebill", "eventclass"};
    
    @Override
    public Object marshal(String field, Object source, MarshallingContext context) {
        super.marshal(getType(), source, context);
        
        // Header children are added to root before the template element, so they come first among
        // root's children.
        DynamicObject templateInfo = (DynamicObject) source;
        marshalHead(root, templateInfo, context);
        
        // 模板Json及其多语字段反序列化
        String toJson = templateInfo.getString(Key_FXml);
        ILocaleValue<String> langJsons = (ILocaleValue<String>) templateInfo.get(Key_FXmlLang);
        VCHTemplate vchTemplate = null;
        try {
            // The sort option is kept in its own newsortorder property as JSON. It is set on the
            // template only when not blank, so it travels inside the tpl_head element, where
            // unmarshal looks for it.
            vchTemplate = VCHTemplate.deserializeFromString(toJson, langJsons);
            // 新排序反序列化
            String SortOptionStr = templateInfo.getString("newsortorder");
            if (StringUtils.isNotBlank(SortOptionStr)) {
                VchTplEntryNewSortOption newSortOption = SerializationUtils.fromJsonString(SortOptionStr, VchTplEntryNewSortOption.class);
                vchTemplate.setEntryNewSortOption(newSortOption);
            }

            // Both sub-elements come from the same VCHTemplate; unmarshal finds them again by the
            // names TPL_HEAD and TPL_GROUP.
            Element tempEle = DocumentHelper.createElement("template");
            addChild(tempEle, (Element) context.marshall(TPL_HEAD, TPL_HEAD, vchTemplate));
            addChild(tempEle, (Element) context.marshall(TPL_GROUP, TPL_GROUP, vchTemplate));
            addChild(root, tempEle);
        } catch (Throwable e) {
            throw e;
        }

        return root;
    }

    @Override
    public Object unmarshal(Object source, UnmarshallingContext context) {
        // A new, empty entity; even id is taken from the XML, because NORMAL_TEXT includes it.
        MainEntityType vchTemplateConfigsType = EntityMetadataCache.getDataEntityType(getType());
        DynamicObject vchTemplate = new DynamicObject(vchTemplateConfigsType);

        Element data = (Element) source;
        List<Element> children = data.elements();

        // The header must be read first: it fills the number and name checked below and puts
        // eventclass into the context for later use.
        unmarshalHead(children, vchTemplate, context);

        // 模板
        Element tempEle = getElementByName(children, "template");
        List<Element> temps = tempEle.elements();
        Element tempHead = getElementByName(temps, TPL_HEAD);

        String number = vchTemplate.getString("number");
        OrmLocaleValue name = (OrmLocaleValue) vchTemplate.get("name");

        // A blank number or an empty name stops the import with a KDBizException before any
        // template content is parsed.
        if (StringUtils.isBlank(number) || name.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("编码或名称不能为空。", "VchTemplateConverter_01", "fi-ai-common", new Object[0]));
        }

        // 新排序选项
        if (tempHead.element("newsortorder") != null) {
            // The text of the first content node is the sort option JSON. It is parsed and
            // serialized again, so only text that parses as VchTplEntryNewSortOption is stored.
            List<Node> sortOrderList = tempHead.element("newsortorder").content();

            if (!sortOrderList.isEmpty()) {
                String sortOrderStr = sortOrderList.get(0).getText();
                if (StringUtils.isNotBlank(sortOrderStr)) {
                    VchTplEntryNewSortOption newSortOption = SerializationUtils.fromJsonString(sortOrderStr, VchTplEntryNewSortOption.class);
                    vchTemplate.set("newsortorder", SerializationUtils.toJsonString(newSortOption));
                }
            }
        }

        // The tpl_head converter yields the VCHTemplate. Book types and business groups are added
        // to it afterwards, because they come from the header and from the tpl_group element.
        VCHTemplate vchTemp = (VCHTemplate) context.unmarshall(TPL_HEAD, tempHead);
        // booktype
        DynamicObjectCollection booktypes = vchTemplate.getDynamicObjectCollection("booktype");

        // Example: booktype rows with fbasedataid 10 and 20 give setBookTypeIds([10, 20]). An
        // empty or absent collection leaves the template's book types as the converter set them.
        if (null != booktypes && !booktypes.isEmpty()) {
            List<Long> booktypeids = new ArrayList<Long>(booktypes.size());
            for (DynamicObject dyn : booktypes) {
                booktypeids.add(dyn.getLong("fbasedataid"));
            }
            vchTemp.setBookTypeIds(booktypeids);
        }

        @SuppressWarnings("unchecked")
        List<VchTplBizGroup> bizGroups = (List<kd.fi.ai.VchTplBizGroup>) context.unmarshall(TPL_GROUP, getElementByName(temps, TPL_GROUP));
        vchTemp.setBizGroups(bizGroups);

        // The value was stored by unmarshalNormalBaseData; its text is parsed as a long, so it
        // must be a numeric id.
        if (context.get("eventclass") != null) {
            vchTemp.setEventClassId(Long.parseLong(context.get("eventclass").toString()));
        }

        // The "json" entry is written to fxml and the map's other entries, one per language, to
        // fxmllang.
        Map<String, String> jsonDatas = vchTemp.serializeToString();

        vchTemplate.set(Key_FXml, jsonDatas.get("json"));
        OrmLocaleValue langJsons = new OrmLocaleValue();
        for (Map.Entry<String, String> langJson : jsonDatas.entrySet()) {
            if (!"json".equals(langJson.getKey())) {
                langJsons.put(langJson.getKey(), langJson.getValue());
            }
        }
        vchTemplate.set(Key_FXmlLang, langJsons);
        // The values below do not come from the XML: every imported template gets the current user
        // as creator, the current time, enable 1 and status C.
        vchTemplate.set("faccttableid", vchTemp.getAcctTableId());
        vchTemplate.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        vchTemplate.set("createtime", new Date());
        vchTemplate.set("enable", 1);
        vchTemplate.set("status", "C");
        return vchTemplate;
    }

    /**
     * unmarshal head
     * 
     * @param children
     * @param vchTemplate
     * @param context
     */
    private void unmarshalHead(List<Element> children, DynamicObject vchTemplate, UnmarshallingContext context) {
        // Same order as marshalHead, though each field is found by element name, so the order of
        // the XML children does not matter here.
        unmarshalNormalString(children, vchTemplate);
        unmarshalNormalBaseData(children, vchTemplate, context);
        unmarshalNormalMultiBaseData(children, vchTemplate, context);
        unmarshalCombo(children, vchTemplate, context);
    }

    /**
     * marshal head
     * 
     * @param root
     * @param templateInfo
     * @param context
     */
    private void marshalHead(Element root, DynamicObject templateInfo, MarshallingContext context) {
        marshalNormalString(root, templateInfo);
        marshalNormalBaseData(root, templateInfo, context);
        marshalNormalMultiBaseData(root, templateInfo, context);
        marshalCombo(root, templateInfo, context);
    }

    /**
     * export:普通字符串
     * 
     * @param root
     * @param templateInfo
     */
    private void marshalNormalString(Element root, DynamicObject templateInfo) {
        for (String field : NORMAL_TEXT) {
            addChild(root, field, templateInfo.getString(field));
        }
    }

    /**
     * import:普通字符串
     * 
     * @param children
     * @param vchTemplate
     */
    private void unmarshalNormalString(List<Element> children, DynamicObject vchTemplate) {
        for (String field : NORMAL_TEXT) {
            vchTemplate.set(field, getElementTextByName(children, field));
        }
    }

    /**
     * export:普通基础资料
     * 
     * @param root
     * @param templateInfo
     * @param context
     */
    private void marshalNormalBaseData(Element root, DynamicObject templateInfo, MarshallingContext context) {
        for (String field : NORMAL_BASEDATA) {

            // Each base data field is written under its own name through the "basedata" converter.
            Element ele = (Element) context.marshall(field, "basedata", templateInfo.getDynamicObject(field));
            addChild(root, ele);
        }
    }

    /**
     * export:普通多基础资料
     * 
     * @param root
     * @param templateInfo
     * @param context
     */
    private void marshalNormalMultiBaseData(Element root, DynamicObject templateInfo, MarshallingContext context) {

        // The whole booktype collection goes out as one element through the "multibasedata"
        // converter.
        Element ele = (Element) context.marshall("booktype", "multibasedata", templateInfo.getDynamicObjectCollection("booktype"));
        addChild(root, ele);
    }

    /**
     * import:普通基础资料
     * 
     * @param children
     * @param vchTemplate
     * @param context
     */
    private void unmarshalNormalBaseData(List<Element> children, DynamicObject vchTemplate, UnmarshallingContext context) {
        for (String field : NORMAL_BASEDATA) {
            vchTemplate.set(field, context.unmarshall("basedata", getElementByName(children, field)));

            // 存根上，用于模板头末尾方便获取
            if (Objects.equals(field, "eventclass")) {
                // The same element is converted a second time and kept in the context, so that
                // unmarshal can set the event class id after tpl_head is parsed.
                context.put(field, context.unmarshall("basedata", getElementByName(children, field)));
            }

        }
    }

    /**
     * import:多基础资料数据转换
     * 
     * @param children
     * @param vchTemplate
     * @param context
     */
    @SuppressWarnings("unchecked")
    private void unmarshalNormalMultiBaseData(List<Element> children, DynamicObject vchTemplate, UnmarshallingContext context) {

        // Rows are appended to the new entity's own collection. It returns early, leaving booktype
        // empty, when the collection or its row type is missing or the converter gives null.
        DynamicObjectCollection coll = vchTemplate.getDynamicObjectCollection("booktype");

        if (null == coll || null == coll.getDynamicObjectType()) {
            return;
        }

        List<Long> bookids = (List<Long>) context.unmarshall("multibasedata", getElementByName(children, "booktype"));

        if (null == bookids) {
            return;
        }

        DynamicObjectType dynamicObjectType = coll.getDynamicObjectType();
        for (Long id : bookids) {
            // Each id becomes a row with only fbasedataid set, the same property marshal reads
            // back.
            DynamicObject mulBaseRow = new DynamicObject(dynamicObjectType);
            mulBaseRow.set("fbasedataid", id);
            coll.add(mulBaseRow);
        }

        vchTemplate.set("booktype", coll);
    }

    /**
     * export:combo
     * 
     * @param root
     * @param templateInfo
     * @param context
     */
    private void marshalCombo(Element root, DynamicObject templateInfo, MarshallingContext context) {
        for (String field : NORMAL_COMBO) {
            // Combo values are exported in their string form.
            addChild(root, (Element) context.marshall(field, "combo", templateInfo.getString(field)));
        }
    }

    /**
     * import:combo
     * 
     * @param children
     * @param vchTemplate
     * @param context
     */
    private void unmarshalCombo(List<Element> children, DynamicObject vchTemplate, UnmarshallingContext context) {
        for (String field : NORMAL_COMBO) {
            vchTemplate.set(field, context.unmarshall("combo", getElementByName(children, field)));
        }
    }

    @Override
    public String getType() {
        // The entity key, used for metadata lookup on import and passed to super.marshal on
        // export.
        return "ai_vchtemplate";
    }
}
