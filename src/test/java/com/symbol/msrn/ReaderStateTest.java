/*
 * Tests how the service reacts to boot, reader connect and reader disconnect broadcasts. It checks
 * the attached and tamper flags written to Settings.Secure, the state broadcasts sent, and the
 * notification screen and dialog opened. Host chooses the attached reader through msr.serial, and
 * program stores the golden serial, so tests can compare programmed and unprogrammed readers.
 */
package com.symbol.msrn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Jobs 1 and 2: boot check, reader attached, reader removed, the notification screen. */
@RunWith(RobolectricTestRunner.class)
public class ReaderStateTest {

  static final String SERIAL = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789";
  static final String PASSWORD = "New!pass1";
  /**
   * Read from the app's private constant so the tests follow it if it changes.
   */
  static final String DEFAULT_PASSWORD = ReflectionHelpers.getStaticField(MSRProvision.class, "DEFAULT_PASSWORD");

  private Host host;

  private Intent action(int id) {
    return new Intent(host.app.getString(id));
  }

  private String setting(String name) {
    return Settings.Secure.getString(host.app.getContentResolver(), name);
  }

  /**
   * All recorded broadcasts are searched and the last state broadcast wins; the result is null
   * when the service sent none.
   */
  private Intent lastState() {
    List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
    Intent last = null;
    for (Intent intent : sent)
      if (MSRNService.MSR_STATE_NOTIFICATION.equals(intent.getAction()))
        last = intent;
    return last;
  }

  /** Stores the golden serial under PASSWORD through MSRProvision. */
  private void program() {
    // Works on the provisioning singleton directly, without any broadcast or service run.
    MSRProvision provision = MSRProvision.getInstance(host.app);
    assertEquals(MSRProvision.EC_SUCCESS, provision.changePassword(DEFAULT_PASSWORD, PASSWORD));
    assertEquals(MSRProvision.EC_SUCCESS, provision.programGoldenValue(PASSWORD));
  }

  @Test
  public void bootWithoutReaderWritesSettingsAndShowsNothing() {
    host = new Host(null);
    host.send(new Intent(Intent.ACTION_BOOT_COMPLETED));

    // Without a reader, boot writes false to both settings, yet sends no state broadcast and opens
    // no screen.
    assertEquals("false", setting(MSRNService.MSR_ATTACHED));
    assertEquals("false", setting(MSRNService.MSR_TAMPER));
    assertNull(lastState());
    assertNull(host.top());

    host.runService(null); // the system restarts the sticky service after its process was killed
    assertEquals("false", setting(MSRNService.MSR_ATTACHED));
  }

  @Test
  public void bootWithReaderValidatesItAndOnlyOnce() {
    host = new Host(SERIAL);
    program();
    host.send(new Intent(Intent.ACTION_BOOT_COMPLETED));

    // A programmed reader at boot is attached and valid, and the notification screen opens with
    // the valid message.
    assertEquals("true", setting(MSRNService.MSR_ATTACHED));
    assertEquals("false", setting(MSRNService.MSR_TAMPER));
    assertTrue(lastState().getBooleanExtra(MSRNService.MSR_ATTACHED, false));
    assertTrue(host.top() instanceof MsrNotification);
    assertEquals("MSR has been attached and it is valid", Host.message());

    // the service has handled an event: a later boot does nothing
    host.clickOk();
    int sent = shadowOf(host.app).getBroadcastIntents().size();
    System.setProperty("msr.serial", "another");
    host.send(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // The new serial would fail validation, so an unchanged tamper flag and no new screen show
    // that this boot was ignored.
    assertEquals(sent + 1, shadowOf(host.app).getBroadcastIntents().size()); // the boot broadcast alone
    assertEquals("false", setting(MSRNService.MSR_TAMPER));
    assertNull(host.top());
  }

  @Test
  public void attachedReaderIsValidOnlyWhenProgrammed() {
    host = new Host(SERIAL);
    host.send(action(R.string.action_intent_msr_connect));
    // Before any programming, the attached reader is flagged as tampered.
    assertEquals("true", setting(MSRNService.MSR_TAMPER));
    assertTrue(lastState().getBooleanExtra(MSRNService.MSR_TAMPER, false));
    assertTrue(Host.message().contains("NOT VALID"));

    program();
    host.send(action(R.string.action_intent_msr_connect));
    assertEquals("true", setting(MSRNService.MSR_ATTACHED));
    assertEquals("false", setting(MSRNService.MSR_TAMPER));
    assertFalse(lastState().getBooleanExtra(MSRNService.MSR_TAMPER, true));
    assertEquals("MSR has been attached and it is valid", Host.message());

    // Replacing every 0 with X gives a serial of the same length that no longer matches the stored
    // one.
    System.setProperty("msr.serial", SERIAL.replace('0', 'X'));
    host.send(action(R.string.action_intent_msr_connect));
    assertEquals("true", setting(MSRNService.MSR_TAMPER));
    assertTrue(Host.message().contains("NOT VALID"));
  }

  @Test
  public void removedReader() {
    host = new Host(null);
    host.send(action(R.string.action_intent_msr_disconnect));

    // Removal is reported even when no reader was ever attached.
    assertEquals("false", setting(MSRNService.MSR_ATTACHED));
    assertFalse(lastState().getBooleanExtra(MSRNService.MSR_ATTACHED, true));
    assertEquals("MSR has been removed", Host.message());
  }

  @Test
  public void notificationScreenShowsTheLatestEventUntilOk() {
    host = new Host(SERIAL);
    host.send(action(R.string.action_intent_msr_connect));
    Activity screen = host.top();
    assertTrue(host.notifications().contains("NOT VALID"));

    host.send(action(R.string.action_intent_msr_disconnect));
    // A second event reuses the open notification screen and replaces both its message and the
    // single notification.
    assertEquals(screen, host.top());
    assertEquals("MSR has been removed", Host.message());
    assertEquals("MSR Notification: MSR has been removed\n", host.notifications());

    AlertDialog dialog = Host.dialog();
    // OK closes everything at once: the screen is destroyed, the dialog dismissed and the
    // notification cancelled.
    host.clickOk();
    assertTrue(screen.isDestroyed());
    assertFalse(dialog.isShowing());
    assertEquals("", host.notifications());
  }

  @Test
  public void programButtonFollowsTheState() {
    host = new Host(SERIAL);
    program();
    System.clearProperty("msr.serial");
    host.send(new Intent(Intent.ACTION_BOOT_COMPLETED));
    Activity main = host.launch();
    // The program button is enabled only while a reader is attached, and it follows connect and
    // disconnect while the main screen stays open.
    assertFalse(main.findViewById(R.id.buttonProgram).isEnabled());

    System.setProperty("msr.serial", SERIAL);
    host.send(action(R.string.action_intent_msr_connect));
    assertTrue(main.findViewById(R.id.buttonProgram).isEnabled());

    System.clearProperty("msr.serial");
    host.send(action(R.string.action_intent_msr_disconnect));
    assertFalse(main.findViewById(R.id.buttonProgram).isEnabled());
  }
}
