/*
 * Builds one MappingData per mapping from DataSet rows in which each row carries one value of one
 * input column. Consecutive rows with the same fid are merged. The first row with a new fid is
 * held in currentRow and starts the next call, so rows of one mapping must be adjacent.
 */
package kd.fi.v2.fah.services.dto;

import java.util.NoSuchElementException;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.v2.fah.models.valueset.IValueSetMeta;

public class MultiValueMappingDataIterator extends AbstractMappingDataIterator<MappingData>
{
    private Long currentMappingId;
    private Row currentRow;

    public MultiValueMappingDataIterator(IValueSetMeta inputMeta, DataSet dataSet)
    {
        super(inputMeta, dataSet);
    }

    @Override
    public boolean hasNext()
    {
        return null != currentRow || null != dataSet && dataSet.hasNext();
    }

    @Override
    public MappingData next()
    {
        if (!this.hasNext())
        {
            throw new NoSuchElementException("Iterator contains no elements");
        }
        // Sized by the meta's column count, which MappingData uses to decide whether every column
        // received a value.
        MappingData mappingData = new MappingData(inputMeta.columnCnt());
        // 包含上次读出但未处理的行
        while (this.hasNext())
        {
            Row next = nextRow();
            Long mappingId = next.getLong("fid");
            // When the fid changes, the row is kept for the next call and the loop stops.
            // currentMappingId switches to the new fid so that the kept row passes this check next
            // time.
            if (currentMappingId != null && !Objects.equals(currentMappingId, mappingId))
            {
                currentMappingId = mappingId;
                currentRow = next;
                break;
            }
            // Clearing the held row here makes nextRow read a fresh row from the DataSet on the
            // next pass.
            currentRow = null;
            if (null == currentMappingId)
            {
                currentMappingId = mappingId;
            }
            addRowData(mappingData, next);
        }

        return mappingData;
    }

    private void addRowData(MappingData mappingData, Row row)
    {
        // Id, serial number, dates and status are rewritten by each row, so the last row of the
        // group supplies them.
        mappingData.setMappingId(row.getLong("fid"));
        mappingData.setSerialNumber(row.getInteger("fserialnumber"));
        mappingData.setEffectDate(row.getDate("feffectdate"));
        mappingData.setExpireDate(row.getDate("fexpiredate"));
        mappingData.setStatus(row.getString("fstatus"));

        int colIndex = row.getInteger("fcolindex");
        // Columns whose database field starts with fidattr store their value in fidattr, and all
        // others in ftxtattr.
        String fieldValueColumnName = inputMeta.getColumnBySeq(colIndex).getDbFieldNum().startsWith("fidattr") ? "fidattr" : "ftxtattr";
        Object fieldValue = row.get(fieldValueColumnName);
        mappingData.addFieldValue(colIndex, fieldValue);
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
}
