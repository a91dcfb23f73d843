/*
 * Drives launches and menu clicks through Host to check which screen opens first and where the
 * main menu leads.
 */
package com.symbol.msrn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5 and 6: the main screen's start, its menu and the About screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

  @Test
  public void passwordScreenOpensAtStartOnlyWithoutStoredData() {
    Host host = new Host(null);
    host.send(new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertTrue(host.launch() instanceof PasswordChangeActivity);

    // Storing a password directly gives the app stored data, so the next launch lands on the main
    // screen.
    MSRProvision.getInstance(host.app).changePassword(ReaderStateTest.DEFAULT_PASSWORD, ReaderStateTest.PASSWORD);
    assertTrue(host.launch() instanceof MainActivity);
  }

  @Test
  public void menuOpensPasswordUpdateAndAbout() {
    Host host = new Host(null);
    host.send(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // Finishing the password screen that opens first and then running lets Host pop it, leaving
    // the main screen on top.
    host.launch().finish();
    host.run();
    Activity main = host.top();

    shadowOf(main).clickMenuItem(R.id.action_password_update);
    host.run();
    assertTrue(host.top() instanceof PasswordChangeActivity);
    host.top().finish();
    host.run();

    shadowOf(main).clickMenuItem(R.id.action_about);
    host.run();
    assertTrue(host.top() instanceof AboutActivity);
    // The first child of the content view is the layout root; the checks rely on its first two
    // children being the name and version texts.
    ViewGroup about = (ViewGroup) ((ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("MSRN", ((TextView) about.getChildAt(0)).getText().toString());
    assertEquals("Version 1.0", ((TextView) about.getChildAt(1)).getText().toString());
  }
}
