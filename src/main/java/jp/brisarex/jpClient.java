/*
 * Connects to a link server as a client and runs the client half of a line-based handshake: after
 * JOIN it answers the server's NAME? and PASS? prompts with the stored credentials, and once
 * JPSYSTEM:ENGAGE arrives, hands every later line to UnitBaseCtrl.JpCommandRunning. setGateOpen
 * stores the credentials and opens the streams before it starts the reader thread and sends JOIN,
 * because run and sendCommand read those fields. jplink holds this link under toString() until
 * engagement and under the unit name afterwards, and the reader thread removes whichever key
 * applies when the stream ends or fails.
 */
package jp.brisarex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

class jpClient extends jpLinkParrent implements Runnable {
  Socket sk = null;
  PrintWriter out;
  BufferedReader in;

  public jpClient() {
  }
  /**
   * Returns true only when the socket opened and JOIN was written; any exception, such as an
   * unknown host or a refused connection, is logged, leaves sk null and returns false.
   */
  public synchronized boolean setGateOpen(String strServerName, int intPort, String strTmpUsr, String strTmpPass) {
    boolean blnRet = false;
    try {
      strUSER=strTmpUsr;
      strPASS=strTmpPass;
      sk = openConnection(strServerName, intPort);
      LogPrint.setLogPrint("jp.brisarex.jplink", "コネクションを確立しました", "D");
      new Thread(this).start();
      sendCommand("JOIN");
      blnRet = true;
    } catch (Exception e) {
      LogPrint.setLogPrint("jp.brisarex.jplink", "コネクションを確立できませんでした", "E");
      sk = null;
    }
    return blnRet;
  }
  String strUSER = "";
  String strPASS = "";
  public String getUnitName(){
    return strUSER;
  }
  /**
   * Returns false only if setCloseConnection throws; an IOException while closing ends the process
   * instead.
   */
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
  /**
   * Writes the command as one line; the result is always the empty string.
   */
  public String JpCommandRunning(String strCommand) {
    sendCommand(strCommand);
    return "";
  }
  public void run() {
    boolean blnRoop = true;
    // Chooses the key passed to jplink.removeConn: toString() before ENGAGE, because moveConn
    // re-keys the link to the unit name only on ENGAGE.
    boolean blnengage = false;
    while (blnRoop) {
      try {
        LogPrint.setLogPrint("jp.brisarex.jplink", "Client Waiting ...", "D");
        String strGetMsg = in.readLine();
        if(strGetMsg==null){
          // end of stream: the server closed the connection
          LogPrint.setLogPrint("jp.brisarex.jplink", "コネクションが切断されました", "D");
          blnRoop=false;
          jplink.removeConn(blnengage?getUnitName():toString());
        }else if(blnengage){
          LogPrint.setLogPrint("jp.brisarex.jplink", "JpCommand:"+strGetMsg, "D");
          UnitBaseCtrl.JpCommandRunning(strGetMsg);
        }else if("NAME?".equals(strGetMsg)){
          sendCommand("NAME:"+strUSER);
        }else if("PASS?".equals(strGetMsg)){
          sendCommand("PASS:"+strPASS);
        }else if("JOINERR".equals(strGetMsg)){
          LogPrint.setLogPrint("jp.brisarex.jplink", "接続できませんでした", "E");
          blnRoop=false;
          jplink.removeConn(toString());
        }else if("JPSYSTEM:ENGAGE".equals(strGetMsg)){
          blnengage=true;
          LogPrint.setLogPrint("jp.brisarex.jplink", "接続名["+getUnitName()+"]として接続に成功しました。", "I");
          jplink.moveConn(toString(),getUnitName());
        }
      } catch (Exception e) {
        LogPrint.setLogPrint("jp.brisarex.jplink", "コネクションが切断されました", "D");
        blnRoop = false;
        jplink.removeConn(blnengage?getUnitName():toString());
      }
    }
  }
  public Socket openConnection(String host, int port) throws IOException, UnknownHostException {
    Socket socket = new Socket(host, port);
    // The writer has no autoflush, so sendCommand flushes after each line.
    out = new PrintWriter(socket.getOutputStream());
    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    return socket;
  }
  public void setCloseConnection() {
    try {
      sk.close();
      LogPrint.setLogPrint("jp.brisarex.jplink", "接続を切断しました。おつかれさま。", "D");
    } catch (IOException e) {
      e.printStackTrace();
      System.exit(1);
    }
  }
  /**
   * Synchronized so that lines sent by the reader thread and by other callers are not interleaved
   * on the stream.
   */
  public synchronized void sendCommand(String strCommand) {
    out.println(strCommand);
    out.flush();
  }
}
