// Stand-in for the host platform: a value per language.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleValue<T> extends Map<String, T> {
    T getLocaleValue();
}
