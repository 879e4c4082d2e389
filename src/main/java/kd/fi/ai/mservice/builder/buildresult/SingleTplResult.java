package kd.fi.ai.mservice.builder.buildresult;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Result of the template-level steps of a run for one book, source bill and template: the
 * filters that select the bills, a readable form of them, and the bills and business vouchers
 * selected.
 */
public class SingleTplResult {

    private BuildVchResult buildVchResult;

    private final List<QFilter> qFilters = new ArrayList<>();

    /**
     * Starts as an empty string rather than null, so a template without filters still gives text
     * for the report.
     */
    private String qFiltersAlias = "";

    private final List<Object> srcBillIds = new ArrayList<>();

    private final List<Long> histBizVoucherIds = new ArrayList<>();

    public BuildVchResult getBuildVchResult() {
        return buildVchResult;
    }

    /**
     * Links the template result to the run's result, which then lists it.
     */
    public void setBuildVchResult(BuildVchResult buildVchResult) {
        this.buildVchResult = buildVchResult;
        // The contains check keeps this result listed once when the setter is called again with
        // the same run. Passing null only clears the link. Switching to another run does not
        // remove this result from the earlier run's list.
        if (buildVchResult != null && !buildVchResult.getTplResults().contains(this)) {
            buildVchResult.getTplResults().add(this);
        }
    }

    /**
     * Filters the source bills must pass.
     */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /**
     * The filters as text, for the report of bills left out.
     */
    public String getqFiltersAlias() {
        return qFiltersAlias;
    }

    public void setqFiltersAlias(String qFiltersAlias) {
        this.qFiltersAlias = qFiltersAlias;
    }

    /**
     * Ids of the source bills selected for the template.
     */
    public List<Object> getSrcBillIds() {
        return srcBillIds;
    }

    /**
     * Ids of the business vouchers already built that the template turns into general-ledger
     * vouchers.
     */
    public List<Long> getHistBizVoucherIds() {
        return histBizVoucherIds;
    }
}
