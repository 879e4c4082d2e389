// Stand-in for the host platform: a form open on the client, with its controls and data model.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    Control getControl(String key);

    IDataModel getModel();

    <T> T getService(Class<T> type);

    void updateView(String key);
}
