/*
 * Renders a message with inline emoticon pictures. setEmojiText rewrites the text through
 * EmojiUtils.convertTag and parses the result as HTML. Each image source is then looked up by name
 * as a drawable in the app's own package and drawn at the text's line height.
 */
package com.draroro.zoomchat.emoticons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.draroro.zoomchat.android.utils.EmojiUtils;

/**
 * A TextView that shows a message's emoticon codes as their ic_N pictures, one line high.
 */
public class EmojiTextView extends TextView {

	public EmojiTextView(Context context) {
		super(context);
	}

	public EmojiTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmojiTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setEmojiText(String text) {
		Html.ImageGetter imageGetter = new Html.ImageGetter() {
			public Drawable getDrawable(String source) {
				Context context = getContext();
				int id = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
				// getIdentifier answers 0 for a name with no drawable, so such an image source
				// gets no picture.
				if (id == 0)
					return null;
				Drawable emoji = context.getResources().getDrawable(id);
				// Bounds are a square of the current line height, e.g. 48 by 48 px for a 48 px
				// line, so the picture fits the line like a glyph.
				emoji.setBounds(0, 0, getLineHeight(), getLineHeight());
				return emoji;
			}
		};
		setText(Html.fromHtml(EmojiUtils.convertTag(text), imageGetter, null));
	}
}
