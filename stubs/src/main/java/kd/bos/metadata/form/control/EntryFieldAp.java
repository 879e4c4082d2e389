// Stand-in for the host platform: the layout of a field shown as a column of an entry grid.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
}
