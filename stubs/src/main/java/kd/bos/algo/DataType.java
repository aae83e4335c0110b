// Stand-in for the host platform: column data types of a data set.
package kd.bos.algo;

public class DataType {
    public static final DataType LongType = new DataType("long");
    public static final DataType StringType = new DataType("text");

    private final String kind;

    private DataType(String kind) {
        this.kind = kind;
    }

    public String getKind() {
        return kind;
    }
}
