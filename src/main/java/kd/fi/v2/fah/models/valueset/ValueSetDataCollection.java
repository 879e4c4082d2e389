package kd.fi.v2.fah.models.valueset;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.models.modeling.base.BasePropModelCfg;

/**
 * A value set: head properties and all its lines.
 */
public class ValueSetDataCollection extends BasePropModelCfg {

    protected Boolean enable;

    protected Date createtime;

    protected Long creator;

    protected Date modifytime;

    /**
     * Transient, so the field definition is not serialized with the value set.
     */
    protected transient FlexFieldGrpCfg meta;

    /**
     * getDataCol returns this list itself, so lines are added and removed through it.
     */
    protected ArrayList<SingleValueSetData> dataCol = new ArrayList<>();

    public ValueSetDataCollection(Long id, String number, String name, FlexFieldGrpCfg meta, Date createtime,
                                  Date modifytime, Boolean enable) {
        super(id, number, name);
        this.meta = meta;
        this.createtime = createtime;
        this.modifytime = modifytime;
        this.enable = enable;
    }

    public FlexFieldGrpCfg getMeta() {
        return meta;
    }

    public ArrayList<SingleValueSetData> getDataCol() {
        return dataCol;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    /**
     * Only columns that have a value are listed, so a statement and its parameters built from this
     * map always line up.
     *
     * @return property key -> {DB column, value}
     */
    public LinkedHashMap<String, Object[]> getProps() {
        // The put order is the column order; a null field drops both column and value, so a value
        // set without creator gives eight entries instead of nine.
        LinkedHashMap<String, Object[]> result = new LinkedHashMap<>(12);
        putProp(result, "id", "fid", id);
        putProp(result, "number", "fnumber", number);
        putProp(result, "name", "fname", name);
        putProp(result, "description", "fdescription", description);
        putProp(result, "creator", "fcreatorid", creator);
        putProp(result, "createtime", "fcreatetime", createtime);
        putProp(result, "modifytime", "fmodifytime", modifytime);
        putProp(result, "enable", "fenable", enable);
        // fstrucid takes the meta id; without a meta, or with a null id, the column is left out.
        putProp(result, "meta", "fstrucid", meta != null ? meta.getId() : null);
        return result;
    }

    private static void putProp(LinkedHashMap<String, Object[]> props, String key, String column, Object value) {
        if (value != null) {
            props.put(key, new Object[]{column, value});
        }
    }
}
