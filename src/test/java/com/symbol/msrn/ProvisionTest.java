/*
 * Tests programming the golden serial and changing the password, both through the service's
 * broadcast intents and on the app's screens. result sends an intent through Host, which runs what
 * it starts, and reads MSR_PROVISION_RESULT from the first RESULT broadcast that followed it;
 * program and changePassword wrap it with the extras the service reads. Each test builds its own
 * Host first, since the helpers use that field and the Host constructor resets the app's statics
 * and picks the attached reader.
 */
package com.symbol.msrn;

import static com.symbol.msrn.ReaderStateTest.DEFAULT_PASSWORD;
import static com.symbol.msrn.ReaderStateTest.PASSWORD;
import static com.symbol.msrn.ReaderStateTest.SERIAL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** Jobs 3 and 4: program the golden serial, change the password; the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProvisionTest {

  private static final String NEW_PASSWORD = "Other#pw2";
  /**
   * Set by each test before any helper runs; every helper reads it.
   */
  private Host host;

  private static void type(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  /**
   * Running after the click lets the checks and any service work finish, and their dialog show,
   * before the caller asserts.
   */
  private Activity changePasswordOnScreen(Activity screen, String oldPassword, String newPassword, String confirm) {
    type(screen, R.id.editTextOldPassword, oldPassword);
    type(screen, R.id.editTextNewPassword, newPassword);
    type(screen, R.id.editTextConfirmPassword, confirm);
    screen.findViewById(R.id.buttonOK).performClick();
    host.run();
    return screen;
  }

  /** @return MsrProvisionResult of the RESULT broadcast that the intent brings back, null for none */
  private Integer result(Intent intent) {
    // Counting first means only broadcasts sent after this intent are searched, so an earlier
    // call's RESULT is never read again; -1 means the result extra was missing.
    int sent = shadowOf(host.app).getBroadcastIntents().size();
    host.send(intent);
    List<Intent> answers = shadowOf(host.app).getBroadcastIntents();
    for (Intent answer : answers.subList(sent, answers.size()))
      if (MSRNService.MSR_RESULT_NOTIFICATION.equals(answer.getAction()))
        return answer.getIntExtra(MSRNService.MSR_PROVISION_RESULT, -1);
    return null;
  }

  private Integer program(String password) {
    return result(new Intent(host.app.getString(R.string.action_intent_msrn_program)).putExtra("MsrPassword", password));
  }

  private Integer changePassword(String oldPassword, String newPassword) {
    return result(new Intent(host.app.getString(R.string.action_intent_msrn_password_update))
        .putExtra("MsrPassword", oldPassword).putExtra("MsrNewPassword", newPassword));
  }

  private String tamper() {
    return Settings.Secure.getString(host.app.getContentResolver(), MSRNService.MSR_TAMPER);
  }

  private void attach() {
    host.send(new Intent(host.app.getString(R.string.action_intent_msr_connect)));
  }

  @Test
  public void changePasswordOnTheScreen() {
    host = new Host(null);
    host.send(new Intent(Intent.ACTION_BOOT_COMPLETED));
    Activity screen = host.launch();
    assertTrue(screen instanceof PasswordChangeActivity);

    changePasswordOnScreen(screen, DEFAULT_PASSWORD, PASSWORD, PASSWORD);
    assertEquals("Password has been updated", Host.message());
    assertTrue(EncryptionFile.isFileExsist(host.app));
  }

  @Test
  public void programOnTheMainScreen() {
    host = new Host(SERIAL);
    // Changing the password before boot leaves stored data but no programmed serial, and the boot
    // check then marks the attached reader tampered.
    assertEquals(MSRProvision.EC_SUCCESS, (int) changePassword(DEFAULT_PASSWORD, PASSWORD));
    host.send(new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertEquals("true", tamper());
    Activity main = host.launch();
    assertTrue(main instanceof MainActivity);

    type(main, R.id.editTextPassword, PASSWORD);
    main.findViewById(R.id.buttonProgram).performClick();
    host.run();
    assertEquals("MSR has been programmed", Host.message());
    assertEquals("false", tamper());
    // OK on the result dialog clears the password field.
    host.clickOk();
    assertEquals("", ((EditText) main.findViewById(R.id.editTextPassword)).getText().toString());
  }

  @Test
  public void programmedSerialStaysReadableUnderTheNewPassword() {
    host = new Host(SERIAL);
    // NEW_PASSWORD is refused as the old password because the stored one is still the default.
    assertEquals(MSRProvision.EC_INCORRECT_PASSWORD, (int) changePassword(NEW_PASSWORD, PASSWORD));
    assertEquals(MSRProvision.EC_SUCCESS, (int) changePassword(DEFAULT_PASSWORD, PASSWORD));
    assertEquals(MSRProvision.EC_SUCCESS, (int) program(PASSWORD));
    attach();
    assertEquals("false", tamper());

    assertEquals(MSRProvision.EC_DEFAULT_PASSWORD_NOT_ALLOWED, (int) changePassword(PASSWORD, DEFAULT_PASSWORD));
    assertEquals(MSRProvision.EC_SUCCESS, (int) changePassword(PASSWORD, NEW_PASSWORD));
    // After the change PASSWORD is no longer current, so both a further change and programming
    // with it are refused, while the reader still validates: the serial stays readable under
    // NEW_PASSWORD.
    assertEquals(MSRProvision.EC_INCORRECT_PASSWORD, (int) changePassword(PASSWORD, "Third$pw3"));
    assertEquals(MSRProvision.EC_INCORRECT_PASSWORD, (int) program(PASSWORD));
    attach();
    assertEquals("false", tamper());

    // Clearing the property detaches the reader, so programming fails on the reader even with the
    // current password.
    System.clearProperty("msr.serial");
    assertEquals(MSRProvision.EC_MSR_COMM_ERROR, (int) program(NEW_PASSWORD));
  }

  @Test
  public void passwordRules() {
    assertEquals(MSRProvision.EC_EMPTY_PASSWORD, MSRProvision.validatePasswordComplience(null));
    assertEquals(MSRProvision.EC_INCORRECT_PASSWORD_LENGTH, MSRProvision.validatePasswordComplience("Ab1!"));
    // Nine characters pass the length check, so this password is rejected by the composition rule
    // instead.
    assertEquals(MSRProvision.EC_PASSWORD_NONCOMPLIENT, MSRProvision.validatePasswordComplience("abcdefg1!"));
  }

  @Test
  public void programBeforeAnyPasswordAndWithABadOne() {
    host = new Host(SERIAL);
    host.send(new Intent(Intent.ACTION_BOOT_COMPLETED));
    host.launch().finish(); // back from the password screen that opens at start
    host.run();
    Activity main = host.top();
    assertTrue(main instanceof MainActivity);

    // A password too short for the rules is refused with a dialog, and the button is enabled
    // again.
    type(main, R.id.editTextPassword, "short");
    main.findViewById(R.id.buttonProgram).performClick();
    host.run();
    assertEquals("Incorrect password", Host.message());
    assertTrue(main.findViewById(R.id.buttonProgram).isEnabled());
    host.clickOk();

    type(main, R.id.editTextPassword, PASSWORD);
    main.findViewById(R.id.buttonProgram).performClick();
    host.run();
    // A well-formed password is still refused while the stored password is the default, and OK
    // leads to the password screen.
    assertEquals("Default settings. Please update password", Host.message());
    host.clickOk();
    assertTrue(host.top() instanceof PasswordChangeActivity);
  }

  @Test
  public void passwordScreenChecksBeforeTheService() {
    host = new Host(null);
    host.send(new Intent(Intent.ACTION_BOOT_COMPLETED));
    Activity screen = host.launch();

    // A mismatched confirmation, a new password equal to the old one and an empty field are each
    // reported with their own message, and none of them creates the encryption file.
    changePasswordOnScreen(screen, DEFAULT_PASSWORD, PASSWORD, NEW_PASSWORD);
    assertEquals("New password missmatch", Host.message());
    host.clickOk();
    changePasswordOnScreen(screen, PASSWORD, PASSWORD, PASSWORD);
    assertEquals("New and old passwords are identical", Host.message());
    host.clickOk();
    changePasswordOnScreen(screen, "x", "", "");
    assertEquals("One or more password fields are empty", Host.message());
    host.clickOk();
    assertFalse(EncryptionFile.isFileExsist(host.app));

    // A wrong old password is reported and leaves OK enabled for another try.
    changePasswordOnScreen(screen, "Wrong!pw1", PASSWORD, PASSWORD);
    assertEquals("Incorrect password", Host.message());
    assertTrue(screen.findViewById(R.id.buttonOK).isEnabled());
  }

  @Test
  public void storedSerialIsEncrypted() {
    host = new Host(SERIAL);
    changePassword(DEFAULT_PASSWORD, PASSWORD);
    program(PASSWORD);

    // The file holds the key in bytes 0 to 16, the salt in 16 to 32, the IV in 32 to 48 and the
    // ciphertext after that; the 58-character serial pads to 64 cipher bytes, so the file is 112
    // bytes long.
    byte[] stored = new EncryptionFile(host.app).read();
    // ISO-8859-1 maps each byte to one char, so the search runs over the raw bytes.
    assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains(SERIAL));
    byte[] key = Arrays.copyOfRange(stored, 0, 16);
    byte[] salt = Arrays.copyOfRange(stored, 16, 32);
    byte[] iv = Arrays.copyOfRange(stored, 32, 48);
    byte[] encrypted = Arrays.copyOfRange(stored, 48, stored.length);
    assertArrayEquals(key, Aes128Crypto.generateKey(PASSWORD, salt));
    assertEquals(SERIAL, Aes128Crypto.decrypt(key, encrypted, iv));
    // A key from another password gives null or garbage; either passes this check.
    assertNotEquals(SERIAL, Aes128Crypto.decrypt(Aes128Crypto.generateKey(NEW_PASSWORD, salt), encrypted, iv));
  }
}
