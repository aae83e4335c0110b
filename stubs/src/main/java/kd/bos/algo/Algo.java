// Stand-in for the host platform: builds data sets from rows.
package kd.bos.algo;

import java.util.Iterator;

public class Algo {
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        return new DataSet() {
            @Override
            public RowMeta getRowMeta() {
                return meta;
            }

            // Closing does nothing in this stub, while the platform's DataSet frees the resources
            // it holds when closed.
            @Override
            public void close() {
            }

            @Override
            public Iterator<Row> iterator() {
                return new Iterator<Row>() {
                    @Override
                    public boolean hasNext() {
                        return rows.hasNext();
                    }

                    @Override
                    public Row next() {
                        Object[] values = rows.next();
                        return field -> values[meta.getFieldIndex(field)];
                    }
                };
            }
        };
    }
}
