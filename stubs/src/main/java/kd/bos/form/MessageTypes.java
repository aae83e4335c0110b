// Stand-in for the host platform: message types.
package kd.bos.form;

public enum MessageTypes { Default }
