package kd.fi.ai.mservice.builder.compiler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * Base of the compilers of a voucher template and its parts. Compolier() first builds the value
 * handles of the part (DoCompolier) and then gathers the variables they read (DoParseFields), so
 * that the source rows can be queried with every field the part needs.
 */
public abstract class AbstractCompiler {

    private static final Log logger = LogFactory.getLog(AbstractCompiler.class);

    /**
     * Can be null; WriteInfoLog checks for that before reading it.
     */
    protected ISingleTaskContext taskContext;

    /**
     * The variables the compiled part reads, keyed by variable.
     */
    protected Map<String, IVariableMode> selectedFields = new HashMap<>();

    public AbstractCompiler(ISingleTaskContext taskContext) {
        this.taskContext = taskContext;
    }

    /**
     * Compiles the part: the handles first, then the fields they read.
     */
    public void Compolier() {
        // The order matters: DoParseFields reads the handles that DoCompolier builds, so swapping
        // the two calls would read handles that are still null.
        DoCompolier();
        DoParseFields();
    }

    /**
     * Builds the value handles; subclasses call this first.
     */
    protected void DoCompolier() {
    }

    /**
     * Gathers the variables of the handles into selectedFields, which it empties first; subclasses
     * call this first and then add the variables of their handles.
     */
    protected void DoParseFields() {
        // Emptying first lets Compolier run again without keeping variables from an earlier
        // compile.
        selectedFields.clear();
    }

    public ISingleTaskContext getTaskContext() {
        return taskContext;
    }

    public Map<String, IVariableMode> getSelectedFields() {
        return selectedFields;
    }

    /**
     * Writes a compile message to the log when the build log is switched on for the book.
     */
    protected void WriteInfoLog(String message) {
        // Boolean.TRUE.equals treats a null flag as off.
        if (taskContext != null && Boolean.TRUE.equals(taskContext.getShowInfo())) {
            logger.info("--DAP--" + getClass().getSimpleName() + ": " + message);
        }
    }
}
