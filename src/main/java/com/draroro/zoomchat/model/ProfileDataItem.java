/*
 * Plain holder for profile text: full name, email, phone, image URL.
 */
package com.draroro.zoomchat.model;

public class ProfileDataItem {

	public String full_name, email_id, phone_number, image_url;

}
