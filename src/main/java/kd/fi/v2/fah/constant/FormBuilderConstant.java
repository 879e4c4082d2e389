package kd.fi.v2.fah.constant;

/**
 * Constants of the forms built for external data models.
 */
public class FormBuilderConstant {

    /**
     * Business application the forms of external data models are created in.
     */
    public static final String BIZ_APP_ID = "fah";

    /**
     * The class only holds constants and cannot be instantiated.
     */
    private FormBuilderConstant() {
    }
}
