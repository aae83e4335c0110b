// Stand-in for the host platform: a column of a data set.
package kd.bos.algo;

public class Field {
    private final String name;
    private final DataType type;

    public Field(String name, DataType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return type;
    }
}
