// Stand-in for the host platform: a list collects its filters.
package kd.bos.form.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {
    private final List<QFilter> filters;

    public SetFilterEvent(List<QFilter> filters) {
        this.filters = filters;
    }

    public List<QFilter> getQFilters() {
        return filters;
    }
}
