// Stand-in for the host platform: opens a bill, form or list the way the host does and fires the plug-ins' events.
package hoststub;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;

public final class Host {
    private Host() {
    }

    public static View openBill(String formId, Object pk) {
        return openBill(formId, pk, Map.of());
    }

    public static View openBill(String formId, Object pk, Map<String, Object> customParams) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setCustomParams(customParams);
        return open(p);
    }

    public static View openForm(String formId, Map<String, Object> customParams) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(customParams);
        return open(p);
    }

    public static View openList(String billFormId, Map<String, Object> customParams) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        p.setCustomParams(customParams);
        return open(p);
    }

    public static View open(FormShowParameter p) {
        View v = new View(p);
        v.fire(pl -> pl.initialize());
        v.fire(pl -> pl.registerListener(new EventObject(v)));
        v.fire(pl -> pl.preOpenForm(new PreOpenFormEventArgs(v)));
        if (v.billFormId != null) {
            v.query();
            return v;
        }
        if (v.isBill()) {
            v.fire(pl -> pl.loadData(new LoadDataEventArgs(v)));
            v.fire(pl -> pl.afterLoadData(new EventObject(v)));
        } else {
            v.fire(pl -> pl.createNewData(new BizDataEventArgs(v)));
            v.fire(pl -> pl.afterCreateNewData(new EventObject(v)));
        }
        v.fire(pl -> pl.afterBindData(new EventObject(v)));
        v.bindGrids();
        return v;
    }
}
