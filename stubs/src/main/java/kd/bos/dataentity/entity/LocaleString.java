// Stand-in for the host platform: a text per language; the stand-in has one language, zh_CN.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    public static final String ZH_CN = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(ZH_CN, value);
    }

    @Override
    public String getLocaleValue() {
        return get(ZH_CN);
    }

    public String getLocaleValue_zh_CN() {
        return get(ZH_CN);
    }

    public void setLocaleValue(String value) {
        put(ZH_CN, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
