// Stand-in for the host platform: confirmation types.
package kd.bos.form;

public enum ConfirmTypes { Default }
