/*
 * Holds one value-mapping record: its header (number, name, enable flag, creator and modifier,
 * organization, group, check status) and its mapping rows as SingleLineMappingData. It also keeps
 * sets of row serial numbers for added, updated and deleted rows. queryProps turns the header into
 * property-to-column pairs, getDataBySerialNumbers pairs up the rows of chosen serial numbers, and
 * needChangeHead compares the header with the row saved in t_fah_valmap_type. meta must be set
 * before queryProps is called.
 */
package kd.fi.v2.fah.models.mapping;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.MappingValueType;
import kd.fi.v2.fah.models.modeling.base.BasePropModelCfg;
import kd.fi.v2.fah.models.valueset.IValueSetMeta;

public class MappingDataCollection extends BasePropModelCfg {
    protected boolean enable;
    protected Date createtime;
    protected Long creator;
    protected Date modifytime;
    protected Long modifor;
    protected Long group;
    /**
     * Value-set structure metadata. It is transient, and queryProps writes its ID as fstrucid.
     */
    protected transient IValueSetMeta meta;
    protected Long orgid;
    protected String checkStatus;
    protected String pageId;//标识传到哪个页面
    /**
     * Serial numbers of added, updated and deleted rows. Each set starts empty and has the
     * Set<Integer> shape that getDataBySerialNumbers takes.
     */
    protected Set<Integer> addedSerialNums = new HashSet<Integer>(8);
    protected Set<Integer> updatedSerialNums = new HashSet<Integer>(8);
    protected Set<Integer> deletedSerialNums = new HashSet<Integer>(8);
    protected Map<String, Set<Integer>> deleteMap = new HashMap<>(8);
    protected boolean isEdit;//判断是否进入编辑状态

    /**
     * Mapping rows; several rows can share a serial number, and one of them may be the INPUT row.
     */
    protected List<SingleLineMappingData> dataCol = new ArrayList<>();

    public MappingDataCollection() {
    }

    public MappingDataCollection(Long id, String number, String name) {
        super(id, number, name);
    }

    public MappingDataCollection(Long id, String number, String name, IValueSetMeta meta, Boolean enable) {
        super(id, number, name);
        this.meta = meta;
        // enable is a Boolean auto-unboxed into the boolean field, so passing null throws
        // NullPointerException.
        this.enable = enable;
    }

    public MappingDataCollection(Long id, String number, String name, Boolean enable, Date createtime, Date modifytime, Long creator, Long modifor, String checkStatus, String description) {
        super(id, number, name);
        // The same unboxing applies here. meta is left null, so setMeta must be called before
        // queryProps.
        this.enable = enable;
        this.createtime = createtime;
        this.creator = creator;
        this.modifor = modifor;
        this.modifytime = modifytime;
        this.checkStatus = checkStatus;
        this.description = description;
    }

    public Long getGroup() {
        return group;
    }

    public void setGroup(Long group) {
        this.group = group;
    }

    public Long getOrgid() {
        return orgid;
    }

    public void setOrgid(Long orgid) {
        this.orgid = orgid;
    }

    public String getcheckStatus() {
        return checkStatus;
    }

    public void setcheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }

    public Long getModifor() {
        return modifor;
    }

    public void setModifor(Long modifor) {
        this.modifor = modifor;
    }

    public IValueSetMeta getMeta() {
        return meta;
    }

    public void setMeta(IValueSetMeta meta) {
        this.meta = meta;
    }

    public List<SingleLineMappingData> getDataCol() {
        return dataCol;
    }

    public void setDataCol(List<SingleLineMappingData> dataCol) {
        this.dataCol = dataCol;
    }

    public Set<Integer> getAddedSerialNums() {
        return addedSerialNums;
    }

    public void setAddedSerialNums(Set<Integer> addedSerialNums) {
        this.addedSerialNums = addedSerialNums;
    }

    public Set<Integer> getUpdatedSerialNums() {
        return updatedSerialNums;
    }

    public void setUpdatedSerialNums(Set<Integer> updatedSerialNums) {
        this.updatedSerialNums = updatedSerialNums;
    }

    public Set<Integer> getDeletedSerialNums() {
        return deletedSerialNums;
    }

    public void setDeletedSerialNums(Set<Integer> deletedSerialNums) {
        this.deletedSerialNums = deletedSerialNums;
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /**
     * Maps each header property name to a pair of {column name, current value}. The LinkedHashMap
     * keeps insertion order, so callers see the columns in the order listed. status is always
     * written as "C", and meta.getId() requires meta to be non-null.
     */
    public LinkedHashMap<String, Object[]> queryProps() {
        LinkedHashMap<String, Object[]> result = new LinkedHashMap<>(14);
        result.put("id", new Object[]{"fid", getId()});
        result.put("number", new Object[]{"fnumber", number});
        result.put("description", new Object[]{"fdescription", description});
        result.put("name", new Object[]{"fname", name});
        result.put("enable", new Object[]{"fenable", enable});
        result.put("createtime", new Object[]{"fcreatetime", createtime});
        result.put("creator", new Object[]{"fcreatorid", creator});
        result.put("modifor", new Object[]{"fmodifierid", modifor});
        result.put("modifytime", new Object[]{"fmodifytime", modifytime});
        result.put("meta", new Object[]{"fstrucid", meta.getId()});
        result.put("checkStatus", new Object[]{"fcheckstatus", checkStatus});
        result.put("status", new Object[]{"fstatus", "C"});
        result.put("org", new Object[]{"forgid", orgid});
        result.put("group", new Object[]{"fgroupid", group});
        return result;
    }

    public Map<Integer, PairTuple<SingleLineMappingData, SingleLineMappingData>> getDataBySerialNumbers(Set<Integer> serialNumList) {
        // The TreeMap keeps serial numbers ascending. For example, rows (2, INPUT), (2, other) and
        // (5, other) with the set {2, 5} give {2: (input, other), 5: (null, other)}.
        Map<Integer, PairTuple<SingleLineMappingData, SingleLineMappingData>> result = new TreeMap<>();
        for (SingleLineMappingData singleLineMappingData : dataCol) {
            // Rows whose serial number is not in the set are skipped, so a requested serial with
            // no rows gets no entry at all.
            if (!serialNumList.contains(singleLineMappingData.getSerialNumber())) {
                continue;
            }
            // 1 为源值行放在 key, 其余放在 value
            if (singleLineMappingData.getMapValueType() == MappingValueType.INPUT.getCode()) {
                // Both branches share one pair per serial number. If two non-INPUT rows carry the
                // same serial, the later one in dataCol replaces the earlier as the value; the
                // same holds for two INPUT rows and the key.
                result.computeIfAbsent(singleLineMappingData.getSerialNumber(), k -> new PairTuple(null, null)).setKey(singleLineMappingData);
            } else {
                result.computeIfAbsent(singleLineMappingData.getSerialNumber(), k -> new PairTuple(null, null)).setValue(singleLineMappingData);
            }
        }
        return result;
    }

    // 表头信息是否与数据库中已保存的不一致
    public Boolean needChangeHead() {
        // An unsaved collection (null or zero id) is never reported as changed.
        if (id == null || id == 0)
            return false;
        // Reads the saved header by primary key from the fi route. Only number, name, group,
        // organization and description are compared.
        String sql = "select fnumber,fname,fgroupid,forgid,fdescription from t_fah_valmap_type where fid = " + this.id;
        try (DataSet queryDataSet = DB.queryDataSet("kd.fi.v2.fah.models.mapping.MappingDataCollection", DBRoute.of("fi"), sql)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            // Returns true on the first differing column. If no row matches the id, the loop never
            // runs and the result is false.
            while (iterator.hasNext()) {
                Row row = iterator.next();
                // number and name call equals on this object's field, so a null number or name
                // throws NullPointerException; group, orgid and description compare null-safely.
                // group and orgid must box to the same type as the column values to compare equal.
                if (!this.number.equals(row.get("fnumber")))
                    return true;
                if (!this.name.equals(row.get("fname")))
                    return true;
                if (!Objects.equals(this.group, row.get("fgroupid")))
                    return true;
                if (!Objects.equals(this.orgid, row.get("forgid")))
                    return true;
                if (!Objects.equals(this.description, row.get("fdescription")))
                    return true;
            }
        }
        return false;
    }
}
