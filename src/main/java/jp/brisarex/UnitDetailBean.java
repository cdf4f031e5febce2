/*
 * Holds one unit's string values. Each set logs the new value and, when the key was registered
 * through addUnitListener, calls the owning unit's UnitInterfaceListener with that key. Booleans
 * are stored as "true" or "false".
 */
package jp.brisarex;

import java.util.HashMap;
import java.util.HashSet;

public class UnitDetailBean {
  private UnitBaseCtrl myUnit;
  private HashMap<String, String> hashValue = new HashMap<>();
  private HashSet<String> setListener = new HashSet<>();
  public UnitDetailBean(UnitBaseCtrl unit){
    myUnit=unit;
  }
  public synchronized void setString(String strKey, String strValue){
    hashValue.put(strKey, strValue);
    LogPrint.setLogPrint(myUnit.getClass().getName(), strKey+" = "+strValue, "I");
    // The listener runs while this bean's lock is still held.
    if(setListener.contains(strKey)) myUnit.UnitInterfaceListener(strKey);
  }
  public void setboolean(String strKey, boolean blnValue){
    setString(strKey, String.valueOf(blnValue));
  }
  public synchronized String getString(String strKey){
    return hashValue.get(strKey);
  }
  public synchronized void addUnitListener(String strKey){
    setListener.add(strKey);
  }
}
