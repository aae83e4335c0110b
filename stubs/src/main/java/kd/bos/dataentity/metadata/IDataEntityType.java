// Stand-in for the host platform: a data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();
}
