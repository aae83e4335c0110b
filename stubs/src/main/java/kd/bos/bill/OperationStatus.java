// Stand-in for the host platform: form page status.
package kd.bos.bill;

public enum OperationStatus { EDIT, VIEW }
