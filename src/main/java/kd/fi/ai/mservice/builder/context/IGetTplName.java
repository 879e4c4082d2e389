package kd.fi.ai.mservice.builder.context;

import kd.fi.ai.VCHTemplate;

/**
 * Gives the name under which a task's template is shown in logs and reports.
 */
public interface IGetTplName {

    /**
     * Called with the current template, which may be null before one is set.
     */
    String GetName(VCHTemplate template);
}
