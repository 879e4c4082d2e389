/*
 * Turns one voucher template into value handles for its header and a compiled list of business
 * groups, then records which source fields the header handles read. Compolier() first runs
 * DoCompolier, which creates the header handles, compiles each business group and indexes every
 * entry of every group by entry id. It then runs DoParseFields, which gathers the variables of the
 * header handles only; the groups keep their own selected fields. Both passes empty their
 * collections first, so compiling the same instance again replaces earlier results instead of
 * adding to them.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.ConditionGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.DynamicTextGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.IGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.LongValueGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchExpireDateGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchTypeGetHandle;
import kd.fi.ai.mservice.builder.helper.BuildHelper;

/**
 * Compiled voucher template: the header handles (template filter, voucher type, voucher and
 * business dates, description, reference, creator, header extension fields) and the compiled
 * business groups with their entries. Its selected fields are the fields the header handles read;
 * the header fields are read from the rows of every source entity, so they are selected with each
 * of them.
 */
public class TplCompiler extends AbstractCompiler {

    /**
     * The template being compiled. It is set once in the constructor and read by every compile
     * pass.
     */
    private final VCHTemplate vchTemplate;

    /**
     * This header handle and the ones below stay null until DoCompolier runs, and each compile
     * replaces them.
     */
    private ConditionGetHandle checkVchTemplateFilterHandle;

    private VchTypeGetHandle vchTypeGetHandle;

    private VchExpireDateGetHandle vchDateGetHandle;

    private VchExpireDateGetHandle bizDateGetHandle;

    private DynamicTextGetHandle vchDescriptionGetHandle;

    private DynamicTextGetHandle referenceGetHandle;

    private LongValueGetHandle vchCreatorGetHandle;

    /**
     * Handle of each extension field of the voucher header, keyed by field.
     */
    private final Map<String, AbstractGetValueHandle<?>> expandMap = new LinkedHashMap<>();

    private final List<TplGroupCompiler> tplGroupCompilers = new ArrayList<>();

    /**
     * Every compiled entry of the template, keyed by template entry id.
     */
    private final Map<String, TplEntryCompiler> tplEntryCompilers = new LinkedHashMap<>();

    /**
     * Only stores its arguments; nothing is compiled until Compolier() is called.
     */
    public TplCompiler(ISingleTaskContext taskContext, VCHTemplate vchTemplate) {
        super(taskContext);
        this.vchTemplate = vchTemplate;
    }

    @Override
    protected void DoCompolier() {
        super.DoCompolier();
        // The message and its argument are formatted on every compile, even when WriteInfoLog then
        // drops the message because the build log is off.
        WriteInfoLog(String.format(ResManager.loadKDString("编译凭证模板：%s", "TplCompiler_0", "fi-ai-mservice"), vchTemplate.getId()));
        // The condition comes from buildCondition and is null when the template has no filter set.
        checkVchTemplateFilterHandle = new ConditionGetHandle(taskContext, buildCondition(vchTemplate.getFilterSet()), Boolean.TRUE);
        vchTypeGetHandle = new VchTypeGetHandle(taskContext, vchTemplate.getVoucherTypes());
        // Each date takes the template's expression setting when one exists, and otherwise a
        // setting derived from the plain text by toDateSetting.
        vchDateGetHandle = new VchExpireDateGetHandle(taskContext, toDateSetting(vchTemplate.getVchDateSet2(), vchTemplate.getVchDateSet()));
        bizDateGetHandle = new VchExpireDateGetHandle(taskContext, toDateSetting(vchTemplate.getBizDateSet2(), vchTemplate.getBizDateSet()));
        vchDescriptionGetHandle = new DynamicTextGetHandle(taskContext, vchTemplate.getVchDescriptionSet(), null);
        referenceGetHandle = new DynamicTextGetHandle(taskContext, vchTemplate.getReferenceSet(), "");
        vchCreatorGetHandle = new LongValueGetHandle(taskContext, vchTemplate.getCreatorSet(), 0L, "bos_user");
        // Cleared before refilling, so a second compile keeps no handle for an extension field
        // that the template no longer lists.
        expandMap.clear();
        for (Map.Entry<String, String> expandField : vchTemplate.getExpandFieldSet().entrySet()) {
            expandMap.put(expandField.getKey(), new FormulaGetHandle<Object>(taskContext, expandField.getValue(), null));
        }

        // Groups and the entry index are cleared together, so the index never points at an entry
        // of a group from an earlier compile.
        tplGroupCompilers.clear();
        tplEntryCompilers.clear();
        for (VchTplBizGroup bizGroup : vchTemplate.getBizGroups()) {
            TplGroupCompiler groupCompiler = new TplGroupCompiler(taskContext, bizGroup);
            // Each group is compiled before its entries are indexed below.
            groupCompiler.Compolier();
            tplGroupCompilers.add(groupCompiler);
            for (TplEntryCompiler entryCompiler : groupCompiler.getTplEntryCompilers()) {
                // Entry ids are the map keys. An id met again in a later group replaces the
                // earlier compiler but keeps that key's first position in iteration order.
                tplEntryCompilers.put(entryCompiler.getVchTempEntry().getId(), entryCompiler);
            }
        }
    }

    @Override
    protected void DoParseFields() {
        // Runs after DoCompolier through Compolier(). If it is called first, the handles in the
        // array below are still null.
        super.DoParseFields();
        // Only these seven header handles and the extension handles feed selectedFields. The
        // filter handle is among them, so a field used only in the template filter is still
        // queried.
        IGetValueHandle<?>[] handles = {checkVchTemplateFilterHandle, vchTypeGetHandle, vchDateGetHandle, bizDateGetHandle,
                vchDescriptionGetHandle, referenceGetHandle, vchCreatorGetHandle};
        for (IGetValueHandle<?> handle : handles) {
            BuildHelper.AddVarsToFldList(selectedFields, handle.getVars());
        }
        for (AbstractGetValueHandle<?> handle : expandMap.values()) {
            BuildHelper.AddVarsToFldList(selectedFields, handle.getVars());
        }
    }

    /**
     * The template filter as an expression; a structured filter is turned into one over the
     * source entity type.
     */
    private String buildCondition(VchTplExpression filterSet) {
        if (filterSet == null) {
            return null;
        }
        // A structured condition is built into a full formula only when the source entity type is
        // known. Without that type, or without a structured condition, the plain expression text
        // is used. Example: a filter set with a condition but no source entity type yields
        // getExpression().
        if (filterSet.getFilterCondition() != null && taskContext.getSrcEntityType() != null) {
            return filterSet.buildFullFormula(taskContext.getSrcEntityType());
        }
        return filterSet.getExpression();
    }

    /**
     * The date setting of the template; a template with only the plain setting (a bill field, a
     * formula, or newdate/lastdate) gets an expression setting made from it.
     */
    private static VchExpireDate toDateSetting(VchExpireDate setting, String plainSetting) {
        // An expression setting already on the template always wins over the plain text.
        if (setting != null) {
            return setting;
        }
        // A new setting is returned even when the plain text is blank, so the date handles are
        // never given null.
        VchExpireDate date = new VchExpireDate();
        if (StringUtils.isNotBlank(plainSetting)) {
            // Example: the plain text " bizdate " becomes source type "exp", with both the
            // expression and the name set to "bizdate".
            date.setSourcetype("exp");
            date.setExp(plainSetting.trim());
            date.setDateName(plainSetting.trim());
        }
        return date;
    }

    public VCHTemplate getVchTemplate() {
        return vchTemplate;
    }

    /**
     * Groups in template order, each already compiled; the list is empty before the first compile.
     */
    public List<TplGroupCompiler> getTplGroupCompilers() {
        return tplGroupCompilers;
    }

    /**
     * Entries of all groups, filled by DoCompolier and empty before the first compile.
     */
    public Map<String, TplEntryCompiler> getTplEntryCompilers() {
        return tplEntryCompilers;
    }

    public ConditionGetHandle getCheckVchTemplateFilterHandle() {
        return checkVchTemplateFilterHandle;
    }

    public VchTypeGetHandle getVchTypeGetHandle() {
        return vchTypeGetHandle;
    }

    public VchExpireDateGetHandle getVchDateGetHandle() {
        return vchDateGetHandle;
    }

    public VchExpireDateGetHandle getBizDateGetHandle() {
        return bizDateGetHandle;
    }

    public DynamicTextGetHandle getVchDescriptionGetHandle() {
        return vchDescriptionGetHandle;
    }

    public DynamicTextGetHandle getReferenceGetHandle() {
        return referenceGetHandle;
    }

    public LongValueGetHandle getVchCreatorGetHandle() {
        return vchCreatorGetHandle;
    }

    public Map<String, AbstractGetValueHandle<?>> getExpandMap() {
        return expandMap;
    }
}
