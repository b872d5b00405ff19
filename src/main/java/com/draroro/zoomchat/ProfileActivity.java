/*
 * Shows the user's profile for editing and sends the changes, along with an optional new picture,
 * to the server. onCreate fills the form from myself.myData, and each onResume asks the server for
 * the profile again. onSyncSuccess routes each reply by its action: a profile reply refreshes the
 * form, and an update reply reports the result and closes the screen. A picture passes from the
 * source dialog to the camera or gallery, then to a square crop in onActivityResult, and
 * handleCrop leaves the cropped file in the static field file, which updateProfile attaches.
 */
package com.draroro.zoomchat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.soundcloud.android.crop.Crop;
import com.draroro.http.RequestParams;
import com.draroro.imageview.SmartImageView;
import com.draroro.zoomchat.model.ProfileDataItem;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity implements ZoomChatTracker.ChatEventListner,View.OnClickListener {

	private EditText emailET;
	private EditText userNameET;
	private EditText phoneET;
	private ProfileDataItem item;
	private Button updateBT,displayPicV;
	/**
	 * Order matters: the dialog passes index 0 for "Camera" and 1 for "Gallery", which
	 * showAlertDialog's switch relies on.
	 */
	private String[] pictureSources = {"Camera", "Gallery"};
	/**
	 * Path of the last cropped image, kept so a cancelled camera can fall back to it.
	 */
	private String profileImageData;
	/**
	 * Static, so the chosen image outlives this activity instance. It holds the camera capture
	 * target until a crop replaces it with the cropped file (or a cancelled camera gives it back),
	 * and it is cleared after a successful update so a later update does not resend the same picture.
	 */
	private static File file;
	private static final int PIC_CROP = 0;
	SmartImageView userImageIV;
	/**
	 * Non-null once a crop is shown; updateUI then stops loading the server image over it.
	 */
	Bitmap photo =null;
	private final int CAMERA_IMAGE = 1;
	public final int GALLERY_IMAGE = 2;
	String gallerypath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		getSupportActionBar().setTitle(R.string.update_account);
		emailET = (EditText)findViewById(R.id.emailET);
		userNameET = (EditText)findViewById(R.id.userNameET);
		phoneET = (EditText)findViewById(R.id.phoneET);
		userImageIV = (SmartImageView)findViewById(R.id.userImageIV);
		updateBT = (Button) findViewById(R.id.updateBT);
		displayPicV = (Button) findViewById(R.id.displayPicV);
		
		
		updateBT.setOnClickListener(this);
		displayPicV.setOnClickListener(this);
		
		// Seeded from cached user data so the form shows values before the server's profile reply
		// arrives.
		item = new ProfileDataItem();
		if(myself.myData != null)
		{
			item.full_name = myself.myData.full_name;
			item.email_id = myself.myData.email;
			item.phone_number = myself.myData.phone_number;
			item.image_url = myself.myData.image_file;
		}
		updateUI(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs again after returning from the camera, gallery or crop, and its reply rewrites the
		// text fields from the server copy, while photo keeps a cropped picture on screen.
		getProfile();
	}
	
	public void getProfile(){
		log("getProfile");
		String action = "api/user/profile";
		syncManager.getFromServer(action, null, this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.userImageIV:
			showAlertDialog();
			break;
		case R.id.displayPicV:
			showAlertDialog();
			break;
		case R.id.updateBT:
			String name = userNameET.getText().toString();
			String email = emailET.getText().toString();
			String phone = phoneET.getText().toString();
			// Only emptiness is checked, so a field holding just spaces passes. Email and phone
			// are disabled by updateUI, so they carry the loaded values.
			if(!name.isEmpty() && !email.isEmpty() && !phone.isEmpty()){
			updateProfile(email, name, phone);
			}else{
				toast(getString(R.string.allfields_are_mandatory));
			}
			break;
		default:
			break;
		}
	}
	
	public void updateProfile(String userEmail ,String fullName, String phone) 
	{
		log(" signup() for userEmail :" + userEmail);
		String action = "api/user/update";
		
		 try
		 {
	        	RequestParams params = new RequestParams();
	            params.put("User[email]", userEmail);
	            params.put("User[full_name]", fullName);
	            params.put("User[ph_no]", phone);
	            // The picture is sent only when file is set, that is after a crop or a camera
	            // launch.
	            if(file != null)
	            	params.put("User[image_file]", file);
	            syncManager.sendToServer(action, params, this);
	         }
	      catch(Exception e)
	        {
	            e.printStackTrace();
	       }
		
	}
	
	public void onSyncStart()
	{
		onProgressStart();
		super.onSyncStart();
	}
	
	public void onSyncFinish()
	{
		onProgressFinish();
		super.onSyncFinish();
	}
	
	
	@Override
	public void onSyncSuccess(String controller , String action , boolean status, JSONObject jsonObject)
	{
		// Profile replies match by substring, but update replies need action to equal "update"
		// exactly.
		if(action.contains("profile"))
		{
			if(status) {
				try {
					JSONObject object = jsonObject.getJSONObject("profile");
					// With Android's org.json, optString returns "" for a missing key and "null"
					// for a JSON null, which is why updateUI tests phone_number against "null".
					item.full_name = object.optString("full_name");
					item.email_id = object.optString("email");
					item.phone_number = object.optString("ph_no");
					item.image_url = object.optString("image_file");
					updateUI(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if(action.contentEquals("update")){
			try {
				if (status) {
					toast(getString(R.string.profile_updated_successfully));
					// Cleared so a later update does not upload the same picture again.
					file = null;
					onBackPressed();
				} else {
					// getString throws if the reply has no "error" key; the catch below then
					// swallows it and no toast is shown.
					String  error = jsonObject.getString("error");
				toast(error);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	private void updateUI(ProfileDataItem item) {
		userNameET.setText(item.full_name);
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		// Both fields are always read-only here, so only the name can be changed. An email that
		// fails the pattern, such as a bare phone number, also hides the email field.
		emailET.setEnabled(false);
		phoneET.setEnabled(false);
		if (item.email_id != null && !emailPattern.matcher(item.email_id).matches()) {
			emailET.setEnabled(false);
			emailET.setVisibility(View.GONE);
		}
		emailET.setText(item.email_id);
		// Skips both a real null and the literal "null" string, so the phone field is not filled
		// with "null".
		if (item.phone_number != null && !item.phone_number.equals("null")) {
			phoneET.setText(item.phone_number);
		}
		if(photo==null)
			userImageIV.setImageUrl(item.image_url);
	}
	
	
	public void showAlertDialog()
	{
		final AlertDialog.Builder _alert = new AlertDialog.Builder(this);
		_alert.setTitle("Choose:");
	    // -1 preselects nothing. Picking a row starts that source and closes the dialog at once.
	    _alert.setSingleChoiceItems(pictureSources, -1,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				switch (which) {
					case 0:
						
						getCameraImage();
					
						break;
						
					case 1:
						
						getGalleryImage();
						
						break;
						

					default:
						break;
					}
				dialog.dismiss();
			}
		});
	    _alert.setNegativeButton(getString(R.string.cancel), null);
	    _alert.show();
	}
	
	protected void getGalleryImage() 
	{
		Intent galleryIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(galleryIntent, GALLERY_IMAGE);
	}
	
	protected void getCameraImage() {
		 Calendar cal = Calendar.getInstance();
		 // Named after the current time in milliseconds at the external storage root, and created
		 // empty, or deleted and recreated, before the camera writes into it.
		 file = new File(Environment.getExternalStorageDirectory(),(cal.getTimeInMillis()+".jpg"));
		if (!file.exists()) {
			  try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
       }
		else{
			file.delete();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Kept in uri so onActivityResult can crop the capture, since the camera returns it
		// through EXTRA_OUTPUT, not in data.
		uri = Uri.fromFile(file);
		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(cameraIntent, CAMERA_IMAGE);
	}
	
	private void performCrop(Uri source) {
	    // The crop writes to a second timestamped file, so the camera capture is left as it is;
	    // asSquare fixes a 1:1 aspect.
	    final Uri destination = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),(Calendar.getInstance().getTimeInMillis()+".jpg")));
	     new Crop(source).output(destination).asSquare().start(ProfileActivity.this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CAMERA_IMAGE:
			// A cancelled camera leaves its capture target empty: the picture to upload is again
			// the last crop, if any, and no crop starts.
			if (resultCode != RESULT_OK) {
				file = profileImageData == null ? null : new File(profileImageData);
			} else if (uri != null) {
				performCrop(uri);
			} else {
				toast(getResources().getString(R.string.unable_to_selct_image));
			}
			break;
		case GALLERY_IMAGE:
			// A cancelled pick returns null data, so nothing is cropped.
			if (data != null) {
				Uri contentURI = data.getData();
				performCrop(contentURI);
			}
			break;
		case Crop.REQUEST_CROP:
	        handleCrop(resultCode, data);
	        break;
		default:
			break;
		}
	}
	
	private void handleCrop(int resultCode, Intent result) {
	    if (resultCode == RESULT_OK) {
	    	// The path from rotateImage is stored three ways: profileImageData for camera
	    	// fallbacks, photo for the preview, and file for the upload.
	    	profileImageData = rotateImage(getRealPathFromURI(Crop.getOutput(result)));
	    	photo = BitmapFactory.decodeFile(profileImageData);
	    	file = new File(profileImageData);
	    	userImageIV.setImageBitmap(photo);
	    } else if (resultCode == Crop.RESULT_ERROR) {
	        // The "" + concatenation turns a null message into the text "null" instead of
	        // throwing.
	        toast(""+Crop.getError(result).getMessage());
	    }
	}
}
