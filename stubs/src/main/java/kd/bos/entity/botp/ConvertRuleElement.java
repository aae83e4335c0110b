// Stand-in for the host platform: a conversion rule between two bills.
package kd.bos.entity.botp;

import kd.bos.dataentity.entity.LocaleString;

public class ConvertRuleElement {
    private final String id;
    private final String name;

    public ConvertRuleElement(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return new LocaleString(name);
    }
}
