/*
 * Base class for units that take text commands. Each constructor registers its instance under its
 * class name in a shared static map. JpCommandRunning parses one command line and finds the unit
 * by the text before the last dot ahead of "(". It then applies setString or setboolean to that
 * unit's UnitDetailBean. Any parse, lookup or method failure is caught and only logged at level E.
 */
package jp.brisarex;

import java.util.HashMap;

public abstract class UnitBaseCtrl {
  private static HashMap<String, UnitBaseCtrl> hashUnit = new HashMap<>();
  private UnitDetailBean myUdb = new UnitDetailBean(this);
  public UnitBaseCtrl(){
    // the first unit of a class is the one that commands reach
    synchronized(hashUnit){
      hashUnit.putIfAbsent(getClass().getName(), this);
    }
  }
  abstract void doAction();
  abstract void UnitInterfaceListener(String strKeyWord);
  public UnitDetailBean getUnitDetail(){
    return myUdb;
  }
  // <unit>.<method>(<key>,<value>);  e.g. jp.brisarex.jplink.setString('ConnList','nodeB');
  public static void JpCommandRunning(String strCommand){
    try {
      String strHead=strCommand.substring(0,strCommand.indexOf("("));
      String strUnit=strHead.substring(0,strHead.lastIndexOf("."));
      String strMethod=strHead.substring(strHead.lastIndexOf(".")+1);
      // For jp.brisarex.jplink.setString('k','v'); the unit is jp.brisarex.jplink, the method is
      // setString and the args are 'k','v'. The args run to the last ")" and split at the first
      // comma, so a value may hold commas and parentheses.
      String strArgs=strCommand.substring(strCommand.indexOf("(")+1,strCommand.lastIndexOf(")"));
      String strKey=getUnQuote(NaviGate.getBefore(strArgs, ","));
      String strValue=getUnQuote(NaviGate.getAfter(strArgs, ","));
      UnitDetailBean udb;
      synchronized(hashUnit){
        // An unregistered unit gives null here, and the exception that follows ends in the log
        // line.
        udb=hashUnit.get(strUnit).getUnitDetail();
      }
      if("setString".equals(strMethod)){
        udb.setString(strKey, strValue);
      }else if("setboolean".equals(strMethod)){
        udb.setboolean(strKey, Boolean.parseBoolean(strValue));
      }else{
        throw new IllegalArgumentException(strMethod);
      }
    } catch (Exception e){
      LogPrint.setLogPrint("jp.brisarex.UnitBaseCtrl", "コマンドを実行できませんでした:"+strCommand, "E");
    }
  }
  /**
   * Trims, then strips one pair of single quotes only when both ends have one: "'a'" becomes a,
   * "'a" stays as it is. A null argument throws.
   */
  private static String getUnQuote(String str){
    str=str.trim();
    if(str.length()>=2 && str.startsWith("'") && str.endsWith("'")) return str.substring(1,str.length()-1);
    return str;
  }
}
