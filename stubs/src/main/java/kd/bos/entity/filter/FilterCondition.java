// Stand-in for the host platform: a filter as a user builds it in a filter grid.
package kd.bos.entity.filter;

public class FilterCondition {
}
