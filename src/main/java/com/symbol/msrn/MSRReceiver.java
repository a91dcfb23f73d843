/*
 * Turns system boot, MSR attach and detach, and two app-defined broadcasts into a start of
 * MSRNService. The required action code goes under "MSRN.ACTION.REQUIRED", together with the
 * attached flag or the passwords copied from the incoming intent. The app's own actions are
 * matched against string resources.
 */
package com.symbol.msrn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MSRReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i("MSRN", "MSRReceiver: Intent action: " + action);
		
		
		Intent MSRNIntent = new Intent(context, MSRNService.class);
		String password;
		String newPassword;
		
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {   	
			
	
			MSRNIntent.putExtra("MSRN.ACTION.REQUIRED", MSRNService.Action.BOOT_COMPLETE.value());    	
			    	
		
		} else if (action.equals(context.getString(R.string.action_intent_msr_connect))) {
			MSRNIntent.putExtra("MSRN.ACTION.REQUIRED", MSRNService.Action.STATE_CHANGE.value());  
			// Connect and disconnect share STATE_CHANGE and differ only in this boolean, which the
			// service reads under "MsrAttached".
			MSRNIntent.putExtra("MsrAttached", true);  
		
		} else if (action.equals(context.getString(R.string.action_intent_msr_disconnect))) {
			MSRNIntent.putExtra("MSRN.ACTION.REQUIRED", MSRNService.Action.STATE_CHANGE.value());  
			MSRNIntent.putExtra("MsrAttached", false);  
		
		} else if (action.equals(context.getString(R.string.action_intent_msrn_password_update))) {
			password= intent.getStringExtra("MsrPassword");
			newPassword= intent.getStringExtra("MsrNewPassword");
			MSRNIntent.putExtra("MsrPassword", password);  
			MSRNIntent.putExtra("MsrNewPassword", newPassword); 
			MSRNIntent.putExtra("MSRN.ACTION.REQUIRED", MSRNService.Action.PASSWORD_UPDATE.value());  

		} else if  (action.equals(context.getString(R.string.action_intent_msrn_program))) {
			password= intent.getStringExtra("MsrPassword");
			MSRNIntent.putExtra("MsrPassword", password);  
			MSRNIntent.putExtra("MSRN.ACTION.REQUIRED", MSRNService.Action.MSR_PROGRAM.value());  
		}
		
		// Runs for every action, so an action that matches none of the branches still starts the
		// service, only without an action code.
		context.startService(MSRNIntent);
		
	}
		      
	}
