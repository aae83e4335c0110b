// Stand-in for the host platform: designer metadata.
package kd.bos.metadata;

public abstract class AbstractMetadata {
}
