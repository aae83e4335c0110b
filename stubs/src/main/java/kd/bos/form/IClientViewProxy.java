// Stand-in for the host platform: client view proxy service.
package kd.bos.form;

public interface IClientViewProxy {
}
