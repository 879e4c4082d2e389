package kd.fi.ai.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One task of a generation run as queued by the run: the book, the source bill entity and the
 * template it builds with, its batch of source bills, the business vouchers already built for
 * them, and for tasks split by entry rows the entry and its row ids.
 */
public class SingleTaskInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String taskId;

    /**
     * Boxed, so unlike the book id in AcctBookInfo it can be null.
     */
    private Long bookId;

    private String entityNumber;

    private String templateId;

    /**
     * The lists and map start out empty, so a new task never returns null from them unless a
     * setter passes null.
     */
    private List<Object> srcBillIds = new ArrayList<>();

    private List<Long> histBizVoucherIds = new ArrayList<>();

    private String groupEntryName;

    private List<Long> entryIds = new ArrayList<>();

    /**
     * Keys are Object to match the source bill ids in srcBillIds.
     */
    private Map<Object, Integer> attachs = new HashMap<>();

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public Long getBookId() {
        return bookId;
    }

    public void setBookId(Long bookId) {
        this.bookId = bookId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Id of the template, blank for a task that builds GL vouchers from business vouchers.
     */
    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /**
     * The task's source bill ids; the list itself is kept, so it can be rewritten in place.
     */
    public List<Object> getSrcBillIds() {
        return srcBillIds;
    }

    public void setSrcBillIds(List<Object> srcBillIds) {
        // Keeps the caller's list without copying it, so later changes to that list show up in the
        // task.
        this.srcBillIds = srcBillIds;
    }

    public List<Long> getHistBizVoucherIds() {
        return histBizVoucherIds;
    }

    public void setHistBizVoucherIds(List<Long> histBizVoucherIds) {
        // Like setSrcBillIds, this stores the given list itself.
        this.histBizVoucherIds = histBizVoucherIds;
    }

    public String getGroupEntryName() {
        return groupEntryName;
    }

    public void setGroupEntryName(String groupEntryName) {
        this.groupEntryName = groupEntryName;
    }

    public List<Long> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(List<Long> entryIds) {
        // Stores the given list itself; the ids belong to the entry named by groupEntryName.
        this.entryIds = entryIds;
    }

    /**
     * Attachment count of each source bill.
     */
    public Map<Object, Integer> getAttachs() {
        return attachs;
    }

    public void setAttachs(Map<Object, Integer> attachs) {
        this.attachs = attachs;
    }
}
