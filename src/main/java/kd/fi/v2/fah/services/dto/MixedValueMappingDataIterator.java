/*
 * Groups consecutive DataSet rows that share the same fid into one MapInput per mapping. Each call
 * to next reads rows until the fid changes, keeps the first row of the next mapping in currentRow
 * and returns the group. Rows of one mapping must therefore be adjacent, or the mapping is split
 * across several results. A row flagged as multi-value adds one value to one column, while any
 * other row sets all column values at once.
 */
package kd.fi.v2.fah.services.dto;

import java.util.Collections;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.v2.fah.models.mapping.IMapInput;
import kd.fi.v2.fah.models.mapping.impl.ArrayDataValueSetImpl;
import kd.fi.v2.fah.models.mapping.impl.MapInput;
import kd.fi.v2.fah.models.valueset.IValueSetMeta;

public class MixedValueMappingDataIterator extends AbstractMappingDataIterator<IMapInput>
{
    /**
     * The fid of the group being built, or of the group whose first row is held back in
     * currentRow.
     */
    private Long currentMappingId;
    /**
     * A row already read from the DataSet that belongs to the next group. nextRow returns it
     * before reading further.
     */
    private Row currentRow;

    public MixedValueMappingDataIterator(IValueSetMeta inputMeta, DataSet dataSet)
    {
        super(inputMeta, dataSet);
    }

    @Override
    public boolean hasNext()
    {
        // True while a held-back row exists or the DataSet still has rows.
        return null != currentRow || null != dataSet && dataSet.hasNext();
    }

    @Override
    public IMapInput next()
    {
        if (!this.hasNext())
        {
            throw new NoSuchElementException("Iterator contains no elements");
        }
        MapInput<Set<Object>> dataValueSet = new MapInput<>();
        while (this.hasNext())
        {
            Row next = nextRow();
            Long mappingId = next.getLong("fid");
            // Example: with fids 7, 7, 9, the first call takes both rows of 7, reads the row of 9,
            // stores it and stops. The second call starts from that stored row, whose fid now
            // equals currentMappingId, and returns mapping 9.
            if (currentMappingId != null && !Objects.equals(currentMappingId, mappingId))
            {
                currentMappingId = mappingId;
                currentRow = next;
                break;
            }
            currentRow = null;
            if (null == currentMappingId)
            {
                currentMappingId = mappingId;
            }
            addRowData(dataValueSet, next);
        }

        return dataValueSet;
    }

    private Row nextRow()
    {
        Row tmp;
        if (null != currentRow)
        {
            tmp = currentRow;
        }
        else
        {
            if (!dataSet.hasNext())
            {
                throw new NoSuchElementException("no elements");
            }
            tmp = dataSet.next();
        }
        return tmp;
    }

    private void addRowData(ArrayDataValueSetImpl<Set<Object>> dataValueSet, Row row)
    {
        // Id, serial number and dates are copied from every row, so the last row of the group
        // decides them. Every result is marked as multi-valued regardless of the row flag.
        boolean dbMultiValueFlag = row.getBoolean("fhasmulvalue");
        dataValueSet.setId(row.getLong("fid"));
        dataValueSet.setSerialNumber(row.getInteger("fserialnumber"));
        dataValueSet.setEffectDate(row.getDate("feffectdate"));
        dataValueSet.setExpireDate(row.getDate("fexpiredate"));
        dataValueSet.setHasMulValue(true);
        if (dbMultiValueFlag)
        {
            int colIndex = row.getInteger("fcolindex");
            // The value is read from fidattr when the column's database field starts with fidattr,
            // and from ftxtattr otherwise.
            String fieldValueColumnName = inputMeta.getColumnBySeq(colIndex).getDbFieldNum().startsWith("fidattr") ? "fidattr" : "ftxtattr";
            Object fieldValue = row.get(fieldValueColumnName);
            dataValueSet.computeIfAbsent(colIndex, k -> new HashSet<>(8)).add(fieldValue);
        }
        else
        {
            // A single-value row replaces all columns, each with a one-element set read from that
            // column's own database field.
            dataValueSet.setValues(getValuesFromRow(row));
        }
    }

    private Set<Object>[] getValuesFromRow(Row row)
    {
        Set<Object>[] objects = new Set[inputMeta.columnCnt()];
        for (int columnIndex = 0; columnIndex < inputMeta.columnCnt(); columnIndex++)
        {
            objects[columnIndex] = Collections.singleton(row.get(inputMeta.getColumnBySeq(columnIndex).getDbFieldNum()));
        }
        return objects;
    }

}
