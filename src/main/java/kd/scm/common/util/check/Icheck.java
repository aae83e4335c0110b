/*
 * Contract for supplying the ordered names of the fields that make up a reconciliation group.
 */
package kd.scm.common.util.check;

public interface Icheck {
    String[] getCheckGroups();
}
