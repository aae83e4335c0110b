// Stand-in for the host platform: an item of a combo field.
package kd.bos.entity;

public class ValueMapItem {
    public ValueMapItem(String value) {
    }
}
