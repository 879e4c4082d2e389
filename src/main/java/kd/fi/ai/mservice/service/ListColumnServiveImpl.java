/*
 * Supplies the compare options for the voucher-number list column and turns the option a user
 * picks into a filter on bill ids. Only that column gets options: equal, to-generate and
 * not-generate. For the equal option, search finds the matching gl_voucher ids by bill number and
 * then collects source bill ids from t_ai_daptracker in batches. For the other two options, it
 * builds a subquery on an entity table named from the entity alias, if that table exists. Any
 * other column or compare id gets null from search.
 */
package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.list.column.ComboSearchValue;
import kd.bos.list.column.CompareSearchValue;
import kd.bos.list.column.ListColumnComboItem;
import kd.bos.list.column.ListColumnCompare;
import kd.bos.list.column.ListColumnCompareService;
import kd.bos.list.column.ListColumnCompares;
import kd.bos.list.column.ListColumnMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.ExceedShardingQueryLimit;

import org.apache.commons.collections4.ListUtils;

public class ListColumnServiveImpl implements ListColumnCompareService {
    /**
     * Compare ids that search reads back through getCompareId; "67" is also matched as a literal
     * there.
     */
    private static final String NOGEN = "69";
    private static final String TOGEN = "68";
    private static final String EQUAL = "67";

    @Override
    public ListColumnCompares getListColumnCompares(ListColumnMeta listColumnMeta) {
        List<ListColumnComboItem> columnComboItems=new ArrayList<>(10);
        // Any other column gets an empty ListColumnCompares, so it shows no options.
        if(listColumnMeta==ListColumnMeta.VoucherNoListColumn){
            columnComboItems.add(new ListColumnCompare(EQUAL,new LocaleString(ResManager.loadKDString("等于", "ListColumnServiveImpl_0", "fi-ai-mservice", new Object[0]))));
            ListColumnCompare noGen=new ListColumnCompare(TOGEN,new LocaleString(ResManager.loadKDString("待生成", "ListColumnServiveImpl_1", "fi-ai-mservice", new Object[0])));
            // search ignores the typed values for both state options, and these two get input
            // control type -1 while the equal option keeps its default.
            noGen.setInputCtlType(-1);
            columnComboItems.add(noGen);
            ListColumnCompare toGen=new ListColumnCompare(NOGEN,new LocaleString(ResManager.loadKDString("不生成", "ListColumnServiveImpl_2", "fi-ai-mservice", new Object[0])));
            toGen.setInputCtlType(-1);
            columnComboItems.add(toGen);
        }
        return new ListColumnCompares(columnComboItems);
    }


    @Override
    public QFilter search(ComboSearchValue searchValue) {
        // Plain ComboSearchValue instances and other columns skip every branch and reach the final
        // null.
        if(searchValue.getListColumnMeta()==ListColumnMeta.VoucherNoListColumn&& searchValue instanceof CompareSearchValue){
            CompareSearchValue cv=(CompareSearchValue)searchValue;
            String cid=cv.getCompareId();
            List<String> values=cv.getValues();
            if("67".equals(cid)){
                // No typed voucher numbers means no filter at all, instead of a filter that
                // matches nothing.
                if(values==null||values.size()==0){
                    return null;
                }
                Set<Long> billids=new HashSet<>(8);
                // The lookups in this block skip the sharding query limit, and it is lifted again
                // when the try-with-resources closes.
                try(ExceedShardingQueryLimit es=ExceedShardingQueryLimit.create()){
                    es.setSkipExceedLimit(true);
                    List<Object> glVoucherids = QueryServiceHelper.queryPrimaryKeys("gl_voucher",
                            new QFilter[] {
                                    new QFilter("billno", "in", values)
                            }, null, -1);
                    if(glVoucherids!=null && glVoucherids.size()>0){
                        // query the tracker in batches of 999 voucher ids
                        List<List<Object>> pts = ListUtils.partition(glVoucherids, 999);
                        for(List<Object> gids:pts){
                            SqlBuilder sqlBuilder=new SqlBuilder();
                            sqlBuilder.append("select fsourcebillid from t_ai_daptracker where ");
                            sqlBuilder.appendIn(" fvoucherid", gids);
                            // Keeps only tracker rows whose bill type is this list's entity.
                            sqlBuilder.append(" and fbilltype = ?",searchValue.getEntityId());
                            queryBillIds(billids, sqlBuilder);
                        }
                    }
                }
                // Built even when billids is empty, for example when no voucher number matched.
                return new QFilter("id","in",billids);
            }
            else if(TOGEN.equals(cid)){
                String entityKey=searchValue.getEntityId();
                if(StringUtils.isNotBlank(entityKey)){
                    MainEntityType et=EntityMetadataCache.getDataEntityType(entityKey);
                    // The table name is the entity alias plus "_dapw", checked on the entity's own
                    // DB route; if the table is absent, control falls through to null.
                    String tableName=et.getAlias()+"_dapw";
                    if(DB.exitsTable(DBRoute.of(et.getDBRouteKey()),tableName)){
                        return QFilter.sqlExpress("id", "in", "select fsourcebillid from "+tableName);
                    }
                }
            }
            else if(NOGEN.equals(cid)){
                String entityKey=searchValue.getEntityId();
                if(StringUtils.isNotBlank(entityKey)){
                    MainEntityType et= EntityMetadataCache.getDataEntityType(entityKey);
                    // Same as to-generate, but the table uses the "_dapn" suffix.
                    String tableName=et.getAlias()+"_dapn";
                    if(DB.exitsTable(DBRoute.of(et.getDBRouteKey()),tableName)){
                        return QFilter.sqlExpress("id", "in", "select fsourcebillid from "+tableName);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs the tracker query on the "ai" route and adds every fsourcebillid to the caller's set;
     * try-with-resources closes the DataSet even if reading a row fails.
     */
    private void queryBillIds(Set<Long> billids, SqlBuilder sqlBuilder)
    {
        DataSet qd= DB.queryDataSet(this.getClass().getName(),DBRoute.of("ai"), sqlBuilder);
        try (DataSet q = qd) {
            Iterator<Row> it=q.iterator();
            while(it.hasNext()) {
                Row row = it.next();
                billids.add(row.getLong("fsourcebillid"));
            }
        }
    }
}
