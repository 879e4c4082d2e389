package kd.fi.ai.mservice.service.helper;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ai.SingleSplitAcctBook;

/**
 * A voucher template that applies to a group of bills of one account book, with what decides which
 * template wins a bill: the org that created the template and when it was last changed.
 */
public class SortTemplateDy {

    /**
     * The primitive long is boxed here, so getOrgId never returns null.
     */
    private final Long orgId;

    private final Date modifyTime;

    private final DynamicObject vchtemplate;

    private final Set<Long> ids;

    private final SingleSplitAcctBook sacctbook;

    /**
     * @param orgId       org that created the template
     * @param modifyTime  when the template was last changed
     * @param vchtemplate the template row
     * @param ids         ids of the bills the template applies to
     * @param sacctbook   the account book and template the bills are grouped under
     */
    public SortTemplateDy(long orgId, Date modifyTime, DynamicObject vchtemplate, Set<Long> ids,
            SingleSplitAcctBook sacctbook) {
        this.orgId = orgId;
        this.modifyTime = modifyTime;
        this.vchtemplate = vchtemplate;
        // The set is kept as passed, not copied, so later changes the caller makes to it show
        // through getIds.
        this.ids = ids;
        this.sacctbook = sacctbook;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public DynamicObject getVchtemplate() {
        return vchtemplate;
    }

    public Set<Long> getIds() {
        return ids;
    }

    public SingleSplitAcctBook getSacctbook() {
        return sacctbook;
    }
}
