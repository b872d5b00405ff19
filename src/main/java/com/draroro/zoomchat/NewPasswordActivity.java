/*
 * Lets the user set a new password after recovery: on submit it reads the "username" extra, saves
 * the typed password under "password" in store and calls login with both.
 */
package com.draroro.zoomchat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class NewPasswordActivity extends BaseActivity {
	

Button submitBT;
EditText newPasswordET;
String username;
String password;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fill_new_password);
		submitBT=(Button)findViewById(R.id.submitBT);
		newPasswordET=(EditText)findViewById(R.id.newPasswordET);
		submitBT.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = getIntent();

				 // PasswordRecovery puts the entered email into this extra.
				 username = intent.getStringExtra("username");
				 password=newPasswordET.getText().toString();
				 store.setString("password", password);
				 login(username,password);
			}
		});
		
		
	}
	
	
}
