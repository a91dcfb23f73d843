/*
 * Reports an MSR removal, attachment or tamper state both as an ongoing status-bar notification
 * and as a modal dialog. The text is built from the launching or new intent's extras and kept in a
 * static field. onResume posts the notification and shows the dialog whenever text is pending.
 * Pausing dismisses the dialog but keeps the text, so the dialog reappears on resume. Pressing OK
 * clears the text, cancels the notification and finishes the activity.
 */
package com.symbol.msrn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class MsrNotification extends Activity {
	
	/**
	 * Static, so the dialog and pending message are shared by every instance of this activity.
	 */
	private static AlertDialog dialog = null;

	private static String message = null;
	private static int NOTIFICATION_ID = 1377;
	
	private  NotificationManager mNotificationManager;
	
	NotificationCompat.Builder mBuilder=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		
		Intent parentIntent = getIntent();
		boolean bMsrAttached = parentIntent.getBooleanExtra("MsrAttached", false);
		boolean bMsrTamper = parentIntent.getBooleanExtra("MsrTamper", false);
		
		message = buildMessage(bMsrAttached, bMsrTamper);
	}    
	
	@Override
	protected void onResume() {
		super.onResume();
		if (message != null) {
			
			sendNotification();

			showDialog();
		}
	}
	
	@Override
	protected void onPause() {
		killDialog();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		Log.d("MSRN", "MsrNotification: ++onDestroy");
		killDialog();
		super.onDestroy();
		Log.d("MSRN", "MsrNotification: --onDestroy");
	}		
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("MSRN", "MsrNotification: ++onNewIntent");
		
		super.onNewIntent(intent);
		
		// Only intents carrying this flag replace the message; any other new intent leaves the
		// pending message as it is. After the replacement, onResume, which follows onNewIntent,
		// posts and shows the new text.
		boolean isMSRStatechanged = intent.getBooleanExtra("com.symbol.msrn.CHANGE.STATE.NOTIFICATION", false);

		
		if (isMSRStatechanged) {
			killDialog();
			mNotificationManager.cancel(NOTIFICATION_ID);
			
			boolean bMsrAttached = intent.getBooleanExtra("MsrAttached", false);
			boolean bMsrTamper = intent.getBooleanExtra("MsrTamper", false);
	
			message= buildMessage(bMsrAttached, bMsrTamper);
			
		}
		Log.d("MSRN", "MsrNotification: --onNewIntent");
	}
	

	/**
	 * Removal takes precedence: when the MSR is not attached, the tamper flag is ignored. An
	 * attached MSR without the tamper flag is reported as valid.
	 */
	private String buildMessage(boolean bMsrAttached, boolean bMsrTamper) {
		String message;
		if (!bMsrAttached) {
			message = "MSR has been removed";
		} else if (!bMsrTamper) {
			message = "MSR has been attached and it is valid";
		} else {
			message = "MSR has been attached and it is  \n                  NOT VALID";
		}
		return message;
	
	}


	private void showDialog() {

		if (message != null)
		
		{  
		 Log.i("MSRN", "MsrNotification: Message will be displayed");
		 dialog = new AlertDialog.Builder(this)
					.setTitle("MSR Notification")
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton("ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,	int which) {
							// Clearing the static message stops onResume from showing the dialog
							// or notification again.
							message= null;
							mNotificationManager.cancel(NOTIFICATION_ID);
							finish();
					      

							}

						}).create();
				dialog.show();
				
		}

	}


	private void killDialog() {
		if (dialog !=null) {
			Log.i("MSRN", "MsrNotification: Kill dialog box");	
			dialog.dismiss();
			dialog = null;
		}
		
	}


	private void sendNotification() {
		if (message != null)
		{
		
			// Tapping the notification launches this activity through an intent that carries no
			// extras.
			Intent notificationIntent = new Intent(this, MsrNotification.class);
						
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
								
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
				
			// Ongoing, so the user cannot swipe the notification away; only OK or a new state
			// change cancels it.
			mBuilder.setOngoing(true);
				
				
			mBuilder.setSmallIcon(android.R.drawable.stat_sys_warning)
					.setContentTitle("MSR Notification")
					.setStyle(new NotificationCompat.BigTextStyle()
	                .bigText(message))
			        .setContentText("MSR changed state");
			
			
			mBuilder.setContentIntent(contentIntent);

			
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			
			
			
		}
		
	}

}
