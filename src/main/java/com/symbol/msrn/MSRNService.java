/*
 * Runs as a sticky IntentService that handles requests one at a time on a worker thread, choosing
 * the work by an integer action extra. Attach and boot requests compare the serial number read
 * from the attached reader with the golden serial decrypted through EncryptionFile. They store the
 * attach and tamper results as "true"/"false" strings in Settings.Secure, then broadcast them and
 * open MsrNotification. Programming and password requests go to MSRProvision, and only its integer
 * result is broadcast. The static isInitialized flag lets boot handling run only once per process,
 * and not at all after an earlier attach event.
 */
package com.symbol.msrn;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.symbol.msr.MSR;

import java.util.Arrays;

/*
 MSRN Service class responsibility:
1. identify the connect/disconnect events
2. update validation settings attach/tamper
3. broadcast intent if valid MSR attach event
4. display popup message on connection change (across apps)
 */
public class MSRNService extends IntentService {

  // Intent action required
  protected enum Action {
    /**
     * These numbers are what senders put in the MSRN_ACTION_REQUIRED extra; NONE and MSRN_INIT
     * have no branch in onHandleIntent, so such intents are only logged.
     */
    NONE(0),
    BOOT_COMPLETE(1),
    STATE_CHANGE(2),
    PASSWORD_UPDATE(3),
    MSR_PROGRAM(4),
    MSRN_INIT(5);

    private int value;

    Action(int value) {
      this.value = value;
    }

    public int value() { return value; }

    /**
     * This overloads equals with an int parameter rather than overriding Object.equals, so it
     * compares directly against the raw extra value.
     */
    public boolean equals(int value) {return this.value == value; }
  }

  /**
   * Minimum length a serial read must reach before getAttachedMsrSerialNumber stops retrying.
   */
  protected final static int SERIAL_NUMBER_LENGTH = 58;
  /**
   * Being static, the flag lasts across intents for the life of the process and starts false again
   * when the process is recreated.
   */
  private static boolean isInitialized = false;
  
  // Intent action required
  protected static final String MSRN_ACTION_REQUIRED = "MSRN.ACTION.REQUIRED";
  protected static final String MSR_PASSWORD = "MsrPassword";
  protected static final String MSR_NEW_PASSWORD = "MsrNewPassword";
  private static final int FOREGROUND_ID = 1379;

  // Intent action return provisioning result
  public static final String MSR_RESULT_NOTIFICATION = "com.symbol.msrn.RESULT.NOTIFICATION";
  public static final String MSR_PROVISION_RESULT = "MsrProvisionResult";

  // Intent action return MSRN tamper status
  public static final String MSR_STATE_NOTIFICATION = "com.symbol.msrn.CHANGE.STATE.NOTIFICATION";
  public static final String MSR_ATTACHED = "MsrAttached";
  public static final String MSR_TAMPER = "MsrTamper";
  
  public static final String TAG = "MSRN";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i(TAG, "MSRNService: ++onStartCommand");
    super.onStartCommand(intent, startId, startId);

    Log.i(TAG, "MSRNService: --onStartCommand");
    // With START_STICKY the system may restart the service with a null intent, which
    // onHandleIntent maps to NONE.
    return START_STICKY;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Log.i(TAG, "MSRNService: ++onHandleIntent");
    
    // intent is null when the system restarts the sticky service
    int iAction = intent == null ? Action.NONE.value() : intent.getIntExtra(MSRN_ACTION_REQUIRED, Action.NONE.value());

    // Any other action value falls through, and the request only produces log lines.
    if (Action.STATE_CHANGE.equals(iAction) || Action.BOOT_COMPLETE.equals(iAction)) {
      handleMsrValidation(iAction, intent);
    }
    else if (Action.MSR_PROGRAM.equals(iAction) || Action.PASSWORD_UPDATE.equals(iAction)) {
      handleMsrProvisioning(iAction, intent);
    }

    Log.i(TAG, "MSRNService: --onHandleIntent");
  }

  private void handleMsrValidation(int iAction, Intent intent) {
    boolean bMsrTamper = false;
    boolean bMsrAttached = false;
    if (Action.STATE_CHANGE.equals(iAction)) {
      bMsrAttached = intent.getBooleanExtra(MSR_ATTACHED, false);
      // Marks the service initialized so that a later boot event does not query the hardware
      // again.
      isInitialized = true;
    }
    else if (Action.BOOT_COMPLETE.equals(iAction)) {

      if (isInitialized) {
        Log.i(TAG, "MSRNService: MSR Service already initialized");
        return;
      }

      // A boot intent carries no attach extra, so the connection state is read directly from the
      // MSR class.
      bMsrAttached = MSR.isMsrConnected();
      Log.i(TAG, "MSRNService: On ACTION_BOOT_COMPLETED - isMsrConnected() returned " + bMsrAttached);
      isInitialized = true;
    }

    bMsrTamper = updateMsrnState(bMsrAttached);

    // A boot with nothing attached still writes "false"/"false" to the settings but sends no
    // broadcast and shows no popup; a state change is always reported.
    if (Action.STATE_CHANGE.equals(iAction) || bMsrAttached) {
      Log.i(TAG, "MSRNService: MSR state change intent processing is complete, broadcast intent and display message");

      broadcastMsrStateChangeNotification(bMsrAttached, bMsrTamper);
      displayMsrStateNotification(bMsrAttached, bMsrTamper);
    }
  }

  private void handleMsrProvisioning(int iAction, Intent intent) {
    int iResult = 0;
    boolean bEnabled = true;
    // The same password extra serves as the current password for both programming and password
    // change.
    String sCurPassword = intent.getStringExtra(MSR_PASSWORD);

    if (Action.MSR_PROGRAM.equals(iAction)) {
      iResult = MSRProvision.getInstance(getBaseContext()).programGoldenValue(sCurPassword);
      // A result of 0 means success; bEnabled only decides whether the tamper flag is cleared.
      bEnabled = (iResult == 0);
      // clear tamper flag after successful programming
      if (bEnabled) {
        // Only the tamper setting is rewritten here; the attach flag stays as it was and no state
        // broadcast is sent.
        updateTamperFlag(false);
      }
    }
    else {
      String sNewPassword = intent.getStringExtra(MSR_NEW_PASSWORD);
      // A password change leaves both stored flags unchanged.
      iResult = MSRProvision.getInstance(getBaseContext()).changePassword(sCurPassword, sNewPassword);
    }

    Log.i(TAG, "MSRNService: Provisioning intent processing complete, broadcast result");
    broadcastMsrProvisioningState(iResult);
  }

  private void broadcastMsrProvisioningState(int iResult) {
    Intent broadCastIntent = new Intent();
    broadCastIntent.setAction(MSR_RESULT_NOTIFICATION);
    broadCastIntent.putExtra(MSR_PROVISION_RESULT, iResult);
    sendBroadcast(broadCastIntent);
  }

  private Notification buildForegroundNotification() {
    NotificationCompat.Builder b = new NotificationCompat.Builder(this);

    b.setOngoing(true);

    b.setContentTitle("MSR connection change")
        .setContentText(TAG)
        .setSmallIcon(android.R.drawable.stat_sys_warning)
        .setTicker("MSR connection change");
    
    return b.build();
  }

  public MSRNService(String name) {
    super(name);
  }

  /**
   * Android creates services through a public no-argument constructor; the class's simple name
   * becomes the worker thread's name.
   */
  public MSRNService() {
    super(MSRNService.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Update MSRN state on MSR detach or attach event
   */
  private boolean updateMsrnState(boolean bMsrAttached) {
    boolean bMsrTamper = false;

    // check if valid MSR
    if (bMsrAttached) {
      Log.i(TAG, "MSRNService: MSR attached");
      // update MSRN state on attach event
      bMsrTamper = validateAttachedMSR();
    }
    else {
      Log.i(TAG, "MSRNService: MSR detached");
    }

    // Both flags are written on attach and on detach; a detach always stores tamper as "false".
    updateMsrnStatusFlags(bMsrAttached, bMsrTamper);

    return bMsrTamper;
  }

  private void updateMsrnStatusFlags(boolean bMsrAttached, boolean bMsrTamper) {
    Log.i(TAG, "MSRNService: ######### Update Status flags MsrAttached=" + bMsrAttached + "; MsrTamper=" + bMsrTamper);

    updateAttachFlag(bMsrAttached);
    updateTamperFlag(bMsrTamper);
  }

/**
 * Update attach flag
 */
  private void updateAttachFlag(boolean bMsrAttached) {
    String sMSRAttached = bMsrAttached ? "true" : "false";
    // Writing Settings.Secure requires the WRITE_SECURE_SETTINGS permission; other apps read these
    // keys as strings.
    Settings.Secure.putString(getContentResolver(), MSR_ATTACHED, sMSRAttached);
  }

  /**
   * Update tamper flag.
   */
  private void updateTamperFlag(boolean bMsrTamper) {
    String sMSRTamper = bMsrTamper ? "true" : "false";
    Settings.Secure.putString(getContentResolver(), MSR_TAMPER, sMSRTamper);
  }

  /**
   * Validate intent related to MSR attach event.
   * @return boolean flag indicating isTampered
   */
  private boolean validateAttachedMSR() {
    Log.i(TAG, "MSRNService: ++validateAttachedMSR");

    String sGoldenMSR = getGoldenMsr();
    String sAttachedMSR = null;

    if (sGoldenMSR != null) {
      sAttachedMSR = getAttachedMsrSerialNumber();
    }
    // Tampered whenever the golden value is unavailable (file missing, too short, empty value or
    // failed decryption), no serial could be read, or the two differ. The reader is not opened at
    // all when there is no golden value.
    boolean bIsTampered = (sGoldenMSR == null || sAttachedMSR == null || !sGoldenMSR.equals(sAttachedMSR));

    Log.i(TAG, "MSRNService: --validateAttachedMSR");
    return bIsTampered;
  }

  /**
   * Get the golden value from file.
   * @return decrypted golden serial number, or null if unavailable
   */
  private String getGoldenMsr() {
    Log.i(TAG, "MSRNService: ++getGoldenMsr");

    String sGoldenMSR = null;

    EncryptionFile encryptFile = new EncryptionFile(getBaseContext());
    // The buffer sizes match what EncryptionFile.read copies: 16 bytes for the key and IV, and up
    // to MAX_LENGTH for the value.
    byte[] aryKey = new byte[EncryptionFile.KEY_LENGTH];
    byte[] aryGoldenMSR = new byte[EncryptionFile.MAX_LENGTH];
    byte[] aryIv = new byte[EncryptionFile.KEY_LENGTH];
    int[] cipherSize = new int[]{0};

    if (encryptFile.read(aryKey, aryIv, aryGoldenMSR, cipherSize)) {
      if (cipherSize[0] > 0) {
        // The value buffer has unused trailing bytes, so only the cipherSize[0] bytes actually
        // read are passed to decryption.
        byte[] aryData = Arrays.copyOf(aryGoldenMSR, cipherSize[0]);
        sGoldenMSR = Aes128Crypto.decrypt(aryKey, aryData, aryIv);
      }
    }

    Log.i(TAG, "MSRNService: --getGoldenMsr");

    return sGoldenMSR;
  }

  protected static String getAttachedMsrSerialNumber() {
    Log.i(TAG, "MSRNService: ++getAttachedMsrSerialNumber");

    String sSerialNo = null;
    // One initial read plus up to 10 retries, sleeping 10, 20, ... 100 ms, for at most 550 ms of
    // waiting in total.
    int MAX_ATTEMPTS = 11;
    int delay = 0;

    MSR msr = new MSR();

    if (msr == null) {
      Log.i(TAG, "MSRNService: Error creating MSR object");
      return sSerialNo;
    }

    int iRet = msr.open();

    if (iRet == 0) {
      Log.i(TAG, "MSRNService: MSR opened successfully");
      sSerialNo = MSR.MsrSerialNo();
      // Retries stop once the serial reaches 58 characters; a shorter or null value after the last
      // try is returned as is, which validateAttachedMSR counts as tampered when it does not
      // match.
      for (int i = 1; (sSerialNo == null || sSerialNo.length() < SERIAL_NUMBER_LENGTH) && i < MAX_ATTEMPTS; i++) {

        if (sSerialNo != null)
          Log.i(TAG, "MSRNService: MSR S/N retrieved, result length " + sSerialNo.length());
        else
          Log.i(TAG, "MSRNService: MsrSerialNo returned null");

        try {
          delay = i * 10;
          Log.i(TAG, "MSRNService: Sleep " + delay + " ms");
          // If the sleep is interrupted, the loop simply goes on to the next read.
          Thread.sleep(delay);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        Log.i(TAG, "MSRNService: Try #" + (i + 1));
        sSerialNo = MSR.MsrSerialNo();
      }

      if (sSerialNo != null)
        Log.i(TAG, "MSRNService: MSR S/N retrieved, result length " + sSerialNo.length());
      else
        Log.i(TAG, "MSRNService: MsrSerialNo returned null");

      // close is only attempted after a successful open, and its result affects only the log.
      if (msr.close() == 0)
        Log.i(TAG, "MSRNService: MSR closed");
      else
        Log.e(TAG, "MSRNService: Error closing MSR");
    }
    else
      Log.e(TAG, "MSRNService: Error openeing MSR, return value: " + iRet);

    Log.i(TAG, "MSRNService: --getAttachedMsrSerialNumber");
    return sSerialNo;
  }

  /**
   * Broadcast message to notify about the MSR state.
   */
  private void broadcastMsrStateChangeNotification(boolean bMsrAttached, boolean bMsrTamper) {
    Intent broadCastIntent = new Intent();
    broadCastIntent.setAction(MSR_STATE_NOTIFICATION);
    broadCastIntent.putExtra(MSR_ATTACHED, bMsrAttached);
    broadCastIntent.putExtra(MSR_TAMPER, bMsrTamper);
    // The extra names are the same keys used for the Settings.Secure entries, so receivers and
    // settings readers share one vocabulary.
    sendBroadcast(broadCastIntent);
  }

  /**
   * Display modal notification via MSR notification screen.
   */
  private void displayMsrStateNotification(boolean bMsrAttached, boolean bMsrTamper) {
    Log.i(TAG, "MSRNService: ++displayMsrStateNotification");

    Intent dialogIntent = new Intent(getBaseContext(), MsrNotification.class);
    dialogIntent.putExtra(MSR_STATE_NOTIFICATION, true);
    dialogIntent.putExtra(MSR_ATTACHED, bMsrAttached);
    dialogIntent.putExtra(MSR_TAMPER, bMsrTamper);
    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context, which has no
    // task of its own.
    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    startActivity(dialogIntent);

    Log.i(TAG, "MSRNService: --displayMsrStateNotification");
  }

}
