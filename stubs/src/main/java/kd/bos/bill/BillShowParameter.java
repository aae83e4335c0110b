// Stand-in for the host platform: what to show when a bill opens.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /**
     * Both setters drop the status here; the platform's parameter keeps it.
     */
    public void setBillStatus(BillOperationStatus billStatus) {
    }

    public void setStatus(OperationStatus status) {
    }
}
