/*
 * Holds an emoji's drawable and symbol text, or an Activity used to load bitmaps. Each constructor
 * fills only its own fields and leaves the rest null, so each method works only on items built by
 * the matching constructor.
 */
package com.draroro.zoomchat.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;

public class EmojiItem {

	private Drawable resourceid;
	private String symbol;
	private Activity context;

	public EmojiItem(Drawable intresourceid, String strsymbol) {
		resourceid = intresourceid;
		symbol = strsymbol;
	}

	public EmojiItem(String text) {
		symbol = text;
	}

	public EmojiItem(Activity a) {
		context = a;
	}

	public String getSymbol() {
		return symbol;

	}

	public Drawable getDrawableId() {
		return resourceid;
	}

	/**
	 * Needs an item built with the Activity constructor; otherwise context is null and the call
	 * throws NullPointerException.
	 */
	public Bitmap getBitmapId(Integer id) {
		return BitmapFactory.decodeResource(this.context.getResources(),
				id);
	}

	public Spanned getSpannedItem(int aInteger) {
		final Html.ImageGetter imageGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				// Every image in the markup is drawn with this item's drawable
				Drawable d = EmojiItem.this.getDrawableId();

				// Bounds set to the intrinsic size give the image span a drawn size; a drawable
				// left without bounds would take up no space.
				d.setBounds(0, 0, d.getIntrinsicWidth(),
						d.getIntrinsicHeight());
				return d;

			}
		};
		// The number only shapes the img source, such as "7.png"; the image getter ignores it, so
		// the item must have been built with a drawable.
		return Html.fromHtml("<img src ='" + aInteger + ".png'/>",
				imageGetter, null);
	}

}
