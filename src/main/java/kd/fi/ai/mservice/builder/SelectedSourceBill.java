/*
 * Describes one group of source bills waiting to become vouchers as a serializable bean: the
 * entity number, the set of bill ids, the union strategy and fields, several control flags, a
 * merge code, a queue of template ids and an event class id. Members are plain getters and setters
 * with no checks. Bill ids sit in a HashSet, so a repeated id is stored once. Template ids sit in
 * a LinkedList used as a Deque, which keeps insertion order. Flags start false, eventClassID
 * starts 0, and the other object fields start null.
 */
package kd.fi.ai.mservice.builder;

import java.io.Serializable;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import kd.fi.ai.builder.GLVoucherUnionType;

/**
 * 待生成的源单信息
 */
public class SelectedSourceBill implements Serializable {

    /**
     * A fixed id keeps serialized instances readable across builds while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -7777345582011378261L;

    /**
     * 单据实体id
     */
    private String entityNumber;

    /**
     * 单据id
     */
    private Set<Object> billIds = new HashSet<>();

    /**
     * 凭证合单策略
     */
    private GLVoucherUnionType unionType;

    /**
     * 合单字段
     */
    private String unionFields;

    /**
     * 是否忽略业务单据净额控制
     */
    private boolean ignoreBillNetControl = false;

    /**
     * 单据多分录ap
     */
    private boolean multiDap = false;

    /**
     * 是否忽略模板唯一
     */
    private boolean ignoreTemplateUnique = false;

    /**
     * 唯一标识code
     */
    private String mergeCode;

    /**
     * 当前生成凭证方案信息下待生成的凭证模板
     */
    private Deque<Long> templateIds = new LinkedList<>();
    
    /**
     * 事件类型
     */
    private long eventClassID = 0l;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Returns the live set; adding an id already present changes nothing because equality decides
     * membership.
     */
    public Set<Object> getBillIds() {
        return billIds;
    }

    /**
     * Stores the caller's set as is, so the duplicate handling and ordering are those of whatever
     * Set type is passed.
     */
    public void setBillIds(Set<Object> billIds) {
        this.billIds = billIds;
    }

    public GLVoucherUnionType getUnionType() {
        return unionType;
    }

    public void setUnionType(GLVoucherUnionType unionType) {
        this.unionType = unionType;
    }

    public String getUnionFields() {
        return unionFields;
    }

    public void setUnionFields(String unionFields) {
        this.unionFields = unionFields;
    }

    public boolean isIgnoreBillNetControl() {
        return ignoreBillNetControl;
    }

    public void setIgnoreBillNetControl(boolean ignoreBillNetControl) {
        this.ignoreBillNetControl = ignoreBillNetControl;
    }

    /**
     * Returns the live deque, so templates taken from it through this getter are removed from this
     * bill group too.
     */
    public Deque<Long> getTemplateIds() {
        return templateIds;
    }

    /**
     * Replaces the queue with the caller's Deque; null makes the getter return null.
     */
    public void setTemplateIds(Deque<Long> templateIds) {
        this.templateIds = templateIds;
    }

    public boolean isMultiDap() {
        return multiDap;
    }

    public void setMultiDap(boolean multiDap) {
        this.multiDap = multiDap;
    }

    public boolean isIgnoreTemplateUnique() {
        return ignoreTemplateUnique;
    }

    public void setIgnoreTemplateUnique(boolean ignoreTemplateUnique) {
        this.ignoreTemplateUnique = ignoreTemplateUnique;
    }

    public String getMergeCode() {
        return mergeCode;
    }

    public void setMergeCode(String mergeCode) {
        this.mergeCode = mergeCode;
    }

    /**
     * Zero until set.
     */
    public long getEventClassID() {
        return eventClassID;
    }

    public void setEventClassID(long eventClassID) {
        this.eventClassID = eventClassID;
    }
}
