/*
 * Keeps one user's chat session in sync with the server through a heartbeat, and sends text, group
 * and file messages. While the state is online, a Timer posts a beat request at a fixed interval
 * through a Handler. Each beat reply decides whether to fetch new messages, the friends list, or
 * both. Parsed messages and friends reach the current ChatEventListner, and friends are also
 * written to the friends table. Incoming messages can be shown as system notifications keyed by
 * session id. Any failed reply that carries "error", and any forbidden reply, makes the calling
 * activity sign in again.
 */
package com.draroro.zoomchat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.draroro.http.RequestParams;
import com.draroro.http.SyncEventListner;
import com.draroro.http.SyncManager;
import com.draroro.zoomchat.database.ChatMessageTable;
import com.draroro.zoomchat.database.MySQLiteOpenHelper;
import com.draroro.zoomchat.model.UserDataItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoomChatTracker implements SyncEventListner
{
	Geocoder					geocoder;
	/**
	 * Built on the thread that builds the tracker, so timer ticks posted here run checkBeat on
	 * that thread's looper rather than on the Timer thread.
	 */
	private Handler				handler			= new Handler();
	private Timer				timer;
	private ChatEventListner	listner			= null;
	private BaseActivity		mContext;
	private SyncManager			syncManager;
	private int					iTimerInterval	= Consts.ACTIVE_TIMER_INTERVAL;
	/**
	 * Compared with the online and invisible status constants; setState is the only method shown
	 * that writes it.
	 */
	private int					iState			= 0;
	public ArrayList<UserDataItem> list;
	List<Address>				addresses		= null;
	/**
	 * Null while a friends request is in flight or after a successful one; holds the server's
	 * error text after a failed one.
	 */
	public String				noFriendMessage	= "";

	MySQLiteOpenHelper			dbHelper;
	ChatMessageTable			chatTable;
	
	public ZoomChatTracker(BaseActivity context)
	{
		super();
		mContext = context;
		syncManager = SyncManager.getInstance(mContext);
		dbHelper = new MySQLiteOpenHelper(mContext.getApplicationContext());
		chatTable = new ChatMessageTable(dbHelper, mContext.getApplicationContext());
		getLocation(context);
		// Applies the initial state of 0, which starts the heartbeat only if 0 equals the online
		// constant, and stores the matching boolean either way.
		setState(iState);
	}

	/**
	 * One tracker is kept per myself. Every call re-points the listener and the context to the
	 * calling activity, so callbacks, sign-ins and notifications use whichever activity asked last.
	 */
	public static ZoomChatTracker getInstance(BaseActivity baseActivity)
	{
		if (baseActivity.myself.chatTracker == null)
		{
			baseActivity.myself.chatTracker = new ZoomChatTracker(baseActivity);
		}
		baseActivity.myself.chatTracker.setListner(baseActivity);
		baseActivity.myself.chatTracker.mContext = baseActivity;
		return baseActivity.myself.chatTracker;
	}

	/**
	 * Falls back to a listener whose methods do nothing, so parse callbacks never hit a null
	 * listener when no activity has registered one.
	 */
	public ChatEventListner getListner()
	{
		if (listner == null)
		{
			listner = new MyEventListner();
		}
		return listner;
	}

	private Location	location;

	/**
	 * Read once at construction; getBestProvider(criteria, false) may pick a disabled provider,
	 * and the last known fix may be null, in which case messages send coordinates of "0".
	 */
	public void getLocation(Context context)
	{
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		String bestProvider = lm.getBestProvider(criteria, false);
		location = lm.getLastKnownLocation(bestProvider);
	}

	public void setListner(ChatEventListner listner)
	{
		this.listner = listner;
	}

	public boolean isOnline()
	{
		return iState == Consts.STATUS_ONLINE;
	}

	public boolean isInvisible()
	{
		return iState == Consts.STATUS_INVISIBLE;
	}

	/**
	 * Online persists "state" as true and restarts the heartbeat; every other state persists false
	 * and cancels it. Always returns true.
	 */
	public boolean setState(int state)
	{
		iState = state;

		if (isOnline())
		{
			mContext.store.setBoolean("state", true);
			startTimer();
		} else
		{
			mContext.store.setBoolean("state", false);
			stopTimer();
		}
		return true;
	}

	public void startTimer()
	{
		// Cancelling first keeps a single timer running even when setState is called repeatedly
		// with the online state.
		stopTimer();
		timer = new Timer();
		TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				handler.post(task);
			}
		};
		mlog("iTimeInterval >>>> " + iTimerInterval);
		// The first beat fires after one interval, not immediately, and then repeats every
		// iTimerInterval milliseconds.
		timer.schedule(timerTask, iTimerInterval, iTimerInterval);
	}

	/**
	 * Has an empty body, so every mlog message is discarded.
	 */
	protected void mlog(String string)
	{
	}

	public void stopTimer()
	{

		if (timer != null)
		{
			mlog(" stopTimer() ");
			timer.cancel();
			timer = null;
		}
	}

	Runnable	task	= new Runnable()
						{
							public void run()
							{
								checkBeat();
								mlog(" checkBeat " + System.currentTimeMillis());
							}
						};

	public void getOnlineUsers()
	{
		noFriendMessage = null;
		BaseActivity.log(" api/user/friends ");
		String action = "api/user/friends";
		RequestParams params = new RequestParams();
		syncManager.getFromServer(action, params, this);
	}

	public void getUserStatus()
	{
		BaseActivity.log("getUserStatus()");
		String action = "api/user/mode";
		RequestParams params = new RequestParams();
		syncManager.getFromServer(action, params, this);
	}

	/**
	 * Skips the request when the SyncManager is not logged in, so ticks keep firing but send
	 * nothing until login succeeds.
	 */
	protected void checkBeat()
	{
		BaseActivity.log("checkBeat");

		String action = "api/user/beat";
		RequestParams params = new RequestParams();

		if (syncManager.bLoggedin)
		{
			syncManager.getFromServer(action, params, this);
		}
	}

	/**
	 * With a null session no session_id is sent. The reply goes to the listener below, not to the
	 * tracker's own onSyncSuccess.
	 */
	public void getMessage(String session)
	{
		BaseActivity.log("getMessage");
		String action = "api/message/getMessage";
		RequestParams params = new RequestParams();
		if (session != null)
		{
			params.put("Message[session_id]", session);
		}
		syncManager.sendToServer(action, params,
				new SyncEventListner()
				{

					@Override
					public void onSyncSuccess(String controller, String action,
							boolean status, JSONObject jsonObject)
					{

						// Only a "getMessage" action is handled; a failed reply goes to onError
						// with the whole JSON text.
						if (action.compareTo("getMessage") == 0)
						{
							if (status)
							{
								JSONArray array;
								if (jsonObject.has("messages"))
								{
									try
									{
										array = jsonObject
												.getJSONArray("messages");
										parseJsonMessages(array);
									} catch (JSONException e)
									{
										e.printStackTrace();
									}
								}
							} else
							{
								getListner().onError(jsonObject.toString());
							}
						}
					}

					@Override
					public void onSyncStart()
					{
					}

					@Override
					public void onSyncProgress(int progress, int length)
					{
					}

					@Override
					public void onSyncForbidden(int code, String string)
					{
					}

					@Override
					public void onSyncFinish()
					{
					}

					@Override
					public void onSyncFailure(int code)
					{
					}
				});
	}

	/**
	 * Sends the message id as text, for example id 42 becomes "42".
	 */
	public boolean sendMessageAkn(UserMessage data)
	{
		BaseActivity.log("sendMessageAkn");
		String action = "api/message/sendMessageAkn";
		RequestParams params = new RequestParams();
		params.put("Message[id]", "" + data.id);
		return syncManager.sendToServer(action, params, this);
	}

	public void setStatustoServer(int status)
	{
		BaseActivity.log("setStatustoServer");
		String action = "api/user/status";
		RequestParams params = new RequestParams();
		params.put("Community[status_id]", "" + status);
		syncManager.sendToServer(action, params, this);
	}

	/**
	 * Location falls back to "0" for each coordinate when no fix was found at construction.
	 */
	public boolean sendMesage(String text, String to_id, String session,
			String mime_type, SyncEventListner listner, long create_time)
	{
		BaseActivity.log("sendMesage");
		String action = "api/message/sendMessage";
		String latitudeString, longString;
		if (location != null)
		{
			latitudeString = String.valueOf(location.getLatitude());
		} else
		{
			latitudeString = "0";
		}

		if (location != null)
		{
			longString = String.valueOf(location.getLongitude());
		} else
		{
			longString = "0";
		}
		RequestParams params = new RequestParams();
		params.put("Message[session_id]", session);
		params.put("Message[to_id]", to_id);
		params.put("Message[content]", text);
		params.put("Message[create_time]", "" + create_time);
		params.put("Message[file_type]", mime_type);
		params.put("Message[latitude]", latitudeString);
		params.put("Message[longitude]", longString);
		return syncManager.sendToServer(action, params,
				new SyncEventListner()
				{

					@Override
					public void onSyncSuccess(String controller, String action,
							boolean status, JSONObject jsonObject)
					{

						// Only success is handled: a UserMessage carrying the server's create_time
						// and status 1 is passed to updateSendConfirmation. Failed replies are
						// ignored.
						if (status)
						{
							try
							{
								UserMessage msg = new UserMessage();
								msg.create_time = jsonObject
										.getString("create_time");
								msg.status_id = 1;
								chatTable.updateSendConfirmation(msg);
							} catch (Exception e)
							{
								e.printStackTrace();
							}

						}
					}

					@Override
					public void onSyncStart()
					{
					}

					@Override
					public void onSyncProgress(int progress, int length)
					{
					}

					@Override
					public void onSyncForbidden(int code, String string)
					{
					}

					@Override
					public void onSyncFinish()
					{
					}

					@Override
					public void onSyncFailure(int code)
					{
					}
				});
	}

	public boolean sendGroupMesage(String text, String to_id, String session,
			String fromId, String mime_type, SyncEventListner listner,
			long create_time)
	{
		BaseActivity.log("sendMesage");
		// The group id is the to_id argument, so it appears both in the action path and as
		// Message[to_id].
		String action = "api/message/groupMsg/gid/" + to_id;
		String latitudeString, longString;
		if (location != null)
		{
			latitudeString = String.valueOf(location.getLatitude());
		} else
		{
			latitudeString = "0";
		}

		if (location != null)
		{
			longString = String.valueOf(location.getLongitude());
		} else
		{
			longString = "0";
		}
		RequestParams params = new RequestParams();
		params.put("Message[session_id]", session);
		params.put("Message[from_id]", fromId);
		params.put("Message[content]", text);
		params.put("Message[create_time]", "" + create_time);
		params.put("Message[file_type]", mime_type);
		params.put("Message[to_id]", to_id);
		params.put("Message[latitude]", latitudeString);
		params.put("Message[longitude]", longString);
		return syncManager.sendToServer(action, params,
				new SyncEventListner()
				{

					@Override
					public void onSyncSuccess(String controller, String action,
							boolean status, JSONObject jsonObject)
					{

						
							if (status)
							{
								try
								{
									UserMessage msg = new UserMessage();
									msg.create_time = jsonObject
											.getString("create_time");
									msg.status_id = 1;
									chatTable.updateSendConfirmation(msg);
								} catch (Exception e)
								{
									e.printStackTrace();
								}

							}
						
					}

					@Override
					public void onSyncStart()
					{
					}

					@Override
					public void onSyncProgress(int progress, int length)
					{
					}

					@Override
					public void onSyncForbidden(int code, String string)
					{
					}

					@Override
					public void onSyncFinish()
					{
					}

					@Override
					public void onSyncFailure(int code)
					{
					}
				});
	}

	/**
	 * The group id comes from gId and the session is repeated in the action path. The reply goes
	 * straight to the caller's listener.
	 */
	public boolean sendGroupFile(File path, String to_id, String session,
			String fileType, String gId, SyncEventListner listner,
			long create_time)
	{
		BaseActivity.log("sendGroupFile");

		String action = "api/message/groupFile/gid/" + gId + "/session/"
				+ session;
		RequestParams params = new RequestParams();
		params.put("Message[session_id]", session);
		params.put("Message[file_type]", fileType);
		params.put("Message[create_time]", "" + create_time);
		// If the file is missing, the exception is printed, nothing is sent and false is returned.
		try
		{
			params.put("Message[file_path]", path);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return false;
		}
		BaseActivity.log("Path of file" + path);
		return syncManager.sendToServer(action, params, listner);
	}

	/**
	 * Unlike the text sends, the caller's listener receives the reply and no send confirmation is
	 * written here.
	 */
	public boolean sendFile(File path, String to_id, String session,
			String fileType, SyncEventListner listner, long create_time)
	{
		BaseActivity.log("sendFile");

		String action = "api/message/sendFile/session/" + session;
		RequestParams params = new RequestParams();
		params.put("Message[session_id]", session);
		params.put("Message[to_id]", to_id);
		params.put("Message[file_type]", fileType);
		params.put("Message[create_time]", "" + create_time);
		try
		{
			params.put("Message[file_path]", path);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return false;
		}
		BaseActivity.log("Path of file" + path);
		return syncManager.sendToServer(action, params, listner);
	}

	/**
	 * Any missing required key raises JSONException, which drops the whole batch: onMessage is not
	 * called for any message in it.
	 */
	private void parseJsonMessages(JSONArray array)
	{
		ArrayList<UserMessage> dataList = new ArrayList<UserMessage>();
		try
		{
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject object = array.getJSONObject(i);
				UserMessage data = new UserMessage();
				data.id = object.getInt("id");
				data.from_id = object.getString("from_id");
				data.to_id = object.getString("to_id");
				data.message = object.getString("content");
				data.status_id = object.getInt("state_id");
				data.from_name = object.getString("from_name");
				data.to_name = object.getString("to_name");
				data.session = object.getString("session_id");
				Log.e("session===", data.session);
				try
				{
					// A missing create_time is only printed, so the message is kept with
					// create_time unset.
					data.create_time = object.getString("create_time");
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				data.type_id = object.getInt("type_id");
				if (object.has("file_url"))
				{
					data.file_url = object.getString("file_url");
				}
				if (object.has("image_file"))
				{
					// The server's image_file value is stored as the local file path.
					data.local_file_path = object.getString("image_file");
				}

				if (object.has("file_type"))
					data.file_type = object.getString("file_type");

				if (object.has("file_size"))
					data.file_size = object.getString("file_size");

				// group_id is read only when group_name is present; a failure here leaves both
				// group fields as they were and keeps the message.
				if (object.has("group_name"))
				{

					try
					{
						data.group_id = object.getString("group_id");
						data.group_name = object.getString("group_name");
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				dataList.add(data);
			}

			getListner().onMessage(dataList);
		} catch (JSONException e)
		{

			e.printStackTrace();
		}
	}

	public static interface ChatEventListner
	{
		public void onSuccess(String success);

		public void onError(String Error);

		public void onUsersList();

		public void onMessage(ArrayList<UserMessage> dataList);
	}

	@Override
	public void onSyncStart()
	{
	}

	@Override
	public void onSyncFinish()
	{
	}

	@Override
	public void onSyncFailure(int code)
	{
		mlog(" error : " + code);
	}

	@Override
	public void onSyncProgress(int progress, int length)
	{
	}

	/**
	 * Dispatches on controller and action names from SyncManager. Whatever the branch, a failed
	 * reply with an "error" key then triggers autoLogin on the current activity.
	 */
	@Override
	public void onSyncSuccess(String controller, String action, boolean status,
			JSONObject jsonObject)
	{
		try
		{
			JSONArray array;
			if (action.equalsIgnoreCase("friends")
					&& controller.equalsIgnoreCase("user"))
			{
				if (status)
				{
					noFriendMessage = null;

					// A new list replaces the old one, so each successful friends reply rebuilds
					// the list from scratch.
					list = new ArrayList<UserDataItem>();
					list.clear();
					array = jsonObject.getJSONArray("Users");
					parseUsersList(array);
				} else
				{
					BaseActivity.log("no friends founds");
					noFriendMessage = jsonObject.getString("error");
					new FriendsListActivity().listAdapter.notifyDataSetChanged();

				}
			} else if (action.compareTo("getMessage") == 0)
			{
				if (status)
				{
					if (jsonObject.has("messages"))
					{
						parseJsonMessages(jsonObject.getJSONArray("messages"));
					}
				} else
				{
					getListner().onError(jsonObject.toString());
				}
			}

			else if (action.compareTo("groupMsg") == 0)
			{
				// Reads the sent group message from "data" into a local UserMessage.
				if (status)
				{

					JSONObject object = jsonObject.getJSONObject("data");
					UserMessage data = new UserMessage();
					data.message = object.getString("content");
					data.id = object.getInt("id");
					data.session = object.getString("session_id");
					data.group_id = object.getString("group_id");
					data.from_name = object.getString("from_name");
					data.to_name = object.getString("to_name");

				}
			} else if (status)
			{
				// Beat codes traced: 1 fetches messages; 0 and 2 fetch friends; 3 or more fetch
				// both; a negative value reaches onSuccess with the reply text.
				if (action.compareTo("beat") == 0)
				{
					int beat = jsonObject.getInt("beat");
					mlog("beat" + beat);

					if (beat == 1)
					{
						getMessage(null);
					}

					else if (beat == 2)
					{
						getOnlineUsers();
					}

					else if (beat > 2)
					{
						getOnlineUsers();
						getMessage(null);
					} else if (beat == 0)
					{
						getOnlineUsers();
					}

					else if (status)
					{
						getListner().onSuccess(jsonObject.toString());
					} else
					{
						getListner().onError(jsonObject.toString());
					}
				}
			}
			if (!status && jsonObject.has("error"))
			{
				mContext.autoLogin();
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

	}
	

	/**
	 * Each friend is added to list, announced through onUsersList, and saved to the friends table
	 * one at a time. A missing or non-numeric "id" or "status_id" makes parseInt throw
	 * NumberFormatException, which this loop's JSONException catch does not handle.
	 */
	private void parseUsersList(JSONArray array)
	{
		for (int i = 0; i < array.length(); i++)
		{
			try
			{
				JSONObject object = array.getJSONObject(i);
				UserDataItem itm = new UserDataItem();
				itm.phone_number = object.optString("ph_no");
				itm.distance = object.optDouble("distance", 0);
				itm.full_name = object.optString("full_name");
				itm.image_file = object.optString("image_file");

				itm.id = Integer.parseInt(object.optString("id"));
				itm.last_visit_time = 11L;
				JSONObject seen = object.optJSONObject("last_action_time");
				// With no last_action_time object the friend shows "Offline"; otherwise its d, h,
				// i and s parts become a "Last seen" phrase.
				itm.last_visit_time_string = seen == null ? "Offline" : getlastVisibleTime(seen.optString("d"),
						seen.optString("h"), seen.optString("i"), seen.optString("s"));
				itm.status_id = Integer.parseInt(object.optString("status_id"));
				itm.action_time_visible = 12;

				list.add(itm);
				getListner().onUsersList();

				BaseActivity.friendsTable.updateUserData(itm);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

		}
	}

	/**
	 * Unlike parseUsersList, every field except action_time_visible is required, so a missing key
	 * throws JSONException to the caller.
	 */
	public static UserDataItem parseUser(JSONObject object)
			throws NumberFormatException, JSONException
	{
		UserDataItem data = new UserDataItem();

		data.id = Integer.parseInt(object.getString("id"));
		data.full_name = object.getString("full_name");
		data.image_file = object.getString("image_file");
		data.status_id = object.getInt("status_id");
		data.ischecked = false;
		data.phone_number = object.getString("ph_no");

		String latitude = object.getString("lat");
		String longitude = object.getString("long");
		try
		{
			// A "null" or empty coordinate is skipped and keeps the item's default value.
			if (latitude != null && !latitude.contentEquals("null")
					&& !latitude.contentEquals(""))
			{
				data.latitude = Double.parseDouble(latitude);
			}
			if (longitude != null && !longitude.contentEquals("null")
					&& !longitude.contentEquals(""))
			{
				data.longitude = Double.parseDouble(longitude);
			}
		} catch (NumberFormatException e)
		{
			// A malformed value resets both coordinates, even one that parsed already; for example
			// lat "12.5" with long "x" leaves both at 0.
			data.latitude = 0;
			data.longitude = 0;
			e.printStackTrace();

		}

		JSONObject obj = object.getJSONObject("last_action_time");

		String days = obj.getString("d");
		String hour = obj.getString("h");
		String minutes = obj.getString("i");
		String seconds = obj.getString("s");
		data.last_visit_time_string = getlastVisibleTime(days, hour, minutes,
				seconds);
		data.action_time_visible = object.optInt("action_time_visible");
		return data;
	}

	/**
	 * Only the largest nonzero unit and the next one are shown. For example d "0", h "3", i "15",
	 * s "9" gives "Last seen 3 hrs 15 min ago". matches("0") tests for the exact string "0", so
	 * "00" counts as nonzero, and all zeros give "Last seen  ago".
	 */
	private static String getlastVisibleTime(String days, String hours,
			String minutes, String seconds)
	{
		String lastVisit_time = "";
		if (!days.matches("0"))
		{

			lastVisit_time = lastVisit_time + days + " days " + "";

			lastVisit_time = lastVisit_time + hours + " hrs " + "";
		} else if (!hours.matches("0"))
		{
			lastVisit_time = lastVisit_time + hours + " hrs " + "";

			lastVisit_time = lastVisit_time + minutes + " min " + "";

		}

		else if (!minutes.matches("0"))
		{
			lastVisit_time = lastVisit_time + minutes + " min " + "";

			lastVisit_time = lastVisit_time + seconds + " sec";
		} else if (!seconds.matches("0"))
		{
			lastVisit_time = lastVisit_time + seconds + " sec";

		}

		return "Last seen " + lastVisit_time + " ago";
	}

	/**
	 * Only NoClassDefFoundError is caught here, so a non-numeric from_id or session throws
	 * NumberFormatException to the caller.
	 */
	public void sendNotification(UserMessage data, UserData myself)
	{
		data.is_read = false;
		data.msg_time = System.currentTimeMillis();
		try {
			UserDataItem dataItem = new UserDataItem();
			dataItem.status_id = data.status_id;
			dataItem.full_name = data.from_name;
			dataItem.id = Integer.parseInt(data.from_id);
			dataItem.session_id = data.session;
			dataItem.group_name = data.group_name;
			dataItem.is_read = data.is_read;
			
			try{
				// The server can send the text "null" for group_id, which is treated the same as
				// no group.
				if (data.group_id != null && !data.group_id.matches("null")) {
					dataItem.group_id = Integer.parseInt(data.group_id);
				}
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
			
			// Stored on myself so the activity opened from the notification can find the sender.
			myself.newUserData = dataItem;
			String message = data.message;

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					mContext)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(data.from_name).setContentText(message)
					.setAutoCancel(true).setWhen(System.currentTimeMillis());

			Uri alarmSound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			mBuilder.setSound(alarmSound);

			// Creates an explicit intent for an Activity in your app

			Intent resultIntent;

			// Group messages open the group chat room and set isNotification; one-to-one messages
			// open the individual chat list. Both titles replace the title set above.
			if (data.group_id != null && !data.group_id.matches("null"))
			{
				myself.groupItems = dataItem;
				myself.isNotification = true;

				mBuilder.setContentTitle(data.group_name);
				resultIntent = new Intent(mContext, GroupChatRoomActivity.class);

			} else
			{
				mBuilder.setContentTitle(data.from_name);

				resultIntent = new Intent(mContext, IndividualChatListActivity.class);

			}

			// The stack builder object will contain an artificial back stack for
			// the started Activity.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);

			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(IndividualChatListActivity.class);

			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// The session id is used as notification id so it can be cleared later.
			int session = (int) Long.parseLong(data.session);
			mNotificationManager.notify(session, mBuilder.build());
		} catch (NoClassDefFoundError e) {
			e.printStackTrace();
		}
	}

	public void clearNotification(String session_id)
	{
		// Uses the same long-to-int conversion as sendNotification, so the id matches the one
		// posted for that session.
		int session = (int) Long.parseLong(session_id);
		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(session);
	}

	class MyEventListner implements ChatEventListner
	{

		@Override
		public void onSuccess(String success)
		{
		}

		@Override
		public void onError(String error)
		{
		}

		@Override
		public void onUsersList()
		{
		}

		@Override
		public void onMessage(ArrayList<UserMessage> dataList)
		{
		}

	}

	/**
	 * Forbidden replies always trigger autoLogin on whichever activity last called getInstance.
	 */
	@Override
	public void onSyncForbidden(int code, String string)
	{
		mContext.autoLogin();
	}
}
