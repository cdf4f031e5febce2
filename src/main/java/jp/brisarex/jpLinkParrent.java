/*
 * Abstract contract: run a command for a string result, and close, reporting success.
 */
package jp.brisarex;

abstract class jpLinkParrent {
  public abstract String JpCommandRunning(String strCommand);
  public abstract boolean Close();
}
