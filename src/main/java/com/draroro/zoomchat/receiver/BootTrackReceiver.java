package com.draroro.zoomchat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.draroro.zoomchat.GCMRegistrar;

/**
 * Every broadcast delivered here runs initGCM; the intent action is never checked.
 */
public class BootTrackReceiver extends BroadcastReceiver {
	
	@Override
    public void onReceive(Context context, Intent intent) {
       initGCM(context);
	}
	
	public void initGCM(Context context){
 		// Both checks run before any registration state is read.
 		GCMRegistrar.checkDevice(context);
 		  
		 GCMRegistrar.checkManifest(context);
	    	  // Check if the device is already registered on the server
		   if (GCMRegistrar.isRegisteredOnServer(context)) {
				Toast.makeText( context, "Already registered with GCM", Toast.LENGTH_LONG).show();

		       // Registered on the server but no local registration id: register again
		       if(GCMRegistrar.getRegistrationId(context).equals("")){
		    	   GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
		       }
		   } else {
		      // Not registered on the server, so register whatever local id exists.
		      GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
		   }
	}


}
