/*
 * Static helpers for comparing values, formatting dates and building arrays, extending
 * IDataValueUtil. deepEquals walks collections, maps, arrays and IOpenDataStorage instances
 * element by element and calls itself for each pair; any other pair goes to Objects.deepEquals.
 * dateToString shares one SimpleDateFormat behind a lock. The three combineArray overloads all end
 * in the four-argument form, which splices one array into another at a clamped position. fillArray
 * recursively overwrites the leaves of nested arrays.
 */
package kd.fi.v2.fah.utils;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.v2.fah.storage.IOpenDataStorage;

/**
 * @Description 公共数据操作工具类
 *
 */
public class ICommonDataValueUtil extends IDataValueUtil {

    /*
     * 常用常量
     * */
    /**
     * @see "默认日期格式"
     */
    public static final String Default_Date_Format = "yyyy-MM-dd";
    /**
     * @see "空字符串常量"
     */
    public static final String Empty_String = "";
    /**
     * @see "数据格式化工具类"
     */
    private static final java.text.SimpleDateFormat _data_format;

    static {
        // Created with no pattern; dateToString applies its own pattern before each format, so
        // this initial pattern is never used for output.
        _data_format = new java.text.SimpleDateFormat();
    }

    /**
     * @return true=相等;false=不相等;
     * @Description 两个对象判断是否相等
     */
    public static boolean isEquals(Object first, Object second) {
        // Null equals only null; when first is non-null the result rests on first.equals, so the
        // check is only as symmetric as that method.
        if (first == null && second == null)
            return true;
        else if (first != null)
            return first.equals(second);
        else
            return false;
    }

    /**
     * @return 返回类型代码
     * @Description 获取给定对象参数的类型代码
     */
    public static int getObjectEnumerateType(Object src) {
        // Null maps to -1 and any IOpenDataStorage to 4 before the parent's classification runs,
        // so storage objects never reach getObjectEnumType.
        if (src == null)
            return -1;
        if (IOpenDataStorage.class.isAssignableFrom(src.getClass()))
            return 4;
        return getObjectEnumType(src);
    }

    /**
     * @return true or false
     * @Description 深度比较两个对象是否值相等
     */
    public static boolean deepEquals(Object source, Object target) {
        // Identity covers both the same object and the both-null case; after this, a single null
        // side means unequal.
        if (source == target)
            return true;
        else if (source == null || target == null)
            return false;
        else {
            boolean sourceMatch;
            // sourceMatch records whether source matched, so the inner test only has to check
            // target; if just one side is a Collection the pair is unequal. The same pattern
            // repeats for maps, arrays and storage.
            if ((sourceMatch = source instanceof Collection) || target instanceof Collection) {
                if (sourceMatch && target instanceof Collection) {
                    if (((Collection) source).size() != ((Collection) target).size())
                        return false;
                    Iterator srcItr = ((Collection) source).iterator();
                    Iterator targetItr = ((Collection) target).iterator();
                    // Elements are paired in iteration order, so two sets with equal elements in
                    // different iteration orders compare unequal; equal sizes ensure targetItr
                    // always has a next element here.
                    while (srcItr.hasNext()) {
                        if (!deepEquals(srcItr.next(), targetItr.next()))
                            return false;
                    }
                    return true;
                }
                return false;
            } else if ((sourceMatch = source instanceof Map) || target instanceof Map) {
                if (sourceMatch && target instanceof Map) {
                    if (((Map) source).size() != ((Map) target).size())
                        return false;
                    Iterator<Map.Entry> srcItr = ((Map) source).entrySet().iterator();
                    Iterator<Map.Entry> targetItr = ((Map) target).entrySet().iterator();
                    // Entries are matched pairwise by position rather than by key lookup, e.g. two
                    // LinkedHashMaps with the same entries inserted in different orders are
                    // unequal.
                    while (srcItr.hasNext()) {
                        Map.Entry srcBuf = srcItr.next(), targetBuf = targetItr.next();
                        if (!deepEquals(srcBuf.getKey(), targetBuf.getKey()) ||
                                !deepEquals(srcBuf.getValue(), targetBuf.getValue()))
                            return false;
                    }
                    return true;
                }
                return false;
            } else if ((sourceMatch = source.getClass().isArray()) || target.getClass().isArray()) {
                if (sourceMatch && target.getClass().isArray()) {
                    // Array.getLength and Array.get also work on primitive arrays, boxing each
                    // element, so an int[] and an Integer[] holding the same values compare equal.
                    int sourceLength = Array.getLength(source);
                    if (sourceLength != Array.getLength(target))
                        return false;
                    else {
                        for (int i = 0; i < sourceLength; i++) {
                            if (!deepEquals(Array.get(source, i), Array.get(target, i)))
                                return false;
                        }
                    }
                    return true;
                }
                return false;
            } else if ((sourceMatch = IOpenDataStorage.class.isAssignableFrom(source.getClass())) ||
                    IOpenDataStorage.class.isAssignableFrom(target.getClass())) {
                if (sourceMatch && IOpenDataStorage.class.isAssignableFrom(target.getClass())) {
                    IOpenDataStorage srcStore = (IOpenDataStorage) source, targetStore = (IOpenDataStorage) target;
                    // Storage objects are compared by size and then by indexed get, in index
                    // order.
                    int sourceLength = srcStore.size();
                    if (sourceLength != targetStore.size())
                        return false;
                    for (int i = 0; i < sourceLength; i++) {
                        if (!deepEquals(srcStore.get(i), targetStore.get(i)))
                            return false;
                    }
                    return true;
                }
                return false;
            } else {
                // Arrays are already handled above, so for the remaining pairs Objects.deepEquals
                // amounts to equals.
                return Objects.deepEquals(source, target);
            }
        }
    }

    public static String dateToString(Date srcDate, String formatPattern) {
        synchronized (_data_format) {
            // The lock makes applying the pattern and formatting one step, since SimpleDateFormat
            // holds mutable state and is not thread-safe; a null pattern falls back to yyyy-MM-dd.
            _data_format.applyPattern(formatPattern == null ? Default_Date_Format : formatPattern);
            return _data_format.format(srcDate);
        }
    }

    public static String dateToString(Date srcDate) {
        return dateToString(srcDate, Default_Date_Format);
    }

    /**
     * @param reserveData     需要新增至原始对象中的数组
     * @param sourceData      原始数组
     * @param reservePosition 新增数据的拼接位置
     * @param targetClassType 结果数组的类型
     * @return 返回合并后的数组
     * @Description 将给定的两个同类型数组合并为单个数组;<br/>合并顺序由 reservePosition 参数控制：
     * <br/>1、如果小于等于 0 则 reserveData 拼接在前
     * <br/>2、如果大于等于 sourceData 的长度则 reserveData 拼接在后
     * <br/>3、其他时候则分两次拼接，reserveData 的前 reservePosition 个元素在 sourceData 前，其余在 sourceData 后；
     * <br/>note.sourceData 为 null 时返回 null；reserveData 为 null 或为空时原样返回 sourceData;<br/>
     */
    public static <T> T[] combineArray(T[] reserveData, T[] sourceData, int reservePosition, Class targetClassType) {
        // A null source yields null, and a null or empty reserve returns sourceData itself rather
        // than a copy.
        if (sourceData == null)
            return null;
        else if (reserveData == null || reserveData.length <= 0)
            return sourceData;
        else {
            // targetClassType must be an array class, whose component type types the new array,
            // unless it is Object.class, which builds a plain Object[]. The position is then
            // clamped into 0..oldLength.
            int oldLength = sourceData.length, extendLength = reserveData.length,
                    newLength = extendLength + oldLength;
            //新的数组
            T[] newCopyBuf = targetClassType == Object.class ?
                    (T[]) new Object[newLength] : (T[]) Array.newInstance(targetClassType.getComponentType(), newLength);
            //重新计算插入的位置
            if (reservePosition < 0)
                reservePosition = 0;
            else if (reservePosition > oldLength)
                reservePosition = oldLength;
            /*region 确定需要拷贝的内容变动部分的大小*/
            if (reservePosition == 0) {
                //直接拼接到前面
                System.arraycopy(reserveData, 0, newCopyBuf, 0, extendLength);
                // Prepend case, e.g. reserve [a,b] and source [1,2,3] give [a,b,1,2,3].
                System.arraycopy(sourceData, 0, newCopyBuf, extendLength, oldLength);
            } else if (reservePosition >= oldLength) {
                //直接拼接到后面
                System.arraycopy(sourceData, 0, newCopyBuf, 0, oldLength);
                // Append case, reached when the clamped position equals oldLength.
                System.arraycopy(reserveData, 0, newCopyBuf, oldLength, extendLength);
            } else {
                //需要插入的数据中间
                reservePosition = Math.min(reservePosition, extendLength);
                // Here 0 < reservePosition < oldLength, and the position is capped at the reserve
                // length. E.g. reserve [a,b,c], source [1,2,3,4,5] and position 2 give
                // [a,b,1,2,3,4,5,c]; position 4 caps to 3 and gives [a,b,c,1,2,3,4,5].
                System.arraycopy(reserveData, 0, newCopyBuf, 0, reservePosition);
                System.arraycopy(sourceData, 0, newCopyBuf, reservePosition, oldLength);
                System.arraycopy(reserveData, reservePosition, newCopyBuf, reservePosition + oldLength, extendLength - reservePosition);
            }
            return newCopyBuf;
        }
    }

    public static <T> T[] combineArray(T[] reserveData, T[] sourceData, int reservePosition) {
        if (sourceData == null)
            return null;
        // Passing sourceData's own array class gives the result the same runtime component type as
        // sourceData.
        return combineArray(reserveData, sourceData, reservePosition, sourceData.getClass());
    }

    public static <T> T[] combineArray(T[] reserveData, T[] sourceData, boolean reservePosition) {
        if (sourceData == null)
            return null;
        // true prepends (position 0), false appends (position sourceData.length).
        return combineArray(reserveData, sourceData, reservePosition ? 0 : sourceData.length, sourceData.getClass());
    }

    /**
     * @Description 以指定值填充一个多维的数组
     */
    public static void fillArray(Object srcArray, Object fillValue) {
        // A null or non-array argument is ignored without error.
        if (srcArray == null || !srcArray.getClass().isArray())
            return;
        // Array.set throws IllegalArgumentException if fillValue can't be stored in a leaf array's
        // component type, e.g. a String into an int[].
        int sourceLength = Array.getLength(srcArray);
        for (int i = 0; i < sourceLength; i++) {
            Object valBuf;
            // Non-null arrays are descended, and every other slot, null included, is replaced.
            if ((valBuf = Array.get(srcArray, i)) != null && valBuf.getClass().isArray()) {
                fillArray(valBuf, fillValue);
            } else
                Array.set(srcArray, i, fillValue);
        }
    }

}
