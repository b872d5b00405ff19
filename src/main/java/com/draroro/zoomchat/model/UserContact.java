/*
 * Contact record whose fields start as empty strings and unchecked, never null.
 */
package com.draroro.zoomchat.model;

public class UserContact {
	public String userId = "", userName = "", userPhone = "", userEmail = "";
	public boolean isCheck = false;
}
