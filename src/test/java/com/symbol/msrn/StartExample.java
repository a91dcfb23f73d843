/*
 * Boots the device and opens the launcher screen through a printing Host, with no assertions.
 */
package com.symbol.msrn;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its host and prints what each screen shows:
 * the device boots, then the launcher activity starts. The reader is the one that
 * -Dmsr.serial gives (none when unset). Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  @Test
  public void start() {
    // The property is read before Host is built because its constructor sets or clears that same
    // property.
    Host host = new Host(System.getProperty("msr.serial"), true);
    host.send(new Intent(Intent.ACTION_BOOT_COMPLETED));
    host.launch();
  }
}
