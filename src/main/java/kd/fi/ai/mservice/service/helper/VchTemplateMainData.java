/*
 * Builds, from one voucher template record, the source bill ids to match and the bill type key, a
 * serializable snapshot of the template settings used when matching bills: template id, book type
 * ids, organization field, filter expression, event class id, voucher date setting and account
 * table id. The constructor does all the work. It takes book types from the template's "booktype"
 * collection, or loads every id from t_bd_accountbookstype when that collection is empty. It then
 * deserializes the "fxml" text into a VCHTemplate and rewrites the organization and filter fields
 * to the bill's own fields when the template's source bill differs from billTypeKey. The getters
 * and setters only read and replace the stored fields.
 */
package kd.fi.ai.mservice.service.helper;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.util.FieldReplaceUtil;

public class VchTemplateMainData implements Serializable {

    private static final long serialVersionUID = 8445224199446026197L;

    private DynamicObject VchTemplate;

    private Long temId;

    private String bizOrgField;

    private VchTplExpression filterExpress;

    /**
     * Initial small set; the constructor either replaces it with the collected "booktype" ids or
     * fills it from the book type table, so it never stays empty unless that table is empty.
     */
    private Set<Long> bookTypeIds = new HashSet<Long>(2);

    private Long eventClassId;

    /**
     * Replaced in the constructor by a new HashSet copied from billids, so later changes to the
     * caller's set do not reach this field.
     */
    private Set<Long> matchSourcebillid = new HashSet<>(16);

    private VchExpireDate vchDateBox;

    private Long accountTableId;

    private String billTypeKey;

    /**
     * The template's primary key must parse as a long. A failure while deserializing "fxml" is
     * rethrown as DapException carrying the template id.
     */
    public VchTemplateMainData(DynamicObject VchTemplate, Set<Long> billids, String billTypeKey) {
        this.billTypeKey = billTypeKey;
        this.VchTemplate = VchTemplate;
        this.temId = Long.parseLong(VchTemplate.getPkValue().toString());
        DynamicObjectCollection bookTypeCol = VchTemplate.getDynamicObjectCollection("booktype");
        if (bookTypeCol != null && bookTypeCol.size() > 0) {
            // 给当前实体分组上的帐簿赋值
            bookTypeIds = bookTypeCol.stream().map(v -> v.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
        } else {
            // 当前模板没有帐簿，取全部帐簿类型
            String sql = "select fid from t_bd_accountbookstype;";
            // Reads from the "fi" route; try-with-resources closes the DataSet even if reading a
            // row fails.
            try (DataSet queryDataSet = DB.queryDataSet(
                    VchTemplateMainData.class.getName(), DBRoute.of("fi"), sql)) {
                Iterator<Row> iterator = queryDataSet.iterator();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    bookTypeIds.add(row.getLong("fid"));
                }
            }
        }
        String toJson = VchTemplate.getString("fxml");
        VCHTemplate vchTemplate = null;
        try {
            vchTemplate = VCHTemplate.deserializeFromString(toJson, null);
        } catch (Exception e) {
            throw new DapException(
                    "--DAP--deserializeVchtemplate Fail:" + this.temId, e.getCause());
        }

        // 考虑组织字段对应关系，将模板的组织字段，过滤字段的值替换成单据的，后面执行过滤、数据自动收集的时候就不用再考虑这个对应关系
        // 找到相同的组织的字段
        String templateEntityNumber = VchTemplate.getString("fsourcebill.id");
        // Example: a template whose "fsourcebill.id" is "bill_a", used for billTypeKey "bill_b",
        // has its organization field and filter expression remapped to the matching "bill_b"
        // fields; with equal keys the template's fields are kept as is.
        if (!templateEntityNumber.equals(billTypeKey)) {
            // 如果模板实体和单据实体字段不一致，则将模板的组织字段，过滤字段的值替换成单据对应的组织字段
            Map<String, String> commonAndSourceFieldcol = FieldReplaceUtil
                    .getCommonAndSourceFieldcol(vchTemplate.getSourceBill(), billTypeKey);
            // The organization field is swapped only when the mapping has an entry for it;
            // otherwise the template's own field stays.
            if (commonAndSourceFieldcol.containsKey(vchTemplate.getAcctOrgSet())) {
                vchTemplate.setAcctOrgSet(commonAndSourceFieldcol.get(vchTemplate.getAcctOrgSet()));
            }
            if (vchTemplate.getFilterSet() != null) {
                VchTplExpression filterSet = FieldReplaceUtil
                        .replaceFilterSet(vchTemplate.getFilterSet(), commonAndSourceFieldcol);
                vchTemplate.setFilterSet(filterSet);
            }
        }
        // Read after the remapping, so bizOrgField and filterExpress name fields of the bill type
        // passed in, not of the template's source bill.
        this.bizOrgField = vchTemplate.getAcctOrgSet();
        this.filterExpress = vchTemplate.getFilterSet();
        this.eventClassId = vchTemplate.getEventClassId();
        this.matchSourcebillid = new HashSet<>(billids);
        this.vchDateBox = vchTemplate.getVchDateSet2();
        this.accountTableId = vchTemplate.getAcctTableId();
    }

    public DynamicObject getVchTemplate() {
        return VchTemplate;
    }

    public void setVchTemplate(DynamicObject vchTemplate) {
        VchTemplate = vchTemplate;
    }

    public Long getTemId() {
        return temId;
    }

    public void setTemId(Long temId) {
        this.temId = temId;
    }

    public String getBizOrgField() {
        return bizOrgField;
    }

    public void setBizOrgField(String bizOrgField) {
        this.bizOrgField = bizOrgField;
    }

    public VchTplExpression getFilterExpress() {
        return filterExpress;
    }

    public void setFilterExpress(VchTplExpression filterExpress) {
        this.filterExpress = filterExpress;
    }

    public Set<Long> getBookTypeIds() {
        return bookTypeIds;
    }

    public void setBookTypeIds(Set<Long> bookTypeIds) {
        this.bookTypeIds = bookTypeIds;
    }

    public Long getEventClassId() {
        return eventClassId;
    }

    public void setEventClassId(Long eventClassId) {
        this.eventClassId = eventClassId;
    }

    public Set<Long> getMatchSourcebillid() {
        return matchSourcebillid;
    }

    public void setMatchSourcebillid(Set<Long> matchSourcebillid) {
        this.matchSourcebillid = matchSourcebillid;
    }

    public VchExpireDate getVchDateBox() {
        return vchDateBox;
    }

    public void setVchDateBox(VchExpireDate vchDateBox) {
        this.vchDateBox = vchDateBox;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }
}
