// Stand-in for the host platform: the view of an open form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    IFormView getMainView();

    String getPageId();

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer showMillis);

    void showErrorNotification(String msg);

    void showConfirm(String msg, MessageBoxOptions options);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showForm(FormShowParameter param);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enabled, String... keys);

    void setEnable(Boolean enabled, int row, String... keys);

    void updateView();

    void updateView(String key);

    OperationResult invokeOperation(String operateKey);

    void openUrl(String url);

    void download(String fileName, byte[] data);

    void sendFormAction(IFormView target);

    void returnDataToParent(Object data);

    void close();
}
