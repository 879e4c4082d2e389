/*
 * Resolves an entry's account from an account mapping. The constructor compiles one handle per
 * factor map that has a factor, and these handles are shared by getVars and GetVchFldValue.
 * GetVchFldValue finds the mapping visible to the book's accounting org and reads each factor the
 * mapping's field rows name. It turns each value into a master id, then scans the mapping's rows,
 * which are queried once per mapping id and kept for the handle's lifetime. Calling Compile again
 * replaces the handles but keeps those cached rows.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AccountMapType;
import kd.fi.ai.AccountMapTypeFieldMapEntry;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * Account of an entry taken from an account mapping (ai_accountmaptype, account setting of source
 * type "mapping"). Each factor of the mapping is read from the bill (a field, or an expression
 * when the factor map names the entity of its value); the mapping row whose factors all equal the
 * bill's values gives the account. A factor value matches a row by its id or by its master id.
 */
public class AccountGetFromMapHandle extends AbstractGetValueHandle<Object> {

    private static final String MAP_ENTITY = "ai_accountmaptype";

    /**
     * Entity searched for a factor whose data type is not "0"; that field row's entity id is then
     * read as the assist group id.
     */
    private static final String ASSISTANT_DATA = "bos_assistantdata_detail";

    /**
     * Column alias under which each mapping row's account is selected and read back.
     */
    private static final String ACCOUNT_FIELD = "accfield";

    private final VchTplAccts vchTempAccts;

    /**
     * Handle of each factor, keyed by the factor (the entity id of the mapping's field map row).
     */
    private final Map<String, AbstractGetValueHandle<?>> asstFactorHandles = new LinkedHashMap<>();

    /**
     * Same objects as the expression entries of asstFactorHandles, kept apart so callers can reach
     * them through getAccGetFromMappingExpHandel.
     */
    private final List<AccGetFromMappingExpHandel> expHandles = new ArrayList<>(2);

    /**
     * Mapping rows read per mapping id; the mapping does not change during a build.
     */
    private final Map<Long, DynamicObjectCollection> mappingRows = new HashMap<>(2);

    public AccountGetFromMapHandle(ISingleTaskContext taskContext, VchTplAccts vchTempAccts) {
        super(taskContext);
        this.vchTempAccts = vchTempAccts;
        preCompile();
    }

    @Override
    public void Compile() {
        // Clearing first makes a repeated Compile replace the handles rather than add to them. A
        // factor that appears twice keeps its first position but takes the later handle.
        asstFactorHandles.clear();
        expHandles.clear();
        StringBuilder desc = new StringBuilder(ResManager.loadKDString("取科目映射：", "AccountGetFromMapHandle_0", "fi-ai-mservice"));
        for (VchTplAcctFactorMap factorMap : vchTempAccts.getFactorMaps()) {
            if (StringUtils.isBlank(factorMap.getFactor())) {
                continue;
            }
            if (StringUtils.isNotBlank(factorMap.getExpvalentity())) {
                AccGetFromMappingExpHandel expHandle = new AccGetFromMappingExpHandel(taskContext, factorMap);
                expHandles.add(expHandle);
                asstFactorHandles.put(factorMap.getFactor(), expHandle);
            } else {
                asstFactorHandles.put(factorMap.getFactor(), new AsstFactorHandle<Object>(taskContext, factorMap.getSourceFieldKey(), null));
            }
            // Only factors that were compiled are named, e.g. factors A and B give the prefix
            // followed by "A+B"; the trailing '+' is cut below.
            desc.append(factorMap.getFactor()).append('+');
        }
        if (desc.charAt(desc.length() - 1) == '+') {
            desc.setLength(desc.length() - 1);
        }
        description = desc.toString();
    }

    @Override
    public List<IVariableMode> getVars() {
        // A new list on every call, concatenating the factor handles' variables in factor order;
        // duplicates are kept.
        List<IVariableMode> vars = new ArrayList<>();
        for (AbstractGetValueHandle<?> handle : asstFactorHandles.values()) {
            vars.addAll(handle.getVars());
        }
        return vars;
    }

    /**
     * The mapped account id, or null when the mapping has no row for the bill's factor values.
     */
    @Override
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        long acctOrgId = taskContext.getBookInfo().getAcctOrgId();
        // The template stores the mapping's master id; a null or 0 result means the org sees no
        // such mapping.
        Long mapId = BaseDataLoader.getBaseDataByMasterId(MAP_ENTITY, vchTempAccts.getMappingid(), acctOrgId);
        if (mapId == null || mapId == 0L) {
            return null;
        }
        AccountMapType mapType = BaseDataLoader.loadAccountmaptype(taskContext.getBuildVchContext(), mapId);
        if (mapType == null) {
            return null;
        }
        // Per row field of the mapping: the bill's value as read and as master id.
        Map<String, Object> idValues = new LinkedHashMap<>(8);
        Map<String, Object> masterValues = new LinkedHashMap<>(8);
        for (AccountMapTypeFieldMapEntry fieldMap : mapType.getFieldMapEntrys()) {
            // Field rows whose entity id matches no compiled factor are skipped, so a factor
            // missing on either side takes no part in matching.
            AbstractGetValueHandle<?> handle = asstFactorHandles.get(fieldMap.getEntityid());
            if (handle == null || StringUtils.isBlank(fieldMap.getFieldkey())) {
                continue;
            }
            // Every "show" in the key is removed, e.g. "showf1" becomes "f1"; the stripped key is
            // both the map key and the column alias queried below.
            String fieldKey = fieldMap.getFieldkey().replace("show", "");
            Object value = handle.GetVchFldValue(fldProperties, sourceRow, extRow);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            idValues.put(fieldKey, value);
            String entity;
            Long groupId = null;
            // Comparing as text accepts both a number 0 and the text "0".
            if ("0".equals(String.valueOf(fieldMap.getDataType()))) {
                entity = fieldMap.getEntityid();
            } else {
                entity = ASSISTANT_DATA;
                groupId = toLong(fieldMap.getEntityid());
            }
            Object masterId = null;
            // A null value or a failed lookup leaves the master id null, so the row can still
            // match on the id as read.
            if (value != null) {
                try {
                    masterId = BaseDataLoader.loadAcctItemMasterID(taskContext.getBuildVchContext(), value, entity, acctOrgId, groupId);
                } catch (Exception e) {
                    masterId = null;
                }
            }
            masterValues.put(fieldKey, masterId);
        }
        // When no factor was read, no rows are queried and nothing matches.
        if (idValues.isEmpty()) {
            return null;
        }
        DynamicObjectCollection rows = mappingRows.computeIfAbsent(mapId, id -> loadMappingRows(id, idValues.keySet()));
        // The first matching row with a non-zero account wins; a matching row with an empty
        // account is passed over.
        for (DynamicObject row : rows) {
            if (matches(row, idValues, masterValues)) {
                Object account = row.get(ACCOUNT_FIELD);
                Long accountId = toLong(account instanceof DynamicObject ? ((DynamicObject) account).getPkValue() : account);
                if (accountId != null && accountId != 0L) {
                    return accountId;
                }
            }
        }
        return null;
    }

    /**
     * A row matches when every factor both sides have equals the bill's id or master id, and at
     * least one factor was compared.
     */
    private boolean matches(DynamicObject row, Map<String, Object> idValues, Map<String, Object> masterValues) {
        // Factors that are null or 0 on either side are not compared and so act as wildcards. For
        // example, bill {f1:10, f2:null} against row {f1:10, f2:7} skips f2 and matches on f1. A
        // row where every factor is skipped does not match.
        boolean compared = false;
        for (Map.Entry<String, Object> item : idValues.entrySet()) {
            Long rowValue = toLong(row.get(item.getKey()));
            Long idValue = toLong(item.getValue());
            if (rowValue == null || rowValue == 0L || idValue == null || idValue == 0L) {
                continue;
            }
            compared = true;
            // The master id is tried only when the id as read differs.
            if (!rowValue.equals(idValue) && !rowValue.equals(toLong(masterValues.get(item.getKey())))) {
                return false;
            }
        }
        return compared;
    }

    private DynamicObjectCollection loadMappingRows(Long mapId, Iterable<String> fieldKeys) {
        // For keys f1 and f2 this gives "entryentity.accfield accfield,entryentity.f1
        // f1,entryentity.f2 f2", one result row per mapping entry.
        StringBuilder select = new StringBuilder("entryentity.").append(ACCOUNT_FIELD).append(' ').append(ACCOUNT_FIELD);
        for (String fieldKey : fieldKeys) {
            select.append(",entryentity.").append(fieldKey).append(' ').append(fieldKey);
        }
        return QueryServiceHelper.query(MAP_ENTITY, select.toString(), new QFilter[]{new QFilter("id", "=", mapId)});
    }

    /**
     * Numbers go through longValue, so 12.9 becomes 12; blank or non-numeric text gives null,
     * never an exception.
     */
    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns the field itself, which Compile clears and refills.
     */
    public List<AccGetFromMappingExpHandel> getAccGetFromMappingExpHandel() {
        return expHandles;
    }

    public VchTplAccts getVchTempAccts() {
        return vchTempAccts;
    }

    public Map<String, AbstractGetValueHandle<?>> getAsstFactorHandles() {
        return asstFactorHandles;
    }

    /**
     * Called from the constructor so the handle is usable right after construction.
     */
    private void preCompile() {
        Compile();
    }
}
