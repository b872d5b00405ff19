/*
 * Mutable per-user record filled from server JSON, with two getters that fill in and keep
 * defaults.
 */
package com.draroro.zoomchat.model;

public class UserDataItem {
	public int id;
	public String full_name;
	public String image_file;
	public long last_visit_time;
	public String last_visit_time_string;
	public double latitude, longitude;
	public double distance;
	public Boolean ischecked = false;
	public Boolean is_read = false;
	private boolean selected;
	private String name;
	public int status_id;
	public String phone_number;
	public String session_id;
	public String email;
	public String create_time;
	public int group_id;
	public String group_name;

	public int action_time_visible;

	/**
	 * The first call on a null or empty session stores the current time in milliseconds as text,
	 * so later calls return that same value.
	 */
	public String getSession() {
		if (session_id == null || session_id.isEmpty()) {
			session_id = "" + System.currentTimeMillis();
		}

		return session_id;

	}

	/**
	 * A null or empty name is replaced by "Me" and written back to full_name, so the default stays
	 * for later reads.
	 */
	public String getUserName() {
		if (full_name == null || full_name.equals(""))
			full_name = "Me";
		return full_name + "";

	}

}
