// Stand-in for the host platform: message box answers.
package kd.bos.form;

public enum MessageBoxResult { Yes }
