/*
 * Sends the entered email to api/user/recover as User[email]. When the "user" controller reports
 * success for "recover", it saves the email as "username" and opens NewPasswordActivity with it.
 */
package com.draroro.zoomchat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.draroro.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordRecovery extends BaseActivity {
	Button sendEmailBT;
	EditText emailET;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_recovery);
		sendEmailBT=(Button)findViewById(R.id.sendEmailBT);
		emailET=(EditText)findViewById(R.id.emailET);
		sendEmailBT.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				sendEmail();
			}
		});
	}
	
	public void sendEmail(){
		
		String action="api/user/recover";
		RequestParams params=new RequestParams();
		params.put("User[email]", emailET.getText().toString());
		syncManager.sendToServer(action, params, this);
		
	}
	@Override
	public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
		// Runs before the branch, so the base handling happens for every reply.
		super.onSyncSuccess(controller, action, status, jsonObject);
		if(controller.equalsIgnoreCase("user"))
		{
			if(action.equalsIgnoreCase("recover") && status)
			{
				// The email is read from the field again when the reply arrives, so an edit made
				// after sending is what gets saved.
				store.setString("username", emailET.getText().toString());
				Intent i=new Intent(this,NewPasswordActivity.class);
				i.putExtra("username", emailET.getText().toString());
				
				startActivity(i);
			}
				
			
		}
		// Every reply, successful or not, is toasted with its "error" string; when that key is
		// missing, the JSONException is only logged.
		try {
			toast(jsonObject.getString("error"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	

}
