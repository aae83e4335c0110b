// Stand-in for the host platform: a read-once set of rows.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    @Override
    void close();
}
