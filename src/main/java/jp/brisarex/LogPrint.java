/*
 * Writes one log line to standard output as "[level] unit : message".
 */
package jp.brisarex;

public class LogPrint {
  public static void setLogPrint(String strUnit, String strMessage, String strLevel){
    System.out.println("["+strLevel+"] "+strUnit+" : "+strMessage);
  }
}
