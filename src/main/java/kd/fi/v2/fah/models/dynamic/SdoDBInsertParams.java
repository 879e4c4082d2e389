/*
 * Builds one table's batched insert from its table name, column properties and parameter rows.
 * getSql lists each column alias, then, for a child table, the parent type's primary key alias.
 * getRoot and getLevel read the parent chain.
 */
package kd.fi.v2.fah.models.dynamic;

import java.util.ArrayList;
import java.util.List;

/**
 * The batched insert of one table: its columns (and, for an entry table, the parent key column
 * last) and the parameter rows.
 */
public class SdoDBInsertParams {
    private String dbRoute;
    private String tableName;
    private SimpleDynamicObjectType parentDT;
    private List<SimpleDynamicProperty> colnums = new ArrayList<>();
    /**
     * Each array is one parameter row; its values must follow getSql's column order, with the
     * parent key last for a child table.
     */
    private final List<Object[]> paramsList = new ArrayList<>();

    public String getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setParentDT(SimpleDynamicObjectType parentDT) {
        this.parentDT = parentDT;
    }

    public List<SimpleDynamicProperty> getColnums() {
        return colnums;
    }

    public void setColnums(List<SimpleDynamicProperty> colnums) {
        this.colnums = colnums;
    }

    public boolean getRoot() {
        return parentDT == null;
    }

    public int getLevel() {
        int level = 0;
        // Counts the parents: a root table is 0, and a table whose parent has no parent is 1.
        for (SimpleDynamicObjectType t = parentDT; t != null; t = t.getParent()) {
            level++;
        }
        return level;
    }

    public List<Object[]> getParamsList() {
        return paramsList;
    }

    public String getSql() {
        List<String> columns = new ArrayList<>();
        for (SimpleDynamicProperty p : colnums) {
            columns.add(p.getAlias());
        }
        if (!getRoot()) {
            columns.add(parentDT.getPK().getAlias());
        }
        // For three columns, "?," repeated twice plus "?)" gives values(?,?,?).
        return "insert into " + tableName + "(" + String.join(",", columns) + ") values(" + "?,".repeat(columns.size() - 1) + "?)";
    }
}
