package kd.fi.v2.fah.sqlbuilder;

import kd.fi.v2.fah.sqlbuilder.impl.BaseInsertSqlBuilder;

/**
 *    Excel标识行有 类似 hr.addlable1 需要转化到真实的 columnNum 需要通过这个接口转化，
 */
public interface ITableProfileLookup {

    /**
     * @param colLabel 列标识
     * @param dbfield  数据库标识
     */
    boolean addSingleColumn(BaseInsertSqlBuilder builder, String colLabel, String dbfield, Object param);

}
