/*
 * Main screen where the user types a password and asks MSRNService to program the MSR, then sees
 * the result. The program button is enabled only while an MSR is attached. That state is read from
 * a secure setting in onStart, updated by state-change broadcasts, cleared while a request is
 * pending, and restored on failure. The result receiver exists only between onStart and onStop, so
 * results that arrive while the activity is stopped are not shown. A missing provisioning file, or
 * an EC_INITIAL_STATE result, sends the user to PasswordChangeActivity.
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
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class MainActivity extends Activity {

	
	/**
	 * Handles the service's result broadcast and the attach-state broadcast, both registered in
	 * registerProvisionReceiver.
	 */
	private BroadcastReceiver msrProvisionReceiver= new BroadcastReceiver() {
		@Override
	     public void onReceive(Context context, Intent intent) {			
			String action= intent.getAction();
			Log.i("MSRN", "msrProvisionReceiver: "+ "action - " + intent.getAction() + " this=" + msrProvisionReceiver );
			String message;
			
			if (action.equals("com.symbol.msrn.RESULT.NOTIFICATION")) {
				// A broadcast without a result code is treated as EC_SERVICE_ERROR.
				int result= intent.getIntExtra("MsrProvisionResult",MSRProvision.EC_SERVICE_ERROR);
				
				if (result != MSRProvision.EC_SUCCESS) {
					Button buttonProgram= findViewById(R.id.buttonProgram);
		    		// The button is re-enabled after a failure only if an MSR is still attached;
		    		// after success it stays disabled until a state change or the next onStart.
		    		if (isMsrAttached()) 
		    			buttonProgram.setEnabled(true);
		    		
		    		message = MSRProvision.getErrorMessage(result);
		    		
		    		// Compliance, length and empty-field failures are shown with the same text as
		    		// a wrong password, so this screen does not display the password rules.
		    		if ((result == MSRProvision.EC_PASSWORD_NONCOMPLIENT) ||
		    			(result == MSRProvision.EC_INCORRECT_PASSWORD_LENGTH) ||
		    			(result == MSRProvision.EC_EMPTY_PASSWORD)) 
		    			message= MSRProvision.getErrorMessage(MSRProvision.EC_INCORRECT_PASSWORD);
		    		
				}
				else {
					message = "MSR has been programmed";
				}
				
				Log.i("MSRN", "msrProvisionReceiver: " + message);
				showDialog("MSR Provisioning", message, result);
	    					
			}
			
			else if(action.equals("com.symbol.msrn.CHANGE.STATE.NOTIFICATION")) {
				Button buttonProgram= findViewById(R.id.buttonProgram);
				boolean isAttached = intent.getBooleanExtra("MsrAttached", false);
				
				buttonProgram.setEnabled(isAttached);
				
				
			}
			
			
			
		}
	};	
			
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Log.d("MSRN", "MainActivity: ++onCreate" );
		
		// Check if internal data is available
	    if ( !EncryptionFile.isFileExsist(getBaseContext())) {
	    	Log.e("MSRN", "Internal data is not available" );
	    	Intent intent = new Intent(getApplicationContext(), PasswordChangeActivity.class);
			startActivity(intent);    
	    } 
		
		Log.d("MSRN", "MainActivity: --onCreate" );
	
		
	
	}
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("MSRN", "MainActivity: onStart - register msrProvisionReceiver" ); 	
		 registerProvisionReceiver();
		
		Button buttonProgram= findViewById(R.id.buttonProgram);
		
		buttonProgram.setEnabled(isMsrAttached());
	
		}
	
	@Override
	protected void onStop() {
		// The typed password is cleared whenever the screen stops; unregistering here pairs with
		// the registration in onStart.
		EditText passwordEditText = findViewById(R.id.editTextPassword);
		passwordEditText.setText("");
		
		Log.d("MSRN", "MainActivity: onStop - unregister msrProvisionReceiver" );	
		unregisterReceiver(msrProvisionReceiver);
		super.onStop();
	}


		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean bRet = true;
		int id = item.getItemId();
		if (id == R.id.action_password_update) {
			Intent intent = new Intent(getApplicationContext(), PasswordChangeActivity.class);
			startActivity(intent);
	     
		}	else if (id == R.id.action_about) {
			Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
			startActivity(intent);    

		} else {
			bRet = super.onOptionsItemSelected(item);
		
		}
		
		return bRet;
	}
 
	
	public void onClickProgram(View view) {
	
		EditText passEditText = findViewById(R.id.editTextPassword);
		String password= passEditText.getText().toString();
		
		Button programButton= findViewById(R.id.buttonProgram);
		
		
		Log.i("MSRN", "MainActivity: ++onClickProgram");
		
		// Disable the button so no other action will be allowed till operation compleates
		programButton.setEnabled(false);
		
		Intent intent = new Intent(getBaseContext(), MSRNService.class);
		intent.putExtra("MsrPassword", password);
		intent.putExtra("MSRN.ACTION.REQUIRED", MSRNService.Action.MSR_PROGRAM.value());
		startService(intent);
		
		
		Log.i("MSRN", "MainActivity: --onClickProgram");
	}
	
	private boolean isMsrAttached() {
		// True only when the secure setting "MsrAttached" is exactly the string "true".
		return Settings.Secure.getString(getContentResolver(), "MsrAttached").equals("true");		
	}

	private void  registerProvisionReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.symbol.msrn.CHANGE.STATE.NOTIFICATION");  
		filter.addAction("com.symbol.msrn.RESULT.NOTIFICATION");
		
		registerReceiver(msrProvisionReceiver, filter);
	}
	
	/**
	 * The dialog cannot be cancelled, so OK is the only way out. On EC_INITIAL_STATE, OK opens the
	 * password change screen; on success, it clears the password field.
	 */
	private void showDialog(String title, String message, final int result) {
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
							if( result == MSRProvision.EC_INITIAL_STATE) {
					    		Intent intent = new Intent(getApplicationContext(), PasswordChangeActivity.class);
								startActivity(intent);			    	
						    }
							if (result == MSRProvision.EC_SUCCESS) {
								EditText passwordEditText= findViewById(R.id.editTextPassword);
								passwordEditText.setText("");
							}

						}

					}).create();
			dialog.show();
		}
	}

}
