/*
 * Holds one chat message's fields, and also listens to the sync of its own upload. When a status
 * icon is attached, the start of a sync shows an idle icon with status 0, and the finish shows a
 * tick, sets status 1 and upload state 2, and saves that state to the chat table by id.
 * getThumbail extracts and caches a frame of file_url, and finalize recycles it.
 */
package com.draroro.zoomchat;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.widget.ImageView;

import com.draroro.http.SyncEventListner;
import com.draroro.zoomchat.database.ChatMessageTable;
import com.draroro.zoomchat.database.MySQLiteOpenHelper;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class UserMessage implements SyncEventListner
{
    public String message;
    public String from_name;
    public String from_id;
    public String to_id;
    public String to_name;
    public String create_time;
    public long msg_time;
    public long retry_time;
    public String group_id;
    public String group_name;
    public boolean bLocal;
    public boolean is_read;
    public String localUserImage;
    public String remoteUserImage;
    public int type_id;
    public int status_id; // 0=>sending, 1=>sent
    public String file_type;
    public String file_url;
    public String large_image;
    public String file_size;
    /**
     * Set to 2 when a sync finishes, and saved through chatTable under id.
     */
    public int file_upload;
    public String local_file_path;
    /**
     * Status callbacks change nothing unless this view is attached.
     */
    public ImageView sentSuccessIV;
    public int selecedId;
    public double latitude;
    public double longitude;
    public String category;
    public String session;
    public int id;
    private Bitmap thumbnail;
    /**
     * Created only by the two-argument constructor; onSyncFinish uses it whenever sentSuccessIV is
     * set.
     */
    public ChatMessageTable chatTable;
    
    public UserMessage(){}
    
    public UserMessage(MySQLiteOpenHelper mySQLiteOpenHelper,Context context) {
    	chatTable = new ChatMessageTable(mySQLiteOpenHelper, context);
    }

	@Override
	public void onSyncStart()
	{
		if(sentSuccessIV != null)
		{
			sentSuccessIV.setBackgroundResource(R.drawable.idle);
			// Reset to 0 so the message reads as sending while the request is in flight.
			status_id = 0;
		}
	}
		
	@Override
	public void onSyncFinish()
	{
		if(sentSuccessIV != null)
		{
			sentSuccessIV.setBackgroundResource(R.drawable.successtick);
			status_id = 1;
			file_upload = 2;
			// Saved by id, so id must match this message's row in the table.
			chatTable.updateUploadStatus(id, file_upload);
		}
	}
	
	public void onSyncProgress(int total, int current) {}
	
	@Override
	public void onSyncSuccess(String controller , String action , boolean status, JSONObject jsonObject){}
	
	@Override
	public void onSyncFailure(int status_code){}
	
	@Override
	public void onSyncForbidden(int status_code,String message) {}
	
	/**
	 * Extracts a frame from file_url once and caches it, so later calls reuse the same bitmap. On
	 * API 14 and up, the overload taking a header map is used, which accepts remote URLs. A failed
	 * setDataSource is only logged, and leaves the thumbnail null for the next call to try again.
	 */
	public Bitmap getThumbail() {
	       if (thumbnail == null) {
	           MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	           try {
	               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	                   retriever.setDataSource(file_url, new HashMap<String, String>());
	               } else {
	                   retriever.setDataSource(file_url);
	               }
	               // With no time given, the retriever may choose any representative frame.
	               thumbnail = retriever.getFrameAtTime();
	           } catch (RuntimeException ex) {
	               ex.printStackTrace();
	           } finally {
	               try { retriever.release(); } catch (IOException ex) { ex.printStackTrace(); }
	           }
	       }

	       return thumbnail;
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		// Frees the cached frame's pixels when the message is collected, so a bitmap from
		// getThumbail must not be used after its message is gone.
		if(thumbnail != null)	thumbnail.recycle();
	    super.finalize();
	}
}
