/*
 * Plain holder pairing a user id with a number string.
 */
package com.draroro.zoomchat.database;

public class UserDetail {
	public int id;
	public String  number;
	
	
}
