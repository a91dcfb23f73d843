/*
 * Screen for changing the provisioning password. It collects the old password, the new password
 * and a confirmation, runs local checks, then asks MSRNService to make the change and shows the
 * result the service broadcasts back. Locally it checks only for empty fields, a confirmation
 * mismatch and an unchanged password; compliance and verification of the old password happen in
 * MSRProvision.changePassword. The result receiver exists between onStart and onStop, and onStop
 * also clears all three fields.
 */
package com.symbol.msrn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class PasswordChangeActivity extends Activity {

	
	/**
	 * On failure, re-enables the OK button that onChangePasswordClick disabled; after success the
	 * button stays disabled. Unlike MainActivity, every error text is shown as returned, including
	 * the compliance rules.
	 */
	private BroadcastReceiver msrPassUpdateReceiver= new BroadcastReceiver() {
		@Override
	     public void onReceive(Context context, Intent intent) {			
			String action= intent.getAction();
			Log.i("MSRN", "msrPassUpdateReceiver: "+ "action - " + intent.getAction() + " this=" + msrPassUpdateReceiver );
			
			String message;
			
			if (action.equals("com.symbol.msrn.RESULT.NOTIFICATION")) {
				// A broadcast without a result code is treated as EC_SERVICE_ERROR.
				int result= intent.getIntExtra("MsrProvisionResult",MSRProvision.EC_SERVICE_ERROR);
				
				if (result != MSRProvision.EC_SUCCESS) {
	             	Button buttonOk= findViewById(R.id.buttonOK);
	  	    		buttonOk.setEnabled(true);
	  	    		message = MSRProvision.getErrorMessage(result);	
	  	    		
				}
				else {
					message = "Password has been updated";
				}
	    		Log.d("MSRN", "msrPassUpdateReceiver: "+ message);
	    		showDialog("Password Update", message);
				
						
			}
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_change);
			
			
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("MSRN", "PasswordChangeActivity: onStart - register msrPassUpdateReceiver" ); 	
		registerPassUpdateReceiver();
		
	}
	
	@Override
	protected void onStop() {
		EditText passwordEditText = findViewById(R.id.editTextOldPassword);
		passwordEditText.setText("");
		
		passwordEditText = findViewById(R.id.editTextNewPassword);
		passwordEditText.setText("");
		
		passwordEditText = findViewById(R.id.editTextConfirmPassword);
		passwordEditText.setText("");
		
		Log.d("MSRN", "PasswordChangeActivity: onStop - unregister msrPassUpdateReceiver" );	
		// Pairs with the registration in onStart; results that arrive while the screen is stopped
		// are not received.
		unregisterReceiver(msrPassUpdateReceiver);
		
		super.onStop();
	}





	private void  registerPassUpdateReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.symbol.msrn.RESULT.NOTIFICATION");
		
		registerReceiver(msrPassUpdateReceiver, filter);
	}
	
	public void onChangePasswordClick(View view) {
		
		Log.i("MSRN", "PasswordChangeActivity: ++onChangePasswordClick");
		
		EditText passwordToChangeEditText = findViewById(R.id.editTextOldPassword);
		EditText newPasswordEditText = findViewById(R.id.editTextNewPassword);
    	EditText confirmNewPasswordEditText = findViewById(R.id.editTextConfirmPassword);
    	Button buttonOk= findViewById(R.id.buttonOK);
    	
    	
    	String oldPassword = passwordToChangeEditText.getText().toString();
    	String newPassword = newPasswordEditText.getText().toString();
    	String confirmPassword = confirmNewPasswordEditText.getText().toString();
    	
    	// The confirmation is used only for this local check and is never sent to the service.
    	int iResult= initialPasswordCheck(oldPassword, newPassword, confirmPassword);
    	
    	
	
		if (iResult == MSRProvision.EC_SUCCESS) {

			// Disabled before the request is sent, so only a failure result enables it again.
			buttonOk.setEnabled(false);
			
			Intent intent = new Intent(getBaseContext(), MSRNService.class);
			intent.putExtra("MsrPassword", oldPassword);
			intent.putExtra("MsrNewPassword", newPassword);
			intent.putExtra("MSRN.ACTION.REQUIRED", MSRNService.Action.PASSWORD_UPDATE.value());
			startService(intent);
		} else  {
			String message = MSRProvision.getErrorMessage(iResult);
			Log.d("MSRN", "PasswordChangeActivity: "+ message);
			showDialog("Password Update", message);
		}
		
    	
		Log.i("MSRN", "PasswordChangeActivity: --onChangePasswordClick");
	}

	

	
	/**
	 * The checks run in order, and the first one that fails decides the result. For example, old
	 * "A", new "B" and an empty confirmation give EC_EMPTY_PASSWORD rather than a mismatch.
	 * Identical old and new passwords are caught here and again in MSRProvision.
	 */
	private int initialPasswordCheck(String oldPassword, String newPassword, String confirmPassword)	{

		// Make sure there are data in all input fields
		if( oldPassword.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
			return MSRProvision.EC_EMPTY_PASSWORD;
		} 

		// Make sure that the new password is correctly typed
		if (!newPassword.equals(confirmPassword)) {

			Log.i("MSRN", "PasswordChangeActivity: Missmatch between new passwords");
			return MSRProvision.EC_PASSWORD_MISSMATCH;
		}
		
		
		if (oldPassword.equals(newPassword)) {
			Log.i("MSRN", "PasswordChangeActivity: Same password, no need to change");
			return MSRProvision.EC_SAME_PASSWORD;
		}
		
		return MSRProvision.EC_SUCCESS;
		
		}
	
	

	/**
	 * OK only dismisses the dialog; the activity stays open, so a failed change can be retried.
	 */
	private void showDialog(String title, String message) {
		AlertDialog dialog;

		
		{
			dialog = new AlertDialog.Builder(this)
					.setTitle(title)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton("ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,	int which) {
							
							dialog.dismiss();
							
				    	}

						}).create();
				dialog.show();
		}


	}
}
