package kd.fi.ai.mservice.builder.reporter;

import java.util.HashMap;
import java.util.Map;

/**
 * Error reports of one task, by source bill id, handed to the task that merges the book.
 */
public class SingleTaskErrReport {

    /**
     * One report per source bill id. Keys are compared by equals, so a number and its text form
     * count as two different bills.
     */
    private final Map<Object, ReportHeader> errorReports = new HashMap<>();

    public Map<Object, ReportHeader> getErrorReports() {
        return errorReports;
    }
}
