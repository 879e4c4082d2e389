// Stand-in for the host platform: the type of an entry inside an entry.
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType() {
        parentColumn = "fentryid";
    }
}
