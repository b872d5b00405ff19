/*
 * Plain pair of an Integer drawable id and its name.
 */
package com.draroro.zoomchat.model;

public class MyAttachmentItems {
	public Integer drawableIds;
	public String drawableName;
}
