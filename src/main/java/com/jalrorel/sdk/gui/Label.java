/*
 * Wraps one optional string; toString shows null as an empty string.
 */
package com.jalrorel.sdk.gui;

public class Label {
	
	public String text = null;
	
	public Label(String text) {
		this.text = text;
	}
	
	public String toString() {
		return (this.text == null) ? "" : this.text;
	}
}
