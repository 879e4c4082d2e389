// Stand-in for the host platform: the store of entity and form designs (tables t_meta_entitydesign
// and t_meta_formdesign). Saving an entity design registers the entity with the stand-in's object
// store, which creates its tables; deleting it unregisters the entity.
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    /** Whether an entity design with this number exists. */
    public static boolean checkNumber(String number) {
        return DBStore.query("select 1 from t_meta_entitydesign where fnumber = ?", new Object[] { number }).hasNext();
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        DataSet ds = DBStore.query("select fid from " + table(category) + " where fnumber = ?", new Object[] { number });
        return ds.hasNext() ? ds.next().getString("fid") : null;
    }

    public static Object readMeta(String id, MetaCategory category) {
        DataSet ds = DBStore.query("select fid, fnumber, fdata from " + table(category) + " where fid = ?", new Object[] { id });
        if (!ds.hasNext()) {
            return null;
        }
        Row row = ds.next();
        if (category == MetaCategory.Entity) {
            return EntityMetadata.fromStoreSpec(row.getString("fid"), row.getString("fnumber"), JSON.parseObject(row.getString("fdata")));
        }
        FormMetadata form = new FormMetadata();
        form.setId(row.getString("fid"));
        form.setKey(row.getString("fnumber"));
        form.setEntityId(row.getString("fdata"));
        return form;
    }

    /**
     * Saves an entity design and its form design (a new id when they have none) and registers the
     * entity; returns the form id.
     */
    public static String save(EntityMetadata entity, FormMetadata form) {
        if (entity.getId() == null) {
            entity.setId(DB.genStringIds("t_meta_entitydesign", 1)[0]);
        }
        if (form.getId() == null) {
            form.setId(entity.getId());
        }
        JSONObject spec = entity.toStoreSpec();
        DBStore.execute("delete from t_meta_entitydesign where fid = ?", new Object[] { entity.getId() });
        DBStore.execute("insert into t_meta_entitydesign (fid, fnumber, fbizappid, fdata) values (?, ?, ?, ?)",
                new Object[] { entity.getId(), entity.getKey(), entity.getBizAppId(), spec.toJSONString() });
        DBStore.execute("delete from t_meta_formdesign where fid = ?", new Object[] { form.getId() });
        DBStore.execute("insert into t_meta_formdesign (fid, fnumber, fbizappid, fdata) values (?, ?, ?, ?)",
                new Object[] { form.getId(), form.getKey(), form.getBizAppId(), entity.getId() });
        EntityMetadataCache.register(entity.getKey(), spec);
        return form.getId();
    }

    /** Deletes the entity and form designs with this number and unregisters the entity. */
    public static void delete(String number) {
        DBStore.execute("delete from t_meta_entitydesign where fnumber = ?", new Object[] { number });
        DBStore.execute("delete from t_meta_formdesign where fnumber = ?", new Object[] { number });
        EntityMetadataCache.unregister(number);
    }

    private static String table(MetaCategory category) {
        return category == MetaCategory.Entity ? "t_meta_entitydesign" : "t_meta_formdesign";
    }
}
