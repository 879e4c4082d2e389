package kd.fi.v2.fah.sqlbuilder.filter;

/**
 * An item of a filter group: a single condition, or a group of conditions joined by and/or.
 */
public interface ISimpleQFilterGroupItem {
}
