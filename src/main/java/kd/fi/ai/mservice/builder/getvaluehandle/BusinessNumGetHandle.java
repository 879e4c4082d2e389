package kd.fi.ai.mservice.builder.getvaluehandle;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * Business number of a voucher entry. The setting is a dynamic text ("{billno}-{entryentity.seq}")
 * or a bare field, which is read as the text "{field}"; a blank setting gives an empty number.
 */
public class BusinessNumGetHandle extends DynamicTextGetHandle {

    public BusinessNumGetHandle(ISingleTaskContext taskContext, String businessNumSet) {
        super(taskContext, toDynamicText(businessNumSet), "");
    }

    /**
     * For example, " billno " becomes "{billno}", while "{billno}-x" is kept after trimming. A
     * blank setting passes null to the superclass.
     */
    private static String toDynamicText(String businessNumSet) {
        if (StringUtils.isBlank(businessNumSet)) {
            return null;
        }
        String text = businessNumSet.trim();
        // Any brace marks the text as already dynamic, even a lone one such as "no{".
        return text.indexOf('{') >= 0 ? text : "{" + text + "}";
    }
}
