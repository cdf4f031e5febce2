/*
 * Entry point: it starts a jplink unit, then passes each trimmed, non-blank standard-input line to
 * the command dispatcher until input ends. It also offers a host-name lookup.
 */
package jp.brisarex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;

public class JpCommandRunning {
  /**
   * Returns the system property named by strKey when it is set, or else the local host name, or
   * "localhost" if that lookup throws.
   */
  public static String getLocalUnitNM(String strKey){
    String strName=System.getProperty(strKey);
    if(strName!=null) return strName;
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (Exception e){
      return "localhost";
    }
  }
  // start: link this node, then run each command line typed on standard input
  public static void main(String[] args) throws Exception {
    new jplink().doAction();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String strLine;
    while((strLine=in.readLine())!=null){
      if(!strLine.trim().isEmpty()) UnitBaseCtrl.JpCommandRunning(strLine.trim());
    }
  }
}
