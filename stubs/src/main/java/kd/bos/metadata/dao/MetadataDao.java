// Stand-in for the host platform: reads form metadata (metadata id = form number).
package kd.bos.metadata.dao;

import hoststub.Meta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    // one ControlAp per control and a BarItemAp per toolbar item of the form's metadata
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        Meta meta = Meta.get(id);
        FormMetadata form = new FormMetadata();
        if (meta != null) {
            meta.controls.keySet().forEach(k -> form.getItems().add(new ControlAp<Object>(k) {
            }));
            meta.items.keySet().forEach(k -> form.getItems().add(new BarItemAp(k)));
        }
        return form;
    }
}
