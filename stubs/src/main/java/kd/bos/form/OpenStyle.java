// Stand-in for the host platform: how a form opens.
package kd.bos.form;

public class OpenStyle {
    public void setShowType(ShowType showType) {
    }
}
