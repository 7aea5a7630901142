/*
 * Holds a button's caption, optional icon, target string and identifier. readFrom and writeTo use
 * the same order: text, an icon presence flag followed by the icon when present, then URL and ID.
 */
package com.jalrorel.sdk.gui;

import com.jalrorel.sdk.AsyncImage;
import com.jalrorel.sdk.DataInputStreamEx;
import com.jalrorel.sdk.DataOutputStreamEx;

import java.io.IOException;

public class Button {
	
	public String text = null;
	public AsyncImage icon = null;
	public String URL = null;
	public String ID = null;
	
	public Button() {
	}
	
	public Button(String text, AsyncImage icon, String URL, String ID) {
		this.text = text;
		this.icon = icon;
		this.URL = URL;
		this.ID = ID;
	}
	
	public static final Button createButtonFrom(DataInputStreamEx source) throws IOException {
		Button result = new Button();
		result.readFrom(source);
		return result;
	}
	
	public void readFrom(DataInputStreamEx source) throws IOException {
		this.text = source.readXUTF();
		// The icon is read only when its flag is true, which mirrors writeTo. A false flag leaves
		// the icon unchanged.
		if (source.readBoolean()) {
			this.icon = AsyncImage.createAsyncImageFrom(source);
		}
		this.URL = source.readXUTF();
		this.ID = source.readXUTF();
	}
	
	public String toString() {
		return super.toString();
	}
	
	public void writeTo(DataOutputStreamEx target) throws IOException {
		target.writeXUTF(this.text);
		target.writeBoolean(this.icon != null);
		if (this.icon != null) {
			this.icon.writeTo(target);
		}
		target.writeXUTF(this.URL);
		target.writeXUTF(this.ID);
	}
}
