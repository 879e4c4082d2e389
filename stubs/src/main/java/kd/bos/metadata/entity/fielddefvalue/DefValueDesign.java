// Stand-in for the host platform: the design of a field's default value.
package kd.bos.metadata.entity.fielddefvalue;

public class DefValueDesign {
    private String funcParameter;

    public String getFuncParameter() {
        return funcParameter;
    }

    public void setFuncParameter(String funcParameter) {
        this.funcParameter = funcParameter;
    }
}
