/*
 * Handles push events from the GCM base service. On registration it stores the id in PrefStore and
 * sends it to "api/user/check", setting a one-week server registration lifespan when the request
 * succeeds. A message checks the stored "state" flag: when false, generateNotification posts a
 * system notification; otherwise the push extras are rebroadcast to the app's own receivers. Other
 * callbacks broadcast a single text message. generateNotification also stores the sender or group
 * as a UserDataItem on the UserData application object, for the screens the notification opens.
 */
package com.draroro.zoomchat;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.draroro.http.RequestParams;
import com.draroro.http.SyncEventListner;
import com.draroro.http.SyncManager;
import com.draroro.zoomchat.android.utils.PrefStore;
import com.draroro.zoomchat.model.UserDataItem;

import org.json.JSONObject;

public class GCMIntentService  extends GCMBaseIntentService {
	
	private SyncManager syncManager;	
	/**
	 * PrefStore key under which the registration id is kept.
	 */
	public static final String GCM_REG_ID = "gcmRegId";
	
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	} 
	
	@Override
    protected void onRegistered(final Context context, String registrationId) {
        log("Device registered: regId = " + registrationId);
        
        PrefStore prefStore = new PrefStore(GCMIntentService.this);
        prefStore.setString(GCM_REG_ID, registrationId);
        
        displayMessage(context, "Your device registred with GCM");
        syncManager = SyncManager.getInstance(GCMIntentService.this);
		String action = "api/user/check";
		
		RequestParams params = new RequestParams();
		params.put("AuthSession[device_token]", registrationId);
		syncManager.sendToServer(action, params, new SyncEventListner() {
			
			@Override
			public void onSyncSuccess(String controller, String action, boolean status,
					JSONObject jsonObject) {	
				// 1000*60*60*24*7 = 604,800,000 ms, which is seven days and still fits in an int.
				GCMRegistrar.setRegisterOnServerLifespan(context, 1000 * 60 * 60 * 24 * 7);
			}
			
			@Override
			public void onSyncStart() {
			}
			
			@Override
			public void onSyncProgress(int percent, int writtenBytes) {
			}
			
			@Override
			public void onSyncForbidden(int statusCode, String errorMessage) {
				
			}
			
			@Override
			public void onSyncFinish() {
				
			}
			
			@Override
			public void onSyncFailure(int stringId) {

			}
		});
    }
	
	public static void log(String msg) {
	}
	
	/**
	 * Rebroadcasts all push extras under "com.zoomchat.DISPLAY_MESSAGE", limited to this app's
	 * package so only receivers inside the app get them.
	 */
	static void displayMessage(Context context, Intent intent) {
		Intent intentm = new Intent(Consts.DISPLAY_MESSAGE_ACTION);
		intentm.putExtras(intent.getExtras());
		intentm.setPackage(context.getPackageName());
		context.sendBroadcast(intentm);
	}
	/**
	 * Sends one text extra under EXTRA_MESSAGE; unlike the Intent overload it sets no package on
	 * the broadcast.
	 */
	static void displayMessage(Context context, String message) {
        Intent intent = new Intent(Consts.DISPLAY_MESSAGE_ACTION);
        intent.putExtra(Consts.EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

	/**
     * Method called on device un registred
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        log("Device unregistered");
        displayMessage(context, "gcm_unregistered");
    }

	@Override
	protected void onMessage(Context context, Intent intent) {
	    log("Received message PUSH: " + intent.getExtras().toString());
		PrefStore prefStore = new PrefStore(context);
		Boolean state = prefStore.getBoolean("state");
	    
		
		log("Received message in state:" + state + " And MSG: " + intent.getExtras().toString() );
		// With state false the push becomes a system notification; otherwise its extras are passed
		// on inside the app.
		if (!state) {
	        generateNotification(context, intent);
	    }else {
			displayMessage(context, intent);
		}
	}
	 /**
     * Method called on receiving a deleted message
     * */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        log("Received deleted messages notification");
        String message = getString(R.string.gcm_deleted, total);
        displayMessage(context, message);
    }
    
    @Override
    public void onError(Context context, String errorId) {
        log("Received error: " + errorId);
        displayMessage(context, getString(R.string.gcm_error, errorId));
    }
    
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        log("Received recoverable error: " + errorId);
        displayMessage(context, getString(R.string.gcm_recoverable_error,
                errorId));
        // The base class's answer is returned unchanged.
        return super.onRecoverableError(context, errorId);
    }
    @SuppressLint("NewApi") public static void generateNotification(Context mContext, Intent intent) {
		UserData appData = (UserData) mContext.getApplicationContext();
		String state_id = intent.getExtras().getString("state_id"); //ONLINE: 1 ,OFFLINE: 0
		String from_name = intent.getExtras().getString("from_name");
		String from_id = intent.getExtras().getString("from_id");	
		String session_id = intent.getExtras().getString("session_id");	
		String count = intent.getExtras().getString("count");
		UserDataItem dataItem = new UserDataItem();
		// The group fields are optional: when group_id is absent, parseInt(null) throws and the
		// catch keeps the sender's name; when it is present the group name replaces the sender
		// name; a non-numeric group_id is still set, so the group branch below is taken.
		String group_id = null, group_name = null;
		try {
			group_id = intent.getExtras().getString("group_id");
			group_name = intent.getExtras().getString("group_name");
			dataItem.group_id = Integer.parseInt(group_id);
			dataItem.group_name = group_name;
			
			from_name = group_name;
		} catch (Exception e) {
		}
		// For example, a count of "3" gives "3 " followed by the string resource.
		String count_text = new StringBuilder().append(count).append(" ")
				.append(mContext
						.getString(R.string.you_have_recieved_a_message_from)).toString();
		
		// state_id and from_id must be numeric, because a failed parseInt here is not caught and
		// leaves this method before any notification is built.
		dataItem.status_id = Integer.parseInt(state_id);
		dataItem.full_name = from_name;
		dataItem.id = Integer.parseInt(from_id);
		dataItem.session_id = session_id;
		appData.newUserData = dataItem;

		Uri alarmSound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder mBuilder = 
		        new NotificationCompat.Builder(mContext)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentText(count_text)
		        .setSound(alarmSound)
		        .setAutoCancel(true)
		        .setWhen(System.currentTimeMillis());
	 
		
		// A group push shares the same item as groupItems and sets isNotification; a direct
		// message clears groupItems.
		if (group_id != null) {
			appData.groupItems = appData.newUserData;
			appData.isNotification = true;
			mBuilder .setContentTitle(group_name);
		} else {
			appData.groupItems = null;
			mBuilder .setContentTitle(from_name);
		}

		 
		// A tap opens SplashActivity with chat=true, with the parent chain declared for
		// FriendsListActivity placed beneath it for Back navigation.
		Intent resultIntent = new Intent(mContext, SplashActivity.class);
		resultIntent.putExtra("chat", true);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);

		
		stackBuilder.addParentStack(FriendsListActivity.class);

		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(
		            0,
		            PendingIntent.FLAG_UPDATE_CURRENT
		        );
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
		    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		int mId = (int) Long.parseLong(session_id);
		// The id comes from session_id, parsed as a long and cast to int so only the low 32 bits
		// remain (4294967297 becomes 1); a newer message in the same session cancels and replaces
		// the earlier notification.
		mNotificationManager.cancel(mId);
		mNotificationManager.notify(mId, mBuilder.build());
	}
}
