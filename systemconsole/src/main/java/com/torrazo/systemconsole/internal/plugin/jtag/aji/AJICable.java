/*
 * Represents a JTAG cable that is reached through native libraries, which the static initializer
 * loads and initializes once before any native call can run. Static methods add, remove and list
 * servers and enumerate cables. Each one wraps its native call in a lock on the JTAG class, so
 * calls made through these wrappers never overlap across threads. An instance keeps its qualified
 * name, the server name parsed from that name, and a temporary flag. Device queries go through a
 * per-server lock held by AJIChannel.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.systemconsole.internal.plugin.jtag.JtagCable;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagConnectionProvider;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagDevice;
import com.torrazo.utilities.AltLibraryLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class AJICable extends JtagCable {
  /**
   * The loader receives these names in this order.
   */
  static final String[] NATIVE_LIBRARIES = {"jtag_client", "jtag_atlantic", "pgm_gdb", "sld_jtagjni"};

  static {
    // The libraries must be loaded before initIds0 runs, because a native method can only be
    // called once a loaded library provides it.
    loadLibraries();
    initIds0();
  }

  private static void loadLibraries() {
    // System.load expects a complete file path rather than a bare library name, so the loader
    // passes each filename to it.
    final class LibraryLoader extends AltLibraryLoader {
      @Override
      protected void load(final String filename) {
        System.load(filename);
      }
    }

    final LibraryLoader loader = new LibraryLoader();
    loader.loadLibraries(NATIVE_LIBRARIES);
  }

  private static native void initIds0();

  private final boolean temp;
  private final String serverName;
  private String serial;

  /**
   * Loads the native libraries necessary to execute JTAG commands.
   * */
  static public void loadNativeLibraries() {
    // The static initializer loads the native libraries
  }

  /**
   * The native call runs under the class-wide JTAG lock.
   */
  static void selectTestJtagServer(final int port, final boolean doppelganger, final int[] simPorts) {
    synchronized (JTAG.class) {
      selectTestJtagServer1(port, doppelganger, simPorts);
    }
  }

  private static native void selectTestJtagServer1(int port, boolean doppelganger, int[] simPorts);

  /**
   * Returns false, without calling native code, for null input or for arrays that are not 16 bytes
   * long (the size of an MD5 digest). It also returns false when the native check throws
   * JtagException.
   */
  static public boolean checkPasswordMD5(final byte[] challenge, final byte[] response) {
    if (challenge == null || response == null || challenge.length != 16 || response.length != 16)
      return false;
    boolean result;
    try {
      synchronized (JTAG.class) {
        result = checkPassword0(0xF0, challenge, response);
      }
    } catch (final JtagException ex) {
      return false;
    }
    return result;
  }

  private static native boolean checkPassword0(int access, byte[] challenge, byte[] response) throws JtagException;

  static void addServer(final String name, final String password, final boolean temp) throws JtagException {
    // The null check runs before the lock is taken, so the native side never receives a null name
    // or password.
    if (name == null || password == null)
      throw new NullPointerException();
    synchronized (JTAG.class) {
      addServer0(name, password, temp);
    }
  }

  private static native void addServer0(String name, String password, boolean temp) throws JtagException;

  static void removeServer(final String name) throws JtagException {
    if (name == null)
      throw new NullPointerException();
    synchronized (JTAG.class) {
      removeServer0(name);
    }
  }

  private static native void removeServer0(String name) throws JtagException;

  public static String[] getServers() {
    // The no-argument form leaves temporary servers out.
    return getServers(false);
  }

  public static String[] getServers(final boolean includeTempServers) {
    String[] result;
    synchronized (JTAG.class) {
      result = getServers1(includeTempServers);
    }
    return result;
  }

  private static native String[] getServers1(boolean includeTempServers);

  public static JtagConnectionProvider.JtagCableList getCables(final int timeoutMillis) throws Exception {
    return getCables(timeoutMillis, false);
  }

  /**
   * The native call returns an array in which a null element marks a communication error. For
   * example, [A (temporary), null, B] with includeTempCables false yields the list [B] with the
   * error flag set. The includeTempCables flag is applied here in Java, not passed to the native
   * call.
   */
  public static JtagConnectionProvider.JtagCableList getCables(final int timeoutMillis, final boolean includeTempCables) throws Exception {
    AJICable[] jtagCables;
    synchronized (JTAG.class) {
      jtagCables = getCables1(timeoutMillis);
    }
    if (jtagCables == null)
      jtagCables = new AJICable[0];
    boolean communicationErrorOccured = false;
    final List<JtagCable> result = new ArrayList<>(jtagCables.length);
    for (final AJICable jtagCable : jtagCables) {
      if (jtagCable == null)
        communicationErrorOccured = true;
      else if (includeTempCables || !jtagCable.isTemporary())
        result.add(jtagCable);
    }
    return new JtagConnectionProvider.JtagCableList(result, communicationErrorOccured);
  }

  private static native AJICable[] getCables1(int timeout) throws JtagException;

  public static AJICable getCable(final String cableName) throws Exception {
    AJICable jtagCable;
    synchronized (JTAG.class) {
      jtagCable = getCable0(cableName);
    }
    return jtagCable;
  }

  private static native AJICable getCable0(String cableName) throws JtagException;

  AJICable(final String qualifiedName, final boolean temp) {
    // A null name becomes the empty string for both the superclass and the decoder, so
    // decodeServerName falls back to "localhost".
    super(qualifiedName != null ? qualifiedName : "");
    this.temp = temp;
    serverName = decodeServerName(qualifiedName != null ? qualifiedName : "");
  }

  // Extracts the server from a name of the form "<cable> on <server> [...]"; defaults to localhost.
  private static String decodeServerName(final String qualifiedName) {
    // For "USB-Blaster on host1 [USB-0]", " on " is found at 11 and " [" at 20, so substring(15,
    // 20) gives "host1". A name that starts with " on ", or has none, yields "localhost".
    final int first = qualifiedName.indexOf(" on ");
    if (first <= 0)
      return "localhost";
    int last = qualifiedName.indexOf(" [");
    // This covers a missing " [" (index -1) and a " [" that appears before " on ": in both cases
    // the server part runs to the end of the name.
    if (last < first)
      last = qualifiedName.length();
    return qualifiedName.substring(first + 4, last).trim();
  }

  @Override
  protected List<JtagDevice> queryDevices() throws Exception {
    // The lock for this cable's server is held while the devices are fetched, and 5000 is passed
    // to AJIChannel as its wait limit.
    final JtagDevice[] jtagDevices = AJIChannel.callWithLockHeld(serverName, 5000, new Callable<JtagDevice[]>() {
      @Override
      public JtagDevice[] call() throws Exception {
        return getDevices0(getCableName());
      }
    });
    // A null native result is passed on as null, not as an empty list.
    if (jtagDevices == null)
      return null;
    // Arrays.asList returns a fixed-size view backed by the array.
    return Arrays.asList(jtagDevices);
  }

  native JtagDevice[] getDevices0(String cableName) throws JtagException;

  
  /**
   * @return true if the cable is temporary, otherwise false.
   */
  public boolean isTemporary() {
    return temp;
  }

  /**
   * @return the name of the server this cable belongs to
   */
  public String getServerName() {
    return serverName;
  }

  @Override
  public String getSerial() {
    return serial;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    // The classes must match exactly, so an instance of a subclass never equals an AJICable.
    // Equality requires the same name, the same server and the same temporary flag, with null
    // names handled explicitly.
    if (getClass() != obj.getClass()) return false;
    final AJICable other = (AJICable)obj;
    if (getName() == null) {
      if (other.getName() != null) return false;
    }
    else if (!getName().equals(other.getName())) return false;
    if (serverName == null) {
      if (other.serverName != null) return false;
    }
    else if (!serverName.equals(other.serverName)) return false;
    if (temp != other.temp) return false;
    return true;
  }

}
