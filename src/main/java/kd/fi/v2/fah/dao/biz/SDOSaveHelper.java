/*
 * Persists a tree of simple dynamic objects, a parent row plus nested collection entries, by
 * running batched SQL per database table. Primary keys are filled first: setPks draws one sequence
 * id per object at each level and recurses into every entry collection, so child rows can later
 * read their parent's key. addInsertParamsMap then walks the type tree and gathers, per table, one
 * parameter row per object from its non-db-ignored simple properties, with the parent's key
 * appended for non-root tables. The collected per-table batches are finally sorted by level and
 * each non-empty one is sent to DB.executeBatch on its own route.
 */
package kd.fi.v2.fah.dao.biz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.util.CollectionUtils;
import kd.fi.v2.fah.models.dynamic.SdoDBInsertParams;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicCollectionProperty;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObject;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObjectType;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicProperty;
import kd.fi.v2.fah.models.dynamic.SimpleEntityPropertyCollection;
import kd.fi.v2.fah.utils.StringUtils;

public class SDOSaveHelper {

    public static void save(SimpleDynamicObject sdo) {
        save(sdo, false);
    }

    /**
     * When appendEntries is true, every params entry whose getRoot() is true is skipped, so only
     * the tables of entry types are written.
     */
    public static void save(SimpleDynamicObject sdo, boolean appendEntries) {
        if (null == sdo) return;
        setPks(sdo);
        Map<String, SdoDBInsertParams> insertParams = transInsertParams(sdo);
        List<SdoDBInsertParams> sdoDBInsertParamsList = new ArrayList<>(insertParams.values());
        // List.sort is stable, so params with equal levels keep the table-name order that the
        // TreeMap produced.
        sdoDBInsertParamsList.sort(Comparator.comparing(SdoDBInsertParams::getLevel));
        for (SdoDBInsertParams p : sdoDBInsertParamsList) {
            if (appendEntries  && p.getRoot()) continue;

            String dbRoute = p.getDbRoute();
            String sql = p.getSql();
            List<Object[]> paramsList = p.getParamsList();
            executeBatch(dbRoute, sql, paramsList);
        }
    }

    private static void executeBatch(String dbRoute, String sql, List<Object[]> paramsList) {
        // A null or empty row list returns without touching the database.
        if (CollectionUtils.isEmpty(paramsList)) return;

        DB.executeBatch(new DBRoute(dbRoute), sql, paramsList);
    }

    /**
     * Every object in sdoList is read through the one type dt, so all of them must share that
     * type; ids and rows for the whole list are built in one pass per table.
     */
    public static void saveBatch(SimpleDynamicObjectType dt, List<SimpleDynamicObject> sdoList) {
        setPks(dt, sdoList.toArray(new SimpleDynamicObject[]{}));
        Map<String, SdoDBInsertParams> insertParams = transInsertParams(dt, sdoList);
        List<SdoDBInsertParams> sdoDBInsertParamsList = new ArrayList<>(insertParams.values());
        sdoDBInsertParamsList.sort(Comparator.comparing(SdoDBInsertParams::getLevel)
                                                                 .thenComparing(SdoDBInsertParams::getTableName));
        for (SdoDBInsertParams p : sdoDBInsertParamsList) {
            String dbRoute = p.getDbRoute();
            String sql = p.getSql();
            List<Object[]> paramsList = p.getParamsList();
            if (CollectionUtils.isEmpty(paramsList)) continue;
            executeBatch(dbRoute, sql, paramsList);
        }
    }

    private static void setPks(SimpleDynamicObject sdo) {
        if (null == sdo) return;
        setPks(sdo.getDynamicObjectType(), sdo);
    }

    /**
     * A type with no table name returns before any ids are drawn, so neither this level nor its
     * nested entries receive keys. Exactly sdos.length ids are fetched, but the index advances
     * only when a key is still null: with 3 objects where the second already has a key, ids[0]
     * goes to the first, ids[1] to the third, and ids[2] stays unused.
     */
    private static void setPks(SimpleDynamicObjectType dt, SimpleDynamicObject... sdos) {
        if (null == sdos) return;

        if (StringUtils.isEmpty( dt.getTableName())) return;

        Long[] ids = getIds(dt.getTableName(), dt.getDbRouteKey(), sdos.length);

        int i = 0;
        for (SimpleDynamicObject  sdo: sdos) {
            SimpleDynamicProperty pk = dt.getPK();
            if(null == pk.getValueFast(sdo)) pk.setValueFast(sdo, ids[i++]);
            SimpleEntityPropertyCollection props = dt.getProps();
            List<SimpleDynamicCollectionProperty> collectionPropertyList = props.getCollectionProperties();
            for (SimpleDynamicCollectionProperty collectionProperty : collectionPropertyList) {
                SimpleDynamicObject[] entries = sdo.getEntries(collectionProperty);
                setPks(collectionProperty.getCollectionItemPropertyType(), entries);
            }
        }
    }

    /**
     * Reads count sequence values for the table through a SequenceReader on the given route; the
     * result array has length count.
     */
    public static Long[] getIds(String tableName, String routeKey, int count) {
        SequenceReader sReader = new SequenceReader(new DBRoute(routeKey));
        return sReader.getSequences(new Long[count], tableName,(count));
    }

    private static Map<String, SdoDBInsertParams> transInsertParams(SimpleDynamicObject sdo) {
        return transInsertParams(sdo.getDynamicObjectType(), Collections.singletonList(sdo));
    }

    private static Map<String, SdoDBInsertParams> transInsertParams(SimpleDynamicObjectType dt, List<SimpleDynamicObject> sdoList) {
        // Keyed by table name, so all rows for one table share one params object and iteration
        // runs in table-name order.
        Map<String, SdoDBInsertParams> sdoDBInsertParamsMap = new TreeMap<>();
        addInsertParamsMap(sdoDBInsertParamsMap, dt, sdoList);
        return sdoDBInsertParamsMap;
    }

    /**
     * Called recursively for each entry type, so the map ends up with one entry per table in the
     * whole type tree. Route, table, parent and columns are overwritten on every call, while the
     * rows are appended.
     */
    private static void addInsertParamsMap(Map<String, SdoDBInsertParams> sdoDBInsertParamsMap, SimpleDynamicObjectType dynamicObjectType, List<SimpleDynamicObject> simpleDynamicObjectList) {
        String tableName = dynamicObjectType.getTableName();
        String dbRouteKey = dynamicObjectType.getDBRouteKey();
        SdoDBInsertParams sdoDBInsertParams = sdoDBInsertParamsMap.computeIfAbsent(tableName, k -> new SdoDBInsertParams());
        sdoDBInsertParams.setDbRoute(dbRouteKey);
        sdoDBInsertParams.setTableName(tableName);
        sdoDBInsertParams.setParentDT(dynamicObjectType.getParent());
        sdoDBInsertParams.setColnums(dynamicObjectType.getProps().getSimpleProperties().stream()
                                                        .filter(p -> !p.isDbIgnore()).collect(Collectors.toList()));

        getParamsList(sdoDBInsertParams, simpleDynamicObjectList);

        List<SimpleDynamicCollectionProperty> collectionProperties = dynamicObjectType.getProps()
                                                                                                        .getCollectionProperties();
        if (null==collectionProperties || collectionProperties.isEmpty()) return;

        for (SimpleDynamicCollectionProperty collectionProperty : collectionProperties) {
            SimpleDynamicObjectType entryType = collectionProperty.getCollectionItemPropertyType();
            // Entry types without a table name are skipped together with everything nested below
            // them.
            if (StringUtils.isEmpty(entryType.getTableName())) continue;
            SdoDBInsertParams entrySdoDBInsertParams =
                    sdoDBInsertParamsMap.computeIfAbsent(entryType.getTableName(), k -> new SdoDBInsertParams());
            // The recursive call below sets these fields again from entryType itself, including
            // its own route key.
            entrySdoDBInsertParams.setDbRoute(dbRouteKey);
            entrySdoDBInsertParams.setTableName(entryType.getTableName());
            entrySdoDBInsertParams.setParentDT(entryType.getParent());
            entrySdoDBInsertParams.setColnums(entryType.getProps().getSimpleProperties().stream()
                                                      .filter(p -> !p.isDbIgnore()).collect(Collectors.toList()));

            // Flattens the entries of all parents into one list, so each entry table receives a
            // single batch however many parents there are.
            List<SimpleDynamicObject> allEntries = getAllEntries(collectionProperty, simpleDynamicObjectList);
            addInsertParamsMap(sdoDBInsertParamsMap, entryType, allEntries);
        }
    }

    private static List<SimpleDynamicObject> getAllEntries(SimpleDynamicCollectionProperty collectionProperty,
                                                           List<SimpleDynamicObject> parentList) {
        if (CollectionUtils.isEmpty(parentList)) return Collections.emptyList();
        List<SimpleDynamicObject> allEntries = new ArrayList<>(16);
        for (SimpleDynamicObject parent : parentList) {
            SimpleDynamicObject[] entries = parent.getEntries(collectionProperty);
            allEntries.addAll(Arrays.asList(entries));
        }
        return allEntries;
    }

    /**
     * Builds one Object[] per object, with slots in the same order as the params' column list. A
     * non-root table gets one extra trailing slot for the parent's primary key: with 3 columns the
     * array has length 4, and index 3 holds the parent key. The rows are appended to the params'
     * existing list, so calls for the same table accumulate.
     */
    private static void getParamsList(SdoDBInsertParams sdoDBInsertParams, List<SimpleDynamicObject> simpleDynamicObjects) {
        List<SimpleDynamicProperty> colnums = sdoDBInsertParams.getColnums();
        int colnumSize = sdoDBInsertParams.getRoot() ?  colnums.size() : (colnums.size()+1);
        List<Object[]> paramsList = new ArrayList<>(simpleDynamicObjects.size());
        for (int dataIndex = 0; dataIndex < simpleDynamicObjects.size(); dataIndex++)
            paramsList.add(new Object[colnumSize]);

        for (int colnumIndex = 0; colnumIndex < colnums.size(); colnumIndex++) {
            SimpleDynamicProperty prop = colnums.get(colnumIndex);
            for (int dataIndex = 0; dataIndex < simpleDynamicObjects.size(); dataIndex++) {
                Object value = prop.getValueFast(simpleDynamicObjects.get(dataIndex));
                paramsList.get(dataIndex)[colnumIndex] = getDBDefaultValue(value, prop.getPropertyType());
            }
        }
        // This relies on setPks having run first; otherwise the parent key read here may still be
        // null.
        if (!sdoDBInsertParams.getRoot()) {
            for (int dataIndex = 0; dataIndex < simpleDynamicObjects.size(); dataIndex++) {
                paramsList.get(dataIndex)[colnumSize -1] = simpleDynamicObjects.get(dataIndex).getParent().getPkValue();
            }
        }

        sdoDBInsertParams.getParamsList().addAll(paramsList);
    }

    /**
     * Replaces a null with a column default: a String or ILocaleString becomes a single space, a
     * boolean or Boolean becomes false, and any other type stays null. For example, a null Integer
     * is returned as null, while a null String is returned as " ".
     */
    private static Object getDBDefaultValue(Object value, Class<?> propertyType) {
        if (null != value) return value;

        if (String.class.equals(propertyType) || ILocaleString.class.equals(propertyType)) return " ";
        if (boolean.class == propertyType || Boolean.class == propertyType) return false;

        return null;
    }

}
