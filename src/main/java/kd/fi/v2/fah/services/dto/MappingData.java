/*
 * Collects the values of one mapping as a set of distinct values per input column, along with its
 * id, serial number, status and validity dates. It also counts or lists the combinations these
 * sets form. Rows are fed in through addFieldValue one value at a time, and the combination count
 * and list are meant to be read after all values have been added.
 */
package kd.fi.v2.fah.services.dto;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.v2.fah.models.mapping.MappingCombinationCollection;

/**
 * 映射
 */
public class MappingData
{
    private long mappingId;
    private int serialNumber;
    private String status;
    private Date effectDate;
    private Date expireDate;
    /**
     * Number of input columns. A mapping counts as complete only when every column has at least
     * one value.
     */
    private final int colCount;
    private Integer totalCombinationCount;
    /**
     * Keys are column indexes in the order they were first added, which also fixes the column
     * order of getAllCombination. A value repeated in a column is kept once.
     */
    private final Map<Integer, Set<Object>> fieldValueSetMap = new LinkedHashMap<>(8);

    public MappingData(int colCount)
    {
        this.colCount = colCount;
    }

    public Date getEffectDate()
    {
        return effectDate;
    }

    public void setEffectDate(Date effectDate)
    {
        this.effectDate = effectDate;
    }

    public Date getExpireDate()
    {
        return expireDate;
    }

    public void setExpireDate(Date expireDate)
    {
        this.expireDate = expireDate;
    }

    public void setMappingId(long mappingId)
    {
        this.mappingId = mappingId;
    }

    public long getMappingId()
    {
        return mappingId;
    }

    public int getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(int serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void addFieldValue(int colIndex, Object fieldValue)
    {
        fieldValueSetMap.computeIfAbsent(colIndex, k -> new HashSet<>(8)).add(fieldValue);
    }

    /**
     * The product of the set sizes, computed once and cached, so values added after the first call
     * are not counted. For example, with colCount 3 and sets of sizes 2, 3 and 1 the count is 6,
     * and if only two columns have values it is 0.
     */
    public int getTotalCombinationCount()
    {
        if (null == totalCombinationCount)
        {
            if (fieldValueSetMap.size() == 0 || fieldValueSetMap.size() != colCount)
            {
                totalCombinationCount = 0;
            }
            else
            {
                totalCombinationCount = fieldValueSetMap.values().stream().map(Collection::size).
                        reduce((a, b) -> a * b)
                        .orElseGet(() -> 0);
            }
        }
        return totalCombinationCount;
    }

    /**
     * Each column set is copied into a list in map order and passed with the total count to the
     * combination collection.
     */
    public MappingCombinationCollection getAllCombination()
    {
        return new MappingCombinationCollection(getTotalCombinationCount(),
                fieldValueSetMap.values().stream().map(LinkedList::new).collect(Collectors.toList()));
    }

    public Set<Object> getMultiFieldValues(int colIndex)
    {
        return fieldValueSetMap.get(colIndex);
    }
}
