// Stand-in for the host platform: a function a formula can call by name, supplied by the caller of the engine.
package kd.bos.formula.excel;

public interface UDFunction {

    /** The name formulas call this function by (compared without regard to case). */
    String getName();

    /** Computes the function from its already evaluated arguments. */
    Object call(Object... params);
}
