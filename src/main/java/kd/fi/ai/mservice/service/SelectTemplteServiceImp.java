/*
 * Works out which voucher templates apply to a set of bills and whether the user still has to
 * choose among them. getSelectTemplate loads the candidate templates and records every id under
 * "AllTempIDS". addTempId then groups the template ids by book type and adds them to "useTemp".
 * After that, checkTempId trims "useTemp", may add "moreType", and removes the selection keys when
 * one or no template is left. getNewSelectVchtemplate finds the entity's isselecttemp flag in
 * ai_dapconfig before calling it, and getIsSineleTem reports whether any of the given templates
 * uses the Single union type.
 */
package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.mservice.service.helper.SelectTemplateUtil;
import kd.fi.ai.service.SelectTemplteService;
import kd.fi.v2.fah.dao.biz.ExtDataModelHelper;

public class SelectTemplteServiceImp implements SelectTemplteService {

    /**
     * Always returns an empty list; entityname is not read.
     */
    @Override
    public List<Object> getSelectSource(String entityname) {
        List<Object> ids = new ArrayList<>();
        return ids;
    }

    @Override
    public Map<Object, List<Object>> getSelectSource(String entityname, Collection<Object> ids) {
        // Same as the three-argument overload with isValidBills set to true.
        return getNewSelectVchtemplate(entityname,ids,true);
    }

    /**
     * A template with no book types goes into booktypeEmptyTmpids by its parsed id; otherwise its
     * id is added under each book type and once to useTemp, e.g. template 7 with books 1 and 2
     * gives {1:[7], 2:[7]} and useTemp [7].
     */
    private void addTempId(Map<Long, List<Object>> typeAndTempId, Map<Object, List<Object>> map, DynamicObject load, VCHTemplate vchTemplate, List<Long> booktypeEmptyTmpids) {
        List<Long> bookTypeIds = vchTemplate.getBookTypeIds();
        if (bookTypeIds.isEmpty()) {
            booktypeEmptyTmpids.add(Long.valueOf(vchTemplate.getId()));

        } else {
            for (Long bookTypeId : bookTypeIds) {
                if (typeAndTempId.get(bookTypeId) != null) {
                    typeAndTempId.get(bookTypeId).add(load.get("id"));
                } else {
                    typeAndTempId.put(bookTypeId, new ArrayList<>(Collections.singletonList(load.get("id"))));
                }
            }
            // Needs the "useTemp" list that getSelectTemplate puts in the map before the loop.
            map.get("useTemp").add(load.get("id"));
        }
    }

    /**
     * With books 1:[A,B] and 2:[C], and no book-type-free templates, C is removed from useTemp
     * [A,B,C], leaving [A,B] with moreType [C]. If any template lacks book types, nothing is
     * removed, and those ids are added once each.
     */
    private void checkTempId(Map<Long, List<Object>> typeAndTempId, Map<Object, List<Object>> map, List<Long> booktypeEmptyTmpids) {
        List<Object> tempIds = new ArrayList<>();
        for (Map.Entry<Long, List<Object>> entry : typeAndTempId.entrySet()) {
            if (entry.getValue().size() <= 1 && booktypeEmptyTmpids.isEmpty()) {
                tempIds.addAll(entry.getValue());
            }
        }
        map.get("useTemp").removeAll(tempIds);
        for (Long id : booktypeEmptyTmpids) {
            if (!map.get("useTemp").contains(id)) {
                map.get("useTemp").add(id);
            }
        }
        // moreType is only set when two or more candidates remain.
        if (map.get("useTemp").size() > 1) {
            map.put("moreType", tempIds);
        }
        // Zero or one candidate leaves nothing to choose, so all three selection keys go;
        // AllTempIDS stays.
        if (map.get("useTemp").size() == 1 || map.get("useTemp").isEmpty()) {
            clearSelectInfo(map);
        }
    }

    public void clearSelectInfo(Map<Object, List<Object>> map) {
        map.remove("useTemp");
        map.remove("moreType");
        map.remove("selectId");
    }

    @Override
    public Set<Object> getAllValidTemplateIds(String entityname, Collection<Object> ids) {
        // Null from the util gives null here rather than an empty set.
        DynamicObject[] vchtemplate = SelectTemplateUtil.getTemplateToList(entityname, ids, "id,fxml");
        if (vchtemplate != null) {
            return Stream.of(vchtemplate).map(d -> d.get("id")).collect(Collectors.toSet());
        }
        return null;
    }

    @Override
    public Map<Object, List<Object>> getSelectSource(String entityname, Collection<Object> ids, Boolean ispreview) {
        // ispreview is passed as the isselecttemp switch, with isValidBills true.
        return getSelectTemplate(entityname, ids, ispreview, true);
    }

    private Map<Object, List<Object>> getSelectTemplate(String entityname, Collection<Object> ids, Boolean isselecttemp, Boolean isValidBills) {
        // The result's length is read directly below, so this lookup must not return null.
        DynamicObject[] vchtemplate = SelectTemplateUtil.getNewTemplateToList(entityname, ids, "id,fxml", isValidBills);
        Map<Object, List<Object>> map = new HashMap<>();
        map.put("useTemp", new ArrayList<>());
        map.put("selectId", new ArrayList<>(ids));
        List<Object> allids = new ArrayList<>(vchtemplate.length);
        map.put("AllTempIDS", allids);
        Map<Long, List<Object>> typeAndTempId = new HashMap<>();
        List<Long> booktypeEmptyTmpids = new ArrayList<>(vchtemplate.length);
        for (DynamicObject load : vchtemplate) {
            allids.add(load.get("id"));
            String toJson = load.getString("fxml");
            VCHTemplate vchTemplate = null;
            // If any template fails to parse, the map is returned at once: useTemp holds only the
            // earlier templates, checkTempId is skipped, and the selection keys stay whatever
            // isselecttemp is.
            try {
                vchTemplate = DapCache.getTemplate(load.getLong("id"), toJson);
                // The id is copied onto the template so addTempId can read it back through getId.
                vchTemplate.setId(load.getString("id"));
            } catch (Exception e) {
                return map;
            }
            addTempId(typeAndTempId, map, load, vchTemplate, booktypeEmptyTmpids);
        }
        checkTempId(typeAndTempId, map, booktypeEmptyTmpids);
        // With selection off, only AllTempIDS is left in the map.
        if (!isselecttemp) {
            clearSelectInfo(map);
        }
        return map;
    }

    @Override
    public Boolean getIsSineleTem(Collection<Object> ids) {
        return isCotainOneToOneTemp(new ArrayList<>(ids));
    }

    /**
     * Deserializes each loaded template with its localized content and stops at the first one of
     * Single union type; an empty id list gives false.
     */
    private boolean isCotainOneToOneTemp(List<Object> list) {
        DynamicObject[] templates = BusinessDataServiceHelper.load(
                "ai_vchtemplate",
                "name,fxml,fxmllang",
                new QFilter("id", "in", list).toArray()
        );
        for (DynamicObject vchTemplateinfo : templates) {
            String json = vchTemplateinfo.getString("fxml");
            ILocaleValue<String> langJsons = (ILocaleValue<String>) vchTemplateinfo.get("fxmllang");
            VCHTemplate vchTemplate = null;
            vchTemplate = VCHTemplate.deserializeFromString(json, langJsons);
            if(vchTemplate.getUnionType()== GLVoucherUnionType.Single){
                return true;
            }
        }
        return false;
    }

    @Override
    public Map<Object, List<Object>> getNewSelectVchtemplate(String entityname, Collection<Object> ids, Boolean isValidBills) {
        List<QFilter> qFilters = new ArrayList<>(2);
        if ("ai_event".equals(entityname)) {
            // The first id alone decides the model and bill type, so ids must not be empty. When
            // the resolved bill type is not ai_event, entityname is replaced by it and passed on
            // to the template lookup as well.
            ExtDataModelHelper.ModelIdAndBillType modelIdAndBillType = ExtDataModelHelper.queryModelIdAndBillType(ids.iterator().next());
            if ("ai_event".equals(modelIdAndBillType.getBillType())) {
                qFilters.add(new QFilter("eventclass.id", "=", modelIdAndBillType.getModelId()));
                qFilters.add(new QFilter("billentity", "=", "ai_eventclass"));
            } else {
                qFilters.add(new QFilter("billentity", "=", modelIdAndBillType.getBillType()));
                entityname = modelIdAndBillType.getBillType();
            }
        } else {
            qFilters.add(new QFilter("billentity", "=", entityname));
        }
        DynamicObject config = QueryServiceHelper.queryOne("ai_dapconfig", "isselecttemp", qFilters.toArray(new QFilter[0]));
        // With no config row, selection is treated as off.
        boolean isselecttemp = config != null && config.getBoolean("isselecttemp");
        return getSelectTemplate(entityname, ids, isselecttemp, isValidBills);
    }

}
