/*
 * Keeps every link in static collections shared by all instances and threads. doAction registers
 * the local unit and tries to connect to localhost as a client; if that fails, it starts a thread
 * that listens on the loopback address and wraps each accepted socket in a jpServ. Each link is
 * stored in hashConnLink under its toString() key, and moveConn re-keys it under the unit name
 * once its handshake succeeds; only moved names enter lstConn. removeConn closes a link and drops
 * it. After each move or removal, getConnList publishes the comma-joined names as ConnList. The
 * sendUnit listener routes a command to the link named in its value.
 */
package jp.brisarex;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class jplink extends UnitBaseCtrl implements Runnable {
  private Socket socConnection;
  private static String UserDir;
  private static String FileSeparator;
  private static boolean JpLoop=true;
  private static boolean blnJpServ=false;
  private static boolean blnAnonymous=true;
  /**
   * Default listening port; run also falls back to it when the value is 0.
   */
  private static int intJpPort=10412;
  private static LinkedList  lstUnit  = new LinkedList ();
  private static HashMap  hashPass  = new HashMap ();
  /**
   * Maps a unit name to "true" while its registered password can still be accepted, and to "false"
   * once it has been used.
   */
  private static HashMap  hashPassLock  = new HashMap ();
  private static Map  hashConnLink  = Collections.synchronizedMap(new HashMap ());
  private static List  lstConn  = Collections.synchronizedList(new LinkedList ());
  private static UnitDetailBean myUdb;
  public void doAction(){
    myUdb=getUnitDetail();
    myUdb.addUnitListener("sendUnit");
    myUdb.addUnitListener("ConnList");
    String strLocal=JpCommandRunning.getLocalUnitNM("localunit");
    // Registers the local name only if absent; the lock starts at "true".
    setNewAccessUnit(strLocal, "anonymous");
    if(!setGateOpen("localhost", intJpPort, strLocal, "anonymous")){
      new Thread(new jplink()).start();
    }
  }
  public void UnitInterfaceListener(String strKeyWord){
    System.out.println("strKeyWord = "+strKeyWord);
    UnitDetailBean myUdb=getUnitDetail();
    if("sendUnit".equals(strKeyWord)){
      String strSndCommand=myUdb.getString("sendUnit");
      System.out.println("strSndCommand ="+strSndCommand);
      // A null from either split half makes the listener return without sending or writing a
      // result. Otherwise the part after "." gets a "jp." prefix and goes to the link named by the
      // part before, and the outcome is written back as sendUnit.SendResult.
      String strBefore = NaviGate.getBefore(strSndCommand, ".");
      String strAfter = NaviGate.getAfter(strSndCommand, ".");
      if(strBefore==null||strAfter==null) return ;
      String strCommand="jp."+strAfter;
      boolean blnSend = JpLinkCommandRunning(strBefore,strCommand);
      UnitBaseCtrl.JpCommandRunning("jp.brisarex.jplink.setboolean('sendUnit.SendResult',"+blnSend+");");
    }
  }
  public static boolean JpLinkCommandRunning (String strUnitName,String strCommand){
    boolean blnRet=false;
    // Unit names are keys only after moveConn; before the handshake ends, a link can be found only
    // by its toString() key.
    if(getConn(strUnitName)!=null){
      jpLinkParrent ConnLink=getConn(strUnitName);
      ConnLink.JpCommandRunning(strCommand);
      blnRet=true;
    }
    return blnRet;
  }
  public static void setNewAccessUnit(String strName,String strPass){
    if(hashPass.get(strName)==null){
      lstUnit.add(strName);
      hashPass.put(strName,strPass);
      hashPassLock.put(strName,"true");
    }
  }
  /**
   * The lock entry is left in place, and re-registering the name sets it back to "true".
   */
  public static void removeNewAccessUnit(String strName){
    if(hashPass.get(strName)!=null){
      lstUnit.remove(strName);
      hashPass.remove(strName);
    }
  }
  public static boolean chkAccessUnit(String strName,String strPass){
    boolean blnRet=false;
    // While blnAnonymous is true, the password "anonymous" is accepted for any name, and this path
    // does not use the one-time lock.
    if(blnAnonymous && "anonymous".equals(strPass)) return true;
    if(hashPass.get(strName)!=null){
      // a registered password is accepted only once
      if("true".equals(hashPassLock.get(strName))&&hashPass.get(strName).equals(strPass)){
        blnRet=true;
        hashPassLock.put(strName,"false");
      }
    }
    return blnRet;
  }
  public static boolean setGateOpen(String strServerName,int intPort,String strTmpUsr,String strTmpPass){
    boolean blnRet=false;
    jpClient Client = new jpClient();
    if(Client.setGateOpen(strServerName, intPort, strTmpUsr, strTmpPass)){
      setConn(Client.toString(),Client);
      // Once this process has connected under a name, that name's registered password is marked as
      // used, so only the anonymous path can accept it later.
      hashPassLock.put(strTmpUsr,"false");
      blnRet=true;
    }
    return blnRet;
  }
  public static int size(){
    return lstConn.size();
  }
  /**
   * lstConn.get throws for an index outside 0..size()-1; null is returned only for a stored null.
   */
  public static String get(int iConn){
    if(lstConn.get(iConn)!=null){
      return (String)lstConn.get(iConn);
    }
    return null;
  }
  private static void setConn(String strUnitName,jpLinkParrent ConnLink){
    hashConnLink.put(strUnitName, ConnLink);
  }
  private static jpLinkParrent getConn(String strUnitName){
    if(hashConnLink.get(strUnitName)!=null){
      return (jpLinkParrent)hashConnLink.get(strUnitName);
    }
    return null;
  }
  public static void moveConn(String strOldUnitName,String strNewUnitName){
    if(getConn(strOldUnitName)!=null){
      jpLinkParrent ConnLink=getConn(strOldUnitName);
      hashConnLink.put(strNewUnitName,ConnLink);
      hashConnLink.remove(strOldUnitName);
      // Removing an old toString() key is a no-op, because setConn never adds to lstConn.
      lstConn.remove(strOldUnitName);
      lstConn.add(strNewUnitName);
      getConnList();
    }
  }
  public static void removeConn(String strUnitName){
    if(hashConnLink.get(strUnitName)!=null){
      jpLinkParrent ConnLink=(jpLinkParrent)hashConnLink.get(strUnitName);
      ConnLink.Close();
      hashConnLink.remove(strUnitName);
      lstConn.remove(strUnitName);
      LogPrint.setLogPrint("jp.brisarex.jplink", "Link"+ strUnitName + "を開放しました", "I");
      getConnList();
    }
  }
  /**
   * With linked units "a" and "b" this publishes "a,b"; with none it publishes the empty string.
   */
  public static void getConnList(){
    String strConnList="";
    for(int i=0;i<size();i++){
      if(i>0) strConnList+=",";
      strConnList+=get(i);
    }
    System.out.println("strConnList = "+strConnList);
    UnitBaseCtrl.JpCommandRunning("jp.brisarex.jplink.setString('ConnList','"+strConnList+"');");
  }
  public void run() {
    LogPrint.setLogPrint("jp.brisarex.jplink", "コネクションキープ", "D");
    UserDir = System.getProperty("user.dir");
    FileSeparator = System.getProperty("file.separator");
    try {
      // blnJpServ stops a second listener from starting in this process once the first has bound
      // its socket.
      if(blnJpServ) return;
      if(intJpPort==0) intJpPort=10412;
      // A backlog of 0 makes ServerSocket use its default, and binding to loopback limits
      // connections to this machine. If binding fails, for example because the port is taken, the
      // catch logs the error and the thread ends.
      ServerSocket s = new ServerSocket(intJpPort, 0, InetAddress.getLoopbackAddress());
      jpLinkParrent ConnLink=null;
      blnJpServ=true;
      while(JpLoop){
        Socket socConnection = s.accept();
        if(socConnection!= null){
          ConnLink=new jpServ(socConnection);
          // The new link is keyed by toString() until its handshake moves it to the unit name.
          setConn(ConnLink.toString(),ConnLink);
        }
      }
    } catch (Exception e){
      LogPrint.setLogPrint("jp.brisarex.jplink", "サーバを開始できませんでした:"+e, "E");
    }
  }
}
