/*
 * Plain holder for a map point's text fields: coordinates, title, address, id, image, menu.
 */
package com.draroro.zoomchat.model;

public class MapData {
	public String lat;
	public String lon;
	public String title;
	public String address;
	public String id;
	public String image;
	public String mainmenu;
}
