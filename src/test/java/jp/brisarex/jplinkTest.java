/*
 * JUnit tests that drive one jplink unit over TCP. The test plays a node joining on localhost port
 * 10412, and in one case plays the hub. join sends JOIN, NAME: and PASS:, checks each reply, and
 * on ENGAGE waits until the name shows in ConnList. waitFor polls every 20 ms for up to five
 * seconds. All tests share one unit and its values, so each test uses its own node names.
 */
package jp.brisarex;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;

// plays the other node over the line protocol; jplink's state is static, so one unit serves the whole class
public class jplinkTest {
  static UnitDetailBean udb;

  static class Peer {
    Socket sk;
    BufferedReader in;
    PrintWriter out;
    Peer(Socket s) throws Exception {
      sk=s;
      // A five-second read timeout makes a missing reply fail the test instead of hanging.
      sk.setSoTimeout(5000);
      in=new BufferedReader(new InputStreamReader(sk.getInputStream()));
      out=new PrintWriter(sk.getOutputStream(), true);
    }
    String ask(String strLine) throws Exception {
      out.println(strLine);
      return in.readLine();
    }
  }

  @BeforeClass
  public static void start(){
    jplink unit=new jplink();
    udb=unit.getUnitDetail();
    unit.doAction();
  }

  static void waitFor(BooleanSupplier cond) throws Exception {
    long lngEnd=System.currentTimeMillis()+5000;
    while(!cond.getAsBoolean()){
      assertTrue("timed out", System.currentTimeMillis()<lngEnd);
      Thread.sleep(20);
    }
  }

  static boolean inConnList(String strName){
    String strConnList=udb.getString("ConnList");
    // ConnList is read as comma-separated names and needs an exact match, so r1 is not found
    // inside r10.
    return strConnList!=null && Arrays.asList(strConnList.split(",")).contains(strName);
  }

  static Peer connect() throws Exception {
    long lngEnd=System.currentTimeMillis()+5000;
    // Refused connections are retried, so a test that starts before the listener is up still
    // connects; after five seconds the refusal is rethrown.
    while(true){
      try {
        return new Peer(new Socket("localhost", 10412));
      } catch (java.net.ConnectException e){
        if(System.currentTimeMillis()>lngEnd) throw e;
        Thread.sleep(20);
      }
    }
  }

  static Peer join(String strName, String strPass, String strAnswer) throws Exception {
    Peer p=connect();
    assertEquals("NAME?", p.ask("JOIN"));
    assertEquals("PASS?", p.ask("NAME:"+strName));
    assertEquals(strAnswer, p.ask("PASS:"+strPass));
    if("JPSYSTEM:ENGAGE".equals(strAnswer)) waitFor(() -> inConnList(strName));
    return p;
  }

  @Test
  public void startsAsHub() throws Exception {
    // JOIN is answered with NAME?, so the unit listens on 10412.
    assertEquals("NAME?", connect().ask("JOIN"));
    // only this machine's nodes reach the hub
    for(NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
      for(InetAddress ia : Collections.list(ni.getInetAddresses()))
        if(!ia.isLoopbackAddress()) assertThrows(SocketException.class, () -> new Socket(ia, 10412));
  }

  @Test
  public void joinsHubUnderItsName() throws Exception {
    join("x", "anonymous", "JPSYSTEM:ENGAGE");
  }

  @Test
  public void sendsToLink() throws Exception {
    Peer p=join("s1", "anonymous", "JPSYSTEM:ENGAGE");
    // The value after the first comma is the whole quoted inner command. Its text before the first
    // dot picks node s1, and the peer is expected to receive the rest with that part replaced by
    // jp.
    UnitBaseCtrl.JpCommandRunning("jp.brisarex.jplink.setString('sendUnit','s1.brisarex.jplink.setString('k','v');');");
    assertEquals("jp.brisarex.jplink.setString('k','v');", p.in.readLine());
    // SendResult is expected to be true for a known node and false for an unknown one.
    assertEquals("true", udb.getString("sendUnit.SendResult"));
    UnitBaseCtrl.JpCommandRunning("jp.brisarex.jplink.setString('sendUnit','nosuch.brisarex.jplink.setString('k','v');');");
    assertEquals("false", udb.getString("sendUnit.SendResult"));
  }

  @Test
  public void runsAndRelaysWhatArrives() throws Exception {
    Peer a=join("r1", "anonymous", "JPSYSTEM:ENGAGE");
    Peer b=join("r2", "anonymous", "JPSYSTEM:ENGAGE");
    // Lines a node sends are run on this unit as commands.
    a.out.println("jp.brisarex.jplink.setString('msg','hello');");
    waitFor(() -> "hello".equals(udb.getString("msg")));
    a.out.println("jp.brisarex.jplink.setString('sendUnit','r2.brisarex.jplink.setString('k','v');');");
    assertEquals("jp.brisarex.jplink.setString('k','v');", b.in.readLine());
  }

  @Test
  public void leavingEmptiesConnList() throws Exception {
    join("l1", "anonymous", "JPSYSTEM:ENGAGE").sk.close();
    waitFor(() -> !inConnList("l1"));
  }

  @Test
  public void joinsAnotherHub() throws Exception {
    try (ServerSocket ss=new ServerSocket(0)){
      // The unit connects out as node c1, and the test answers the handshake as the hub.
      assertTrue(jplink.setGateOpen("localhost", ss.getLocalPort(), "c1", "pw"));
      Peer hub=new Peer(ss.accept());
      assertEquals("JOIN", hub.in.readLine());
      assertEquals("NAME:c1", hub.ask("NAME?"));
      assertEquals("PASS:pw", hub.ask("PASS?"));
      hub.out.println("JPSYSTEM:ENGAGE");
      waitFor(() -> inConnList("c1"));
      hub.out.println("jp.brisarex.jplink.setString('fromHub','yes');");
      waitFor(() -> "yes".equals(udb.getString("fromHub")));
    }
  }

  @Test
  public void passwordRules() throws Exception {
    // A registered password passes once only. Removing it cancels it, and a wrong password at join
    // gets JOINERR and then a closed connection.
    jplink.setNewAccessUnit("p1", "secret");
    assertTrue(jplink.chkAccessUnit("p1", "secret"));
    assertFalse(jplink.chkAccessUnit("p1", "secret"));
    jplink.setNewAccessUnit("p2", "secret");
    jplink.removeNewAccessUnit("p2");
    assertFalse(jplink.chkAccessUnit("p2", "secret"));
    jplink.setNewAccessUnit("p3", "secret");
    assertNull(join("p3", "wrong", "JOINERR").in.readLine());
  }

  @Test
  public void sendUnitWithoutDotSendsNothing() throws Exception {
    Peer p=join("d1", "anonymous", "JPSYSTEM:ENGAGE");
    // This marker tells an untouched SendResult apart from a false one.
    UnitBaseCtrl.JpCommandRunning("jp.brisarex.jplink.setString('sendUnit.SendResult','none');");
    UnitBaseCtrl.JpCommandRunning("jp.brisarex.jplink.setString('sendUnit','d1');");
    assertEquals("none", udb.getString("sendUnit.SendResult"));
    // A read that times out proves nothing was sent; any line received fails the test.
    p.sk.setSoTimeout(300);
    try {
      fail("sent: "+p.in.readLine());
    } catch (SocketTimeoutException e){
    }
  }

  @Test
  public void badLinesAreLoggedAndLinkRunsOn() throws Exception {
    Peer p=join("m1", "anonymous", "JPSYSTEM:ENGAGE");
    // Bad syntax, an unknown unit and an unknown method are each expected only to be logged, and
    // the valid line that follows still runs.
    p.out.println("garbage");
    p.out.println("jp.brisarex.nothing.setString('a','b');");
    p.out.println("jp.brisarex.jplink.setInt('a','b');");
    p.out.println("jp.brisarex.jplink.setString('after','ok');");
    waitFor(() -> "ok".equals(udb.getString("after")));
    assertNull(udb.getString("a"));
  }
}
