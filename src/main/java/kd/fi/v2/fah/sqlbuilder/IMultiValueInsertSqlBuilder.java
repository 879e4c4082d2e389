package kd.fi.v2.fah.sqlbuilder;

import java.util.Collection;
import java.util.Iterator;

/**
 * Covers insert statements that carry several value tuples in one statement, so one parameter row
 * here counts one tuple.
 */
public interface IMultiValueInsertSqlBuilder<BATCH_ID> extends IInsertSqlBuilder<BATCH_ID> {

    /**
     * 获取一条或一批sql语句，有多少行的{@link Object[]} 参数数组；
     * 如果每条insert语句都是使用单条语句的方式插入，表示参数数组的数量；
     * 如果通过批量写入……[(items)*]，则表示多个items括号的数量
     */
    @Override
    long getSqlParamRowCnt();

    /**
     * @param batchSize 一个迭代器返回的List<> 内含多少行，这个值需要小于底层数据库对一条sql语句支持的最大批量值
     * @return 遍历所有有效的sql values记录，成功：根据迭代器可以返回sql insert一次性支持插入的多条数据，失败：迭代器没有值
     */
    @Override
    Iterator<Collection<Object[]>> getSqlParams(int batchSize);
}
