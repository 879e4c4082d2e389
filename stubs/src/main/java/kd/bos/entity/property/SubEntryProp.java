// Stand-in for the host platform: an entry inside an entry.
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

public class SubEntryProp extends EntryProp {
    public SubEntryProp(String name, EntryType itemType) {
        super(name, itemType);
    }
}
