/*
 * Serves one socket accepted by jplink: the constructor opens the socket's streams and starts a
 * reader thread that runs the server half of the handshake. JOIN is answered with NAME?, the name
 * is stored and answered with PASS?, and the password is checked with jplink.chkAccessUnit. On
 * success it replies JPSYSTEM:ENGAGE and re-keys the link in jplink from toString() to the unit
 * name; after that, each line goes to UnitBaseCtrl.JpCommandRunning. On refusal, end of stream or
 * any exception, the loop ends and the link is removed under whichever key applies.
 */
package jp.brisarex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

class jpServ extends jpLinkParrent implements Runnable {
  private Socket socConnection = null;
  PrintWriter out;
  BufferedReader in;
  /**
   * A null socket leaves the streams unset and starts no thread; run also returns at once in that
   * case.
   */
  public jpServ(Socket sock){
    socConnection = sock;
    if(socConnection==null){
      return;
    }
    try {
      out = new PrintWriter(socConnection.getOutputStream());
      in = new BufferedReader(new InputStreamReader(socConnection.getInputStream()));
    } catch (IOException e) {
      e.printStackTrace();
      System.exit(1);
    }
    new Thread(this).start();
  }
  String strUser = "";
  String strPass = "";
  public String getUnitName(){
    return strUser;
  }
  public boolean Close() {
    boolean blnConn=false;
    try{
      setCloseConnection();
      blnConn=true;
    }catch(Exception e){
      blnConn=false;
    }
    return blnConn;
  }
  public String JpCommandRunning(String strCommand) {
    sendCommand(strCommand);
    return "";
  }
  public void run(){
    boolean blnConn = true;
    // Set only once the credentials are accepted; it chooses the key used by removeConn at the
    // end.
    boolean blnLink=false;
    if(socConnection==null){
      return;
    }
    LogPrint.setLogPrint("jp.brisarex.jplink", "コネクションaccept", "D");
    while(blnConn){
      try {
        new PrintWriter(socConnection.getOutputStream(), true);
        String strLine = in.readLine();
        if (strLine != null) {
          if(blnLink){
            LogPrint.setLogPrint("jp.brisarex.jplink", "JpCommand:"+strLine, "D");
            UnitBaseCtrl.JpCommandRunning(strLine);
          }else{
            // handshake: JOIN -> NAME? -> NAME: -> PASS? -> PASS: -> ENGAGE / JOINERR
            if(strLine.indexOf("JOIN")>=0) sendCommand("NAME?");
            if(strLine.indexOf("NAME:")>=0) {
              // Everything after the first "NAME:" becomes the unit name, so "NAME:unitA" stores
              // "unitA". Matching is by substring, and all three checks run on each line.
              strUser=strLine.substring(strLine.indexOf("NAME:")+"NAME:".length(),strLine.length());
              sendCommand("PASS?");
            }
            if(strLine.indexOf("PASS:")>=0){
              strPass=strLine.substring(strLine.indexOf("PASS:")+"PASS:".length(),strLine.length());
              // If PASS: comes before any NAME:, strUser is still "" and that name is checked.
              if(jplink.chkAccessUnit(strUser,strPass)){
                LogPrint.setLogPrint("jp.brisarex.jplink", "JPSYSTEM:ENGAGE:Uuit["+strUser+"]", "I");
                sendCommand("JPSYSTEM:ENGAGE");
                blnLink=true;
                jplink.moveConn(toString(),getUnitName());
              }else{
                sendCommand("JOINERR");
                // Ending here removes the link under its toString() key, since it was never moved.
                blnConn=false;
              }
            }
          }
        }else{
          // end of stream: the client closed the connection
          blnConn=false;
        }
      } catch (Exception e) {
        blnConn = false;
      }
    }
    LogPrint.setLogPrint("jp.brisarex.jplink", "Serv End", "D");
    jplink.removeConn(blnLink?getUnitName():toString());
  }
  public void setCloseConnection() {
    try {
      socConnection.close();
      LogPrint.setLogPrint("jp.brisarex.jplink", "接続を切断しました。おつかれさま。", "I");
    } catch (IOException e) {
      e.printStackTrace();
      System.exit(1);
    }
  }
  public synchronized void sendCommand(String strCommand) {
    out.println(strCommand);
    out.flush();
  }
}
