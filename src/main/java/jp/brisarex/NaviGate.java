/*
 * Splits a string at the first match of a separator and returns the part before or after it, or
 * null when there is no match.
 */
package jp.brisarex;

public class NaviGate {
  public static String getBefore(String str, String strSep){
    int intPos=str.indexOf(strSep);
    return intPos<0 ? null : str.substring(0,intPos);
  }
  public static String getAfter(String str, String strSep){
    int intPos=str.indexOf(strSep);
    return intPos<0 ? null : str.substring(intPos+strSep.length());
  }
}
