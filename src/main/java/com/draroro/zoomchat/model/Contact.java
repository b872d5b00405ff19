/*
 * Plain contact entry: email, name, number and an unchecked checkbox flag.
 */
package com.draroro.zoomchat.model;

public class Contact {
	public String emailID, name, number;
	public boolean checkboxOption = false;
}
