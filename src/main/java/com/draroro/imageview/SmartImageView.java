package com.draroro.imageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

/**
 * An ImageView that loads its picture from a server URL or a local file path through Picasso,
 * showing the loading picture meanwhile and the fallback picture when the load fails.
 */
public class SmartImageView extends ImageView {

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageUrl(String url) {
		setImageUrl(url, null, null);
	}

	public void setImageUrl(String url, Integer fallbackRes) {
		setImageUrl(url, fallbackRes, null);
	}

	/**
	 * A null or empty url shows the fallback at once. A path without a scheme is a local file.
	 */
	public void setImageUrl(String url, Integer fallbackRes, Integer loadingRes) {
		Picasso picasso = Picasso.with(getContext());
		picasso.cancelRequest(this);
		if (url == null || url.length() == 0) {
			if (fallbackRes != null)
				setImageResource(fallbackRes);
			return;
		}
		RequestCreator request = url.startsWith("/") ? picasso.load(new File(url)) : picasso.load(url);
		if (loadingRes != null)
			request.placeholder(loadingRes);
		if (fallbackRes != null)
			request.error(fallbackRes);
		request.into(this);
	}
}
