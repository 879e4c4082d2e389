/*
 * Extends the base builder contract with what insert statements need. That covers parameter rows
 * (returned whole or in batches), the values of constant columns, and a parameter buffer whose
 * writes are carried into the current row through moveToNextParamRow. It also covers an
 * id-generating function and a starting sequence number, while completeAndPack trims reserved
 * parameter space once rows are complete.
 */
package kd.fi.v2.fah.sqlbuilder;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

/**
 * <b> 插入类SQL语句构建器接口。包含各类插入语句的共性功能。 </b>
 * <p>
 * 1.构造insert语句内所有字段到字段组，及构建insert语句的基础功能；
 * 2.构造单条或者批量insert语句值的空间，且遵循定长动长字段的语义；
 * </p>
 */
public interface IInsertSqlBuilder<BATCH_ID> extends IBaseSqlBuilder<BATCH_ID> {
    /**
     * 获取参数值的列数。一列代表一个字段。
     */
    int getSqlParamColumnCnt();

    /**
     * 获取一条或一批sql语句，有多少行的{@link Object[]} 参数数组；
     * 如果每条insert语句都是使用单条语句的方式插入，表示参数数组的数量；
     * 如果通过批量写入……[(items)*]，则表示多个items括号的数量
     */
    long getSqlParamRowCnt();

    /**
     * Returns every parameter row in one list, unlike the overload that splits rows into batches
     * of batchSize.
     */
    List<Object[]> getSqlParams();

    /**
     * @param batchSize 一个迭代器返回的List<> 内含多少行，这个值需要小于底层数据库对一条sql语句支持的最大批量值
     * @return 遍历所有有效的sql values记录，成功：根据迭代器可以返回sql insert一次性支持插入的多条数据，失败：迭代器没有值
     */
    Iterator<Collection<Object[]>> getSqlParams(int batchSize);

    /**
     * 获取需要添加的常量字段的数值
     */
    Object[] getConstantColumnValues();

    /**
     * 获取所有的添加的字段。
     */
    Collection<SQLColumnInfo> getAddColumns();

    /**
     * 获取参数buffer - 后续写入sql参数数组内的数据会写入此buffer，同时同步更新到sql参数中
     */
    ISqlParamBuffer getSqlParamBuffer();

    /**
     * 根据paramBuffer中的数据更新当前索引的sql参数数组中的参数值。建议根据返回值确定是否需要从paramBuffer中获取数据
     */
    int moveToNextParamRow(ISqlParamBuffer paramBuffer);

    /**
     * 完成sql参数列表的添加。此方法主要用于去除之前为了提高效率多预留分配的参数空间
     */
    void completeAndPack();

    /**
     * 参数缓存dump起始写入位置
     */
    int getParamBufferWritePos();

    /**
     * 获取批量生成id的函数句柄
     */
    Function<Integer, Object[]> getIdGeneratorFunction();

    /**
     * The function takes a count and returns an array of that many generated ids for the batch.
     */
    void setIdGeneratorFunction(Function<Integer, Object[]> idGeneratorFunction);

    long getStartSeqNo();

    void setStartSeqNo(long startSeqNo);

    /**
     * Defaults to true; an implementation overrides it to skip looking up the last maximum
     * sequence number.
     */
    default boolean isNeedGetLastMaxSeqNo() {
        return true;
    }
}
