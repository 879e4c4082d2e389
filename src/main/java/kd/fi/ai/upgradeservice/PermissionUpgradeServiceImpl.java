/*
 * Grants users new permission items wherever they already hold a given existing item.
 * addPermItemsByExistPermItem runs processUserPerm. That method collects parent user-permission
 * ids that hold the existing item in T_PERM_USERPERMDETAIL and drops those whose user and org
 * appear in t_perm_disfunperm for that item. For each new item it then inserts detail rows for the
 * parents that lack it, copying user and dimension data read through the perm_userperm entity.
 * splitSet keeps those entity queries to 10000 ids each, and the permission cache is cleared once
 * all inserts finish.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.permUserperm;

public class PermissionUpgradeServiceImpl {

    /**
     * 根据用户已经有的权限，补充到该用户对应的权限明细中
     * @param existPermItemID 已有权限的权限功能点
     * @param existEntityTypeID 已有权限的权限实体编码
     * @param existAppID 已有权限的业务应用ID
     * @param newEntityTypeID 新增权限的权限实体编码
     * @param newAppID 新增权限的业务应用ID
     * @param newPermItemIds 新增权限
     */
    public void addPermItemsByExistPermItem(String existPermItemID, String existEntityTypeID, String existAppID,
                                            String newEntityTypeID,String newAppID, List<String> newPermItemIds) {
        // 从已有权限点，添加权限到新的权限点下
        processUserPerm(existPermItemID, existEntityTypeID, existAppID, newEntityTypeID,newAppID,newPermItemIds);
        // Runs only after every insert, so later permission reads see the new detail rows rather
        // than cached results.
        PermissionServiceHelper.clearAllCache();
    }


    /**
     * The parent set is computed once; each new item then gets its own difference, entity lookup,
     * id generation and batched insert.
     */
    private void processUserPerm(String existPermItemID, String existEntityTypeID, String existAppID, String newEntityTypeID, String newAppID, List<String> newPermItemIds) {

        String hasPermSql="select p.fid as fid from t_perm_userperm as p inner join t_perm_disfunperm as d on p.fuserid=d.fuserid and p.forgid=d.forgid where d.fpermitemid=? and d.fentitytypeid=? and d.fbizappid=?;";
        // Parents whose user and org pair has a t_perm_disfunperm row for the existing item; they
        // are subtracted from the candidates below.
        Set<String> noPermParentIds= DB.query(DBRoute.permission, hasPermSql, new Object[]{existPermItemID, existEntityTypeID,existAppID}, r->{
            Set<String> ids = new HashSet<>(16);
            while (r.next()){
                ids.add(r.getString("fid"));
            }
            return ids;
        });


        // The detail fid is the parent user-permission id, so this yields every parent that
        // currently holds the existing item.
        String permDetailSql="select fid from T_PERM_USERPERMDETAIL where fpermitemid=? and fentitytypeid=? and fbizappid=?;";
        Set<String> parentIds= DB.query(DBRoute.permission, permDetailSql, new Object[]{existPermItemID, existEntityTypeID,existAppID}, r->{
            Set<String> ids = new HashSet<>(32);
            while (r.next()){
                String fid = r.getString("fid");

                ids.add(fid);
            }
            return ids;
        });

        // 存在这种，在单位级 没有权限的情况下，在账簿还是有权限的
        parentIds.removeAll(noPermParentIds);




        String insertDetailSql="INSERT INTO T_PERM_USERPERMDETAIL(FID,FENTRYID,FSEQ,FCONTROLMODE,FPERMITEMID,FENTITYTYPEID,FBIZAPPID,FSOURCE,FBIZROLEID,FUSERID,FDIMTYPE,FDIMID,FISINCLUDESUB) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);";

        for (String newPermItemID : newPermItemIds) {
            // 找出已经有新权限点的ID
            Set<String> hadPermIds = getHadPermIds(newEntityTypeID, newAppID, newPermItemID, "select fid from T_PERM_USERPERMDETAIL where FPERMITEMID=? and fentitytypeid=? and fbizappid=?;",32);

            // Copied so the shared parent set stays intact for the next new item; e.g. parents
            // {A,B,C} with B already holding the item leave {A,C}.
            Set<String> realIds = new HashSet<>(parentIds);
            realIds.removeAll(hadPermIds);

            int pidSize = realIds.size();

            // Keyed by parent id; if the entity returns several entry rows for one id, the last
            // row read wins.
            HashMap<String, permUserperm> map = new HashMap<>(8);
            // Chunks of at most 10000 ids bound each "in" filter; 25000 ids become queries of
            // 10000, 10000 and 5000.
            List<Set<String>> all_task_billids = splitSet(realIds, 10000);
            for (Set<String> ids : all_task_billids) {

                QFilter IdFilter = new QFilter("id", "in", ids);
                try (DataSet set = QueryServiceHelper.queryDataSet("kd.fi.ai.upgradeservice.PermissionUpgradeServiceImpl",
                        "perm_userperm", "id,entryentity.dim_id dimid,entryentity.dim_type dimtype,entryentity.userfield userid ,entryentity.includesub includesub", new QFilter[]{IdFilter}, null)) {
                    for (Row row : set) {
                        permUserperm userperm = new permUserperm();
                        userperm.setId(row.getString("id"));
                        userperm.setDimid(row.getLong("dimid"));
                        userperm.setDimtype(row.getString("dimtype"));
                        userperm.setIncludesub(row.getString("includesub"));
                        userperm.setUserfield(row.getLong("userid"));
                        map.put(row.getString("id"), userperm);
                    }
                }

            }

            // Drops ids the entity query did not return, so every pid below has a map entry and
            // pidSize equals the number of entry ids generated.
            realIds.retainAll(map.keySet());
            pidSize = realIds.size();

            List<Object[]> paramCache = new ArrayList<>(32);
            int i = 0;
            String[] entryIds = genStringIds("T_PERM_USERPERMDETAIL", pidSize);

            if (map.isEmpty()) {
                continue;
            }

            // Each pid is in map, since pids whose perm_userperm row was not returned were
            // dropped from realIds above.
            for (String pid : realIds) {
                permUserperm userperm = map.get(pid);
                Long userid = userperm.getUserfield();
                String type = userperm.getDimtype();
                Long dimid = userperm.getDimid();
                // Becomes "1" only when includesub equals the text "true"; any other value, null
                // included, gives "0".
                String flag = "true".equals(userperm.getIncludesub()) ? "1" : "0";

                // Order matches insertDetailSql: parent id as FID, a fresh FENTRYID, FSEQ 0,
                // FCONTROLMODE 10, the new item, entity type and app, FSOURCE 1, FBIZROLEID 0,
                // then user, dimension type, dimension id and flag.
                Object[] param = new Object[]{pid, entryIds[i], 0, 10, newPermItemID, newEntityTypeID, newAppID, 1, 0, userid, type, dimid, flag};
                paramCache.add(param);
                // Flushes every 1000 rows and at the last row; 2500 pids give batches of 1000,
                // 1000 and 500, and clearing after each keeps rows from being sent twice.
                if (++i % 1000 == 0 || i == pidSize) {

                    batchExecute(insertDetailSql, paramCache);
                    paramCache.clear();
                }
            }

        }




    }







    private void batchExecute(String sql,List<Object[]> paramCache){
       DB.executeBatch(DBRoute.permission,sql,paramCache);
    }


    private String[] genStringIds(String tableName,int pidSize){
        return DB.genStringIds(tableName,pidSize);
    }

    /**
     * Parameters are bound as item, entity type, app, so the passed SQL must use that placeholder
     * order.
     */
    private Set<String> getHadPermIds(String newEntityTypeID, String newAppID, String newPermItemID, String sql,int initialCapacity) {
        return DB.query(DBRoute.permission, sql, new Object[]{newPermItemID, newEntityTypeID, newAppID}, r -> {
            Set<String> ids=new HashSet<>(initialCapacity);
            while (r.next()) {
                String fid = r.getString("fid");
               ids.add(fid);
            }
            return ids;
        });
    }


    /**
     * 分割set集合
     * @param ids set 集合
     * @param batchSize 集合大小
     * @return list set，元素为一组的set
     *
     */
    public static List<Set<String>> splitSet(Set<String> ids, int batchSize) {
        // Walks the set once while counting; an empty set yields an empty list.
        List<Set<String>> result=new ArrayList<>(8);
        int i=0;
        Set<String> data = new HashSet<>(batchSize);
        for (String id : ids) {
            i++;
            data.add(id);
            // The size check flushes the final partial chunk; 7 ids with batchSize 3 give chunks
            // of 3, 3 and 1. Each chunk is copied before data is cleared.
            if(i%batchSize == 0 || i == ids.size()){
                result.add(new HashSet<>(data));
                data.clear();
            }
        }
        return result;
    }


}
