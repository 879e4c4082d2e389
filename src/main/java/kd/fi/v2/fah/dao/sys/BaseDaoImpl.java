package kd.fi.v2.fah.dao.sys;

import java.util.function.BiFunction;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Static helpers that read query results row by row through a callback.
 */
public class BaseDaoImpl
{
    /**
     * Prefixed to the entity name to form the algo query name passed to QueryServiceHelper.
     */
    private static final String Algo_Query_Prefix = "BaseDaoImpl|";

    //region Concrete Query Methods
    /**
     * Query rows and pass each one to the processor until it returns false.
     * e.g. queryDataSet("demoEntity", "fchar,fchar.fnumber", null, 10, (idx, srcRow) -> { ... });
     *
     * @param entityName Query entity name
     * @param selectProperties Query select properties
     * @param orderBy Query order by expression ( can be <code>NULL</code> )
     * @param top The max rows to query
     * @param procFunc Query AlgoX Function's BiFunction(row's idx/object[] row)
     * @param filters Query filters
     */
    public static void queryDataSet(String entityName, String selectProperties, String orderBy, int top,
                                    BiFunction<Integer, Object[], Boolean> procFunc, QFilter... filters) {
        // Null entity, fields or processor make the call a silent no-op, so the processor is never
        // invoked.
        if (entityName == null || selectProperties == null || procFunc == null)
            return;

        // try-with-resources closes the DataSet even when the processor stops early or throws.
        try ( DataSet ds = QueryServiceHelper.queryDataSet(Algo_Query_Prefix + entityName, entityName,
                selectProperties, filters, orderBy, top) ) {
            if (ds == null)
                return;

            // Field data types are read once per query, not once per row.
            final int length = ds.getRowMeta().getFieldCount();
            DataType[] fieldDataType = new DataType[length];
            Field[] fields = ds.getRowMeta().getFields();
            for(int i = 0; i < length; i++)
                fieldDataType[i] = fields[i].getDataType();

            // The same array is refilled for every row and handed to the processor. A processor
            // that keeps a row past its call must copy it, or it will see later rows' values.
            Object[] rowBuf = new Object[length];
            Row row;
            for(int rowIndex = 0; ds.hasNext(); ) {
                row = ds.next();
                for(int i = 0; i < length; i++)
                    rowBuf[i] = fieldDataType[i].convertValue(row.get(i));

                // Returning false from the processor ends the read; the row index counts from 0.
                if(!procFunc.apply(rowIndex++, rowBuf))
                    break;
            }
        }
    }

    /**
     * Simple query single row data.
     * e.g. querySingle("demoEntity", "fbillno,fcreateorg.id", null, new QFilter(QFilter...));
     *
     * @param entityName Query entity name
     * @param selectProperties Query select properties
     * @param orderBy Query order by expression ( can be <code>NULL</code> )
     * @param filters Query filters
     * @return First row's data
     */
    public static Object[] querySingle(String entityName, String selectProperties, String orderBy, QFilter... filters) {
        // Holder array lets the lambda publish the row. Keeping the shared buffer is fine here
        // because top is 1 and the lambda stops after the first row.
        Object[][] result = new Object[1][];
        // Returns null when no row matches or an argument is null.
        queryDataSet(entityName, selectProperties, orderBy, 1,
                (index, row) -> { result[0] = row; return false; }, filters);
        return result[0];
    }

    /**
     * Simple query single row data.
     * e.g. querySingle("demoEntity", "fbillno,fcreateorg.id", new QFilter(QFilter...));
     *
     * @param entityName Query entity name
     * @param selectProperties Query select properties
     * @param filters Query filters
     * @return First row's data
     */
    public static Object[] querySingle(String entityName, String selectProperties, QFilter... filters) {
        return querySingle(entityName, selectProperties, null, filters);
    }

    /**
     * Fast query single column scalar's first row value.
     *
     * @param entityName Query entity name
     * @param selectProperties Query select properties
     * @param orderBy Query order by expression
     * @param filters Query filters
     * @return null or first row's first column's data.
     */
    public static Object querySingleValue(String entityName, String selectProperties, String orderBy, QFilter... filters) {
        // Only column 0 of the first row is kept; null means no row, or a null value.
        Object[] result = new Object[1];
        queryDataSet(entityName, selectProperties, orderBy, 1,
                (index, row) -> { result[0] = row[0]; return false; }, filters);
        return result[0];
    }

    /**
     * Fast query single column scalar's first row value.
     *
     * @param entityName Query entity name
     * @param selectProperties Query select properties
     * @param filters Query filters
     * @return null or first row's first column's data.
     */
    public static Object querySingleValue(String entityName, String selectProperties, QFilter... filters) {
        return querySingleValue(entityName, selectProperties, null, filters);
    }
    //endregion

}
