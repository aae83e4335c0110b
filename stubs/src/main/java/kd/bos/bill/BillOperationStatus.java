// Stand-in for the host platform: bill page status.
package kd.bos.bill;

public enum BillOperationStatus { EDIT }
