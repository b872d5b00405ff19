/*
 * Plain holder for one message's id, recipient, text, status and type.
 */
package com.draroro.zoomchat.database;

public class MessageDetail {
	public int id;
	public int to_id;
	public String  message;
	public int  status_id;
	public int type_id;


}
