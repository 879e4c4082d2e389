/*
 * A plain holder with no logic of its own. Each setter stores its argument as given, with no
 * check, copy or null handling, and each field stays null until its setter is called. Callers must
 * therefore fill every field they later read.
 */
package kd.fi.ai.mservice.builder.context;

import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.plugin.BuildVchPlugProxy;

/**
 * Context of one template in a run: the run's context, the account book, the source bill and the
 * template, and the plug-ins of the source bill.
 */
public class SingleTplContext {

    /**
     * The run-wide context; the other four fields narrow it to one book, one source bill and one
     * template.
     */
    private IBuildVchContext buildVchContext;

    private AcctBookInfo book;

    private SourceBillInfo sourceBill;

    private VCHTemplate vchTemplate;

    private BuildVchPlugProxy plugProxy;

    public IBuildVchContext getBuildVchContext() {
        return buildVchContext;
    }

    public void setBuildVchContext(IBuildVchContext buildVchContext) {
        this.buildVchContext = buildVchContext;
    }

    public AcctBookInfo getBook() {
        return book;
    }

    public void setBook(AcctBookInfo book) {
        this.book = book;
    }

    public SourceBillInfo getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(SourceBillInfo sourceBill) {
        this.sourceBill = sourceBill;
    }

    public VCHTemplate getVchTemplate() {
        return vchTemplate;
    }

    public void setVchTemplate(VCHTemplate vchTemplate) {
        this.vchTemplate = vchTemplate;
    }

    public BuildVchPlugProxy getPlugProxy() {
        return plugProxy;
    }

    public void setPlugProxy(BuildVchPlugProxy plugProxy) {
        this.plugProxy = plugProxy;
    }
}
