package kd.fi.ai;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Why a template could not build a generation scheme for some bills: a message for the whole
 * template, messages per bill and per book, and whether the template built anything.
 */
public class BuildSchemaErrorCode {

    private final Long templateid;

    private final List<Long> billIds;

    private String templateErrorMessage;

    /**
     * Both maps are final and filled through the getters; their values are Object, not only text.
     */
    private final Map<Long, Object> billErrorMessage = new HashMap<>();

    private final Map<Long, Object> bookErrorMessage = new HashMap<>();

    /**
     * True until a template message is set. Adding bill or book messages does not change it, and
     * setBuildStatus can turn it back.
     */
    private boolean buildStatus = true;

    public BuildSchemaErrorCode(Long templateid, List<Long> billIds) {
        this.templateid = templateid;
        // Keeps the given list itself, not a copy.
        this.billIds = billIds;
    }

    public Long getTemplateid() {
        return templateid;
    }

    public List<Long> getBillIds() {
        return billIds;
    }

    public String getTemplateErrorMessage() {
        return templateErrorMessage;
    }

    /**
     * Sets the template message; a template with a message (or skipped with a null one) built no
     * scheme, so its build status turns false.
     */
    public void setTemplateErrorMessage(String templateErrorMessage) {
        this.templateErrorMessage = templateErrorMessage;
        this.buildStatus = false;
    }

    /**
     * Messages by bill id.
     */
    public Map<Long, Object> getBillErrorMessage() {
        return billErrorMessage;
    }

    /**
     * Messages by book id.
     */
    public Map<Long, Object> getBookErrorMessage() {
        return bookErrorMessage;
    }

    public boolean getBuildStatus() {
        return buildStatus;
    }

    public void setBuildStatus(boolean buildStatus) {
        this.buildStatus = buildStatus;
    }
}
