/*
 * Builds the ordered set of reconciliation group fields: the four defaults first, then every group
 * set from extGroups, with removedGroups taken out at the end.
 */
package kd.scm.common.util.check;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 手工对账：对账组维度（结算组织、供应商、币别、本位币），可由扩展插件增删
 */
public class HandCheckImpl implements Icheck {
    private static final String[] CHECK_GROUPS = {"settleorg", "supplier", "curr", "loccurr"};
    /**
     * Insertion order fixes the group order, and a group added twice appears only once.
     */
    private final Set<String> groups = new LinkedHashSet<>();

    public HandCheckImpl() {
        this(null, null, null, null);
    }

    public HandCheckImpl(Set<String> extFields, Map<String, Set<String>> extFieldsByEntity,
        Map<String, Set<String>> extGroups, Set<String> removedGroups) {
        for (String group : CHECK_GROUPS) {
            groups.add(group);
        }
        if (extGroups != null) {
            extGroups.values().forEach(groups::addAll);
        }
        // Removal runs after the additions, so a removed group is dropped even when an extension
        // adds it.
        if (removedGroups != null) {
            groups.removeAll(removedGroups);
        }
    }

    @Override
    public String[] getCheckGroups() {
        // Each call returns a new array.
        return groups.toArray(new String[0]);
    }
}
