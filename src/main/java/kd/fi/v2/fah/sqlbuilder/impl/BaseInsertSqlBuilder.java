/*
 * Builds an INSERT statement for one table and collects its parameter rows. Each row holds
 * constant-column values first, copied from a lazily built template. Fixed-position columns
 * follow, then flexible ones. The ArrayBaseSqlParamBuffer writes into rows through the map from
 * getColumnAddressMapping. Callers add columns, obtain the buffer, and fill rows via set and
 * moveToNextParamRow. They then call completeAndPack to drop an empty trailing row, and read rows
 * with getSqlParams, which can stamp sequence numbers and generated keys in place. cleanColumns
 * resets columns, rows, buffer and template together.
 */
package kd.fi.v2.fah.sqlbuilder.impl;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.v2.fah.constant.enums.SqlStatementType;
import kd.fi.v2.fah.sqlbuilder.AbstractBaseSqlBuilder;
import kd.fi.v2.fah.sqlbuilder.IAddSqlColumn;
import kd.fi.v2.fah.sqlbuilder.IInsertSqlBuilder;
import kd.fi.v2.fah.sqlbuilder.ISqlParamBuffer;
import kd.fi.v2.fah.sqlbuilder.SQLColumnInfo;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 基础插入语句生成器
 *
 */
public class BaseInsertSqlBuilder<BATCH_ID> extends AbstractBaseSqlBuilder<BATCH_ID> implements IInsertSqlBuilder<BATCH_ID> {

    /**
     * 常量列的值模板
     */
    protected Object[] _constantColumnValues;

    /**
     * 参数缓冲区写入位置
     */
    protected int _paramBufferWritePos = -1;

    /**
     * Rows in creation order; a LinkedList unless replaced through setSqlParams, and appended to
     * under a lock on itself.
     */
    protected Collection<Object[]> sqlParams;
    /**
     * 参数操作缓冲区
     */
    protected ISqlParamBuffer sqlParamBuffer;

    /**
     * Becomes true once a constant template exists; only then does createNewRow copy it.
     */
    protected transient boolean _newRowCopyFromTemplate = false;

    /**
     * 生成器函数
     */
    protected transient Function<Integer, Object[]> idGeneratorFunction;

    /**
     * Starting sequence number for the first row when auto numbering is on; -1 by default.
     */
    protected long startSeqNo;
    protected boolean needGetLastMaxSeqNo;
    protected boolean needAutoUpdateSeqNo;


    public BaseInsertSqlBuilder(BATCH_ID batchId, String tableName) {
        this(batchId, tableName, null);
    }

    public BaseInsertSqlBuilder(BATCH_ID batchId, String tableName, Function<Integer, Object[]> idGeneratorFunction) {
        super(batchId, SqlStatementType.Insert, tableName);
        this.sqlParams = new LinkedList<>();
        this.idGeneratorFunction = idGeneratorFunction;
        this.startSeqNo = -1;
        this.needGetLastMaxSeqNo = true;
        this.needAutoUpdateSeqNo = false;
    }

    @Override
    public String toString() {
        return "BaseInsertSqlBuilder{" +
                "sqlStatementType=" + sqlStatementType +
                ", batchId=" + batchId +
                ", tableName='" + tableName + '\'' +
                ", columns=" + columns +
                ", _totalColumnCnt=" + _totalColumnCnt +
                ", _paramBufferWritePos=" + _paramBufferWritePos +
                ", sqlParamBuffer=" + sqlParamBuffer +
                ", _newRowCopyFromTemplate=" + _newRowCopyFromTemplate +
                ", idGeneratorFunction=" + idGeneratorFunction +
                ", _constantColumnValues=" + Arrays.toString(_constantColumnValues) +
                '}';
    }

    @Override
    public int addSingleColumn(IAddSqlColumn.ColumnGrpType columnGrpType, String columnNumber,
                               ColumnUsageType columnUsageType, Object... columnParams) {
        int colIndex = super.addSingleColumn(columnGrpType, columnNumber, columnUsageType, columnParams);
        if (columnGrpType == ColumnGrpType.ConstantValueColumn) {
            // Counts from -1, so after k constant columns it holds k - 1.
            _paramBufferWritePos++;
        }
        return colIndex;
    }

    public int getWriteableColumnCnt() {
        // Example: 5 columns of which 2 are constant gives 3 writable columns.
        return this._totalColumnCnt - columnTypeCnt[ColumnGrpType.ConstantValueColumn.getIndex()];
    }

    /**
     * Builds the array indexed by writable column position (add order, constants skipped). Each
     * entry holds the column's slot relative to the write offset. Example: with 3 fixed columns, a
     * flexible column with group sequence 1 maps to 3 + 1 = 4. The buffer then adds the constant
     * count.
     */
    protected int[] getColumnAddressMapping() {
        int[] columnTypeWriteOffset = new int[ColumnGrpType.values().length];
        //写入固定位置列时,直接写入,不需要偏移
        columnTypeWriteOffset[ColumnGrpType.FixPosColumn.getIndex()] = 0;
        //写入灵活位置列时,需要对固定位置列偏移
        columnTypeWriteOffset[ColumnGrpType.FlexColumn.getIndex()] = columnTypeCnt[ColumnGrpType.FixPosColumn.getIndex()];

        int[] colAdrMapping = new int[getWriteableColumnCnt()];
        int writeColIdx = 0;
        for (SQLColumnInfo col : this.columns) {
            if (col.getColumnGrpType() == ColumnGrpType.ConstantValueColumn) {
                continue;
            }
            colAdrMapping[writeColIdx++] = columnTypeWriteOffset[col.getColumnGrpType().getIndex()] + col.getColumnGrpSeq();
        }
        return colAdrMapping;
    }


    @Override
    public ISqlParamBuffer getSqlParamBuffer() {
        if (sqlParamBuffer == null) {
            // Created once and reused until cleanColumns; the address map is captured now, so
            // columns added later are not mapped.
            sqlParamBuffer = new ArrayBaseSqlParamBuffer(this,
                    columnTypeCnt[ColumnGrpType.ConstantValueColumn.getIndex()],
                    getColumnAddressMapping());
        }
        return sqlParamBuffer;
    }

    protected Object[] createNewRow(Object[] template) {
        // Sized for all columns including constants; when copying, the template fills the leading
        // constant slots.
        final Object[] newRow = new Object[_totalColumnCnt];
        if (this._newRowCopyFromTemplate) {
            System.arraycopy(template, 0, newRow, 0, template.length);
        }
        return newRow;
    }

    @Override
    public int moveToNextParamRow(ISqlParamBuffer paramBuffer) {
        // getConstantColumnValues runs first, so the copy flag is already set when createNewRow
        // checks it.
        final Object[] newRow = createNewRow(getConstantColumnValues());
        final int index;
        // Reading the size and appending happen under one lock, so concurrent callers get distinct
        // indexes.
        synchronized (sqlParams) {
            index = sqlParams.size();
            this.sqlParams.add(newRow);
        }
        // The buffer now points at the new row; earlier rows stay in the list unchanged.
        paramBuffer.updateParamBuffer(index, newRow);
        return index;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    @Override
    public void completeAndPack() {
        // moveToNextParamRow appends a row eagerly, so a trailing row with no written data is
        // dropped here. Removal happens only for LinkedList or ArrayList collections.
        if (this.sqlParamBuffer != null && !this.sqlParamBuffer.isBufferHasData() && !this.sqlParams.isEmpty()) {
            // 删除最后一行
            if (this.sqlParams instanceof LinkedList) {
                ((LinkedList) this.sqlParams).removeLast();
            } else if (this.sqlParams instanceof ArrayList) {
                ((ArrayList) this.sqlParams).remove(this.sqlParams.size() - 1);
            }
        }
    }

    @Override
    public StringBuilder buildSqlStatement(Object... params) {
        Collection<String> columNames = getSqlColumnNames();
        final int sqlParamCnt = columNames != null ? columNames.size() : 0;
        if (sqlParamCnt == 0) {
            throw new IllegalArgumentException("SQL Column cannot be null");
        }
        StringBuilder sqlBuffer = new StringBuilder();
        sqlBuffer.append("insert into ").append(getSqlTableName());
        sqlBuffer.append(" (").append(StringUtils.collectionToString(columNames))
                .append(") values ").append(QFilterBuilder.buildSQLParamHolder(sqlParamCnt));
        return sqlBuffer;
    }

    @Override
    public int getSqlParamColumnCnt() {
        // Counts constant columns too, matching the length of each row array.
        return this._totalColumnCnt;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    @Override
    public long getSqlParamRowCnt() {
        return this.sqlParams.size();
    }

    @Override
    public List<Object[]> getSqlParams() {
        // Rows are only rewritten when sequence numbering or an id generator is configured.
        if (this.sqlParams != null && !this.sqlParams.isEmpty() && (needAutoUpdateSeqNo || idGeneratorFunction != null)) {
            // Keys are assigned only when a generator exists and the table has a PK column index.
            final boolean needUpdatePk = idGeneratorFunction != null && PK_Column_Index >= 0;
            Object[] ids = new Object[0];
            if (needUpdatePk) {
                //一次性获取所有行的pk,再按行依次分配
                ids = idGeneratorFunction.apply(this.sqlParams.size());
            }
            // Example: startSeqNo 100 over three rows writes 100, 101, 102. Rows are changed in
            // place, so each call renumbers and requests new ids.
            long seq = this.startSeqNo;
            int pkIdx = 0;
            for (Object[] row : this.sqlParams) {
                if (needAutoUpdateSeqNo) {
                    row[Seq_Column_Index] = seq++;
                }
                if (needUpdatePk) {
                    row[PK_Column_Index] = ids[(pkIdx++)];
                }
            }
        }
        // Checked after the update step, whose condition already guards null, since setSqlParams
        // may store null.
        if (null == this.sqlParams) {
            return Collections.emptyList();
        }
        // The returned list is a new ArrayList, but it shares the row arrays with this builder.
        return new ArrayList<>(this.sqlParams);
    }

    @Override
    public Iterator<Collection<Object[]>> getSqlParams(int batchSize) {
        if (batchSize < 0) {
            // A negative batch size yields a single batch holding the whole row collection.
            List<Collection<Object[]>> result = new LinkedList<>();
            result.add(this.sqlParams);
            return result.iterator();
        }
        return new Iterator<Collection<Object[]>>() {
            final boolean eof = BaseInsertSqlBuilder.this.sqlParams == null;
            final Iterator<Object[]> srcIterator = BaseInsertSqlBuilder.this.sqlParams != null ? BaseInsertSqlBuilder.this.sqlParams.iterator() : null;
            // Reused by every next() call, which clears it first; a caller must consume a batch
            // before requesting the next.
            final Collection<Object[]> bufferList = new ArrayList<>(batchSize);

            @Override
            public boolean hasNext() {
                return !eof && srcIterator.hasNext();
            }

            @Override
            public Collection<Object[]> next() {
                bufferList.clear();
                Object[] rowBuf;
                int currentRowIdx = 0;
                while (currentRowIdx < batchSize && srcIterator.hasNext()) {
                    // Null rows are skipped without counting, so each batch still holds up to
                    // batchSize real rows.
                    if ((rowBuf = srcIterator.next()) == null) {
                        continue;
                    }
                    bufferList.add(rowBuf);
                    currentRowIdx++;
                }
                return bufferList;
            }
        };
    }

    public boolean isNewRowCopyFromTemplate() {
        return _newRowCopyFromTemplate;
    }

    @Override
    public int getParamBufferWritePos() {
        return _paramBufferWritePos;
    }

    @Override
    public Object[] getConstantColumnValues() {
        //常量列的数据进行延时加载
        //加载一个常值模板数据
        if (_constantColumnValues == null && columnTypeCnt[ColumnGrpType.ConstantValueColumn.getIndex()] > 0) {
            _constantColumnValues = new Object[columnTypeCnt[ColumnGrpType.ConstantValueColumn.getIndex()]];
            int i = 0;
            for (SQLColumnInfo col : this.columns) {
                if (col.getColumnGrpType() == ColumnGrpType.ConstantValueColumn) {
                    _constantColumnValues[i++] = col.getColumnValue();
                }
            }
            this._newRowCopyFromTemplate = true;
        }
        return _constantColumnValues;
    }

    @Override
    public void cleanColumns(ColumnGrpType... columnGrpTypes) {
        // Rows, buffer and template all depend on the column layout, so they are discarded with
        // the columns.
        this._paramBufferWritePos = -1;
        super.cleanColumns(columnGrpTypes);
        this.sqlParams.clear();
        this.sqlParamBuffer = null;
        this._constantColumnValues = null;
        this._newRowCopyFromTemplate = false;

    }

    @Override
    public Collection<SQLColumnInfo> getAddColumns() {
        // Returns the live column collection, not a copy.
        return this.columns;
    }

    /**
     * 各行标识的生成器方法
     */
    @Override
    public Function<Integer, Object[]> getIdGeneratorFunction() {
        return this.idGeneratorFunction;
    }

    /**
     * 设置各行标识的生成器
     */
    @Override
    public void setIdGeneratorFunction(Function<Integer, Object[]> idGeneratorFunction) {
        this.idGeneratorFunction = idGeneratorFunction;
    }

    @Override
    public long getStartSeqNo() {
        return startSeqNo;
    }

    @Override
    public void setStartSeqNo(long startSeqNo) {
        this.startSeqNo = startSeqNo;
    }

    @Override
    public boolean isNeedGetLastMaxSeqNo() {
        return needGetLastMaxSeqNo;
    }

    public void setNeedGetLastMaxSeqNo(boolean needGetLastMaxSeqNo) {
        this.needGetLastMaxSeqNo = needGetLastMaxSeqNo;
    }

    public boolean isNeedAutoUpdateSeqNo() {
        return needAutoUpdateSeqNo;
    }

    public void setNeedAutoUpdateSeqNo(boolean needAutoUpdateSeqNo) {
        this.needAutoUpdateSeqNo = needAutoUpdateSeqNo;
    }


    public void setSqlParams(Collection<Object[]> sqlParams) {
        // Rows supplied here should match the current column layout. completeAndPack only trims
        // LinkedList and ArrayList instances.
        this.sqlParams = sqlParams;
    }


}
