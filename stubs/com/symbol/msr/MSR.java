/*
 * Stand-in for the MSR reader device's SDK, which is not rebuilt here: only the members
 * that the app calls. The attached reader is given by the system property msr.serial,
 * its serial number; unset means no reader is attached.
 */
package com.symbol.msr;

public class MSR {

  private static final String SERIAL_PROPERTY = "msr.serial";

  private boolean opened = false;

  public MSR() {
  }

  /** @return 0 when the attached reader was opened, -1 when no reader is attached */
  public int open() {
    opened = isMsrConnected();
    return opened ? 0 : -1;
  }

  /** @return 0 when an opened reader was closed, -1 otherwise */
  public int close() {
    if (!opened)
      return -1;
    opened = false;
    return 0;
  }

  public static boolean isMsrConnected() {
    return System.getProperty(SERIAL_PROPERTY) != null;
  }

  /** @return the attached reader's serial number, or null when none is attached */
  public static String MsrSerialNo() {
    return System.getProperty(SERIAL_PROPERTY);
  }
}
