/*
 * Holds one news article and converts it to and from a binary stream. readFrom and writeTo must
 * stay mirror images of each other. The order is the id, three strings, a presence flag before
 * each optional image, a button count followed by each button, and finally the shown flag.
 */
package com.jalrorel.sdk.gui;

import com.jalrorel.sdk.AsyncImage;
import com.jalrorel.sdk.DataInputStreamEx;
import com.jalrorel.sdk.DataOutputStreamEx;

import java.io.IOException;

public class Article {
	
	public int id = 0;
	public String date = null;
	public String title = null;
	public String text = null;
	public AsyncImage icon = null;
	public AsyncImage banner = null;
	public Button[] buttons = null;
	public boolean shown = false;
	
	public Article() {
	}
	
	public Article(int id,
			String date,
			String title,
			String text,
			AsyncImage icon,
			AsyncImage banner,
			Button[] buttons,
			boolean shown) {
		this.id = id;
		this.date = date;
		this.title = title;
		this.text = text;
		this.icon = icon;
		this.banner = banner;
		this.buttons = buttons;
		this.shown = shown;
	}
	
	public static final Article createArticleFrom(DataInputStreamEx source) throws IOException {
		Article result = new Article();
		result.readFrom(source);
		return result;
	}
	
	public void readFrom(DataInputStreamEx source) throws IOException {
		this.id = source.readInt();
		this.date = source.readXUTF();
		this.title = source.readXUTF();
		this.text = source.readXUTF();
		// Each optional image is preceded by a boolean flag. A false flag leaves the field as it
		// was, so an instance that is read a second time can keep an image from an earlier read.
		if (source.readBoolean()) {
			this.icon = AsyncImage.createAsyncImageFrom(source);
		}
		if (source.readBoolean()) {
			this.banner = AsyncImage.createAsyncImageFrom(source);
		}
		int tmpNumButtons = source.readInt();
		// A count of zero or less leaves buttons unchanged, which means null on a fresh instance.
		// writeTo writes zero for a null array, so null survives a round trip, but an empty array
		// comes back as null.
		if (tmpNumButtons > 0) {
			this.buttons = new Button[tmpNumButtons];
			for (int i = 0; i < tmpNumButtons; ++i) {
				this.buttons[i] = Button.createButtonFrom(source);
			}
		}
		this.shown = source.readBoolean();
	}
	
	public String toString() {
		return super.toString();
	}
	
	public void writeTo(DataOutputStreamEx target) throws IOException {
		target.writeInt(this.id);
		target.writeXUTF(this.date);
		target.writeXUTF(this.title);
		target.writeXUTF(this.text);
		target.writeBoolean(this.icon != null);
		if (this.icon != null) {
			this.icon.writeTo(target);
		}
		target.writeBoolean(this.banner != null);
		if (this.banner != null) {
			this.banner.writeTo(target);
		}
		// A null button array is written as a count of zero, matching the check in readFrom.
		int tmpNumButtons = this.buttons == null ? 0 : this.buttons.length;
		target.writeInt(tmpNumButtons);
		if (this.buttons != null) {
			for (int i = 0; i < this.buttons.length; ++i) {
				this.buttons[i].writeTo(target);
			}
		}
		target.writeBoolean(this.shown);
	}
}
