/*
 * Narrows the inherited list filter so that rows whose writeoffflag is "1" are left out.
 */
package kd.scm.scp.formplugin.list;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.scm.scp.formplugin.ScpCoreListPlugin;

public final class ScpModuleDeliveryListPlugin extends ScpCoreListPlugin {
	@Override
	public void setFilter(final SetFilterEvent e) {
		// The parent's filters are added first, and this condition is appended to them.
		super.setFilter(e);
		final List<QFilter> filterArrayList = e.getQFilters();
		filterArrayList.add(new QFilter("writeoffflag", "!=", "1"));
	}
}
