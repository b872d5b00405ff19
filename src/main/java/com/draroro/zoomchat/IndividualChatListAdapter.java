/*
 * Builds one chat-list row per UserMessage. The layout is chosen first by whether the message is
 * local (bLocal), then, for attachments (type_id 2), by whether file_type contains "video",
 * "image" or "audio". getView inflates a new row on each call, fills the size, time, message and
 * avatar views, and writes back to the item (large_image, sentSuccessIV, sometimes message). It
 * also writes to ChatMessageTable, updating read state and upload status. Video thumbnails come
 * from the local file, or from getThumbTask reading a frame of file_url on a worker thread; avatar
 * and attachment taps open AttachmentsActivity.
 */
package com.draroro.zoomchat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draroro.imageview.SmartImageView;
import com.draroro.zoomchat.android.utils.FileUtils;
import com.draroro.zoomchat.database.ChatMessageTable;
import com.draroro.zoomchat.database.FriendsListTable;
import com.draroro.zoomchat.database.MySQLiteOpenHelper;
import com.draroro.zoomchat.emoticons.EmojiTextView;
import com.draroro.zoomchat.model.UserDataItem;

import java.util.ArrayList;
import java.util.HashMap;

public class IndividualChatListAdapter extends ArrayAdapter<UserMessage> {
	/**
	 * Reset to 0 at the start of each getView, so a row with no file_size shows the readable size
	 * of 0 rather than the previous row's value.
	 */
	private Long fileSize = 0l;
	private Context context;
	UserData appData;
	MySQLiteOpenHelper dbHelper;
	ChatMessageTable chatTable;
	FriendsListTable friendsTable;
	private LayoutInflater inflater;
	/**
	 * These view fields are overwritten on every getView call and only ever refer to the most
	 * recently built row.
	 */
	private SmartImageView thumbnailSV;
	private TextView videoSizeTV;
	private ImageButton imageIconIV;
	public ImageView sentSuccessIV;
	public SmartImageView userImageIV;
	private String path;
	private String file_type;

	public IndividualChatListAdapter(Context context,
			ArrayList<UserMessage> aList, UserData appData) {

		super(context, R.layout.messagelist_item, aList);
		this.context = context;
		this.appData = appData;
		// One helper and both tables are created per adapter and shared by every row.
		dbHelper = new MySQLiteOpenHelper(context);
		chatTable = new ChatMessageTable(dbHelper, context);
		friendsTable = new FriendsListTable(dbHelper, context);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is not reused; every call inflates a fresh row.
		View rowView;
		UserMessage item = getItem(position);

		EmojiTextView messageTV = null;
		TextView timeTV = null;
		SmartImageView attachmentIV = null;
		fileSize = 0l;

		// Each time a non-local row is drawn, the conversation for from_id and group_id is marked
		// read, so scrolling repeats the update.
		if (!item.bLocal) {
			chatTable.updateReadState(item.from_id, item.group_id);
			// The checks run in order video, image, then everything else, so a file_type
			// containing both "video" and "image" takes the video branch.
			if (item.type_id == 2 && item.file_type != null
					&& (item.file_type).contains("video")) {
				rowView = inflater.inflate(R.layout.list_item_video_outgoing,
						parent, false);
				thumbnailSV = (SmartImageView) rowView
						.findViewById(R.id.thumbnailSV);
				TextView dateTV = (TextView) rowView.findViewById(R.id.dateTV);
				videoSizeTV = (TextView) rowView.findViewById(R.id.videoSizeTV);
				userImageIV = (SmartImageView) rowView
						.findViewById(R.id.profilesIV);
				sentSuccessIV = (ImageView) rowView
						.findViewById(R.id.sentSuccessIV);
				// file_size must be a decimal string; Long.parseLong throws NumberFormatException
				// otherwise, and nothing here catches it.
				if (item.file_size != null)
					fileSize = Long.parseLong(item.file_size);
				videoSizeTV.setText(FileUtils.getReadableFileSize(fileSize));
				// Any exception, such as a null appData.newUserData, is ignored, leaving
				// large_image unchanged while the row is still returned.
				try {
					userImageIV.setImageUrl(item.local_file_path);
					item.large_image = appData.newUserData.image_file;
				} catch (Exception e) {
				}

				if (dateTV != null)
					dateTV.setText("" + item.msg_time);
				new getThumbTask(thumbnailSV, null).execute(item.file_url);

			} else if (item.type_id == 2 && item.file_type != null
					&& (item.file_type).contains("image")) {
				rowView = inflater.inflate(R.layout.list_item_video_outgoing,
						parent, false);
				thumbnailSV = (SmartImageView) rowView
						.findViewById(R.id.thumbnailSV);
				TextView dateTV = (TextView) rowView.findViewById(R.id.dateTV);
				videoSizeTV = (TextView) rowView.findViewById(R.id.videoSizeTV);
				userImageIV = (SmartImageView) rowView
						.findViewById(R.id.profilesIV);
				imageIconIV = (ImageButton) rowView
						.findViewById(R.id.imageIconIV);
				sentSuccessIV = (ImageView) rowView
						.findViewById(R.id.sentSuccessIV);
				imageIconIV.setImageResource(R.drawable.ic_camera);

				// Keeps this row's status view on the item so code holding the item can reach it.
				item.sentSuccessIV = sentSuccessIV;
				// Status 0 is written as 1 in the table, so the next draw of the same message
				// reads 1 from storage; the in-memory status_id is not changed here.
				if (item.status_id == 0) {
					chatTable.updateUploadStatus(item.id, 1);
					userImageIV.setVisibility(View.VISIBLE);
					userImageIV.setImageUrl(item.local_file_path);
					thumbnailSV.setImageUrl(item.file_url,
							R.drawable.attachment_not_found,
							R.drawable.loading_attachment);

				} else {
					try {
						userImageIV.setVisibility(View.VISIBLE);
						userImageIV.setImageUrl(item.local_file_path);
						thumbnailSV.setImageUrl(item.file_url,
								R.drawable.attachment_not_found,
								R.drawable.loading_attachment);
						item.large_image = appData.profileImageUrl;
					} catch (Exception e) {
					}
				}
				if (item.file_size != null)
					fileSize = Long.parseLong(item.file_size);
				videoSizeTV.setText(FileUtils.getReadableFileSize(fileSize));

				if (dateTV != null)
					dateTV.setText("" + item.msg_time);

			} else {
				rowView = inflater.inflate(
						R.layout.list_item_indivdual_chat_remote, parent, false);
				userImageIV = (SmartImageView) rowView
						.findViewById(R.id.userImageIV);
				attachmentIV = (SmartImageView) rowView
						.findViewById(R.id.attachmentIV);
				SmartImageView alreadyReadIV = (SmartImageView) rowView
						.findViewById(R.id.alreadyReadIV);
				TextView sizeTV = (TextView) rowView.findViewById(R.id.sizeTV);
				sentSuccessIV = (ImageView) rowView
						.findViewById(R.id.sentSuccessIV);
				messageTV = (EmojiTextView) rowView
						.findViewById(R.id.messageTV);
				item.sentSuccessIV = sentSuccessIV;
				attachmentIV.setVisibility(View.GONE);
				// The attachment view stays GONE unless the message is an attachment.
				if (item.type_id == 2) {
					attachmentIV.setVisibility(View.VISIBLE);
					Drawable drawable = null;
					BaseActivity.log("" + item.file_type);
					if (item.file_type != null
							&& item.file_type.contains("image")) {
						messageTV.setVisibility(View.GONE);
						attachmentIV.setImageUrl(item.file_url);
					} else if (item.file_type != null
							&& (item.file_type).contains("audio")) {
						messageTV.setVisibility(View.GONE);
						// Audio uses entry 4 and video entry 3 of BaseActivity.mThumbIds; any
						// other file type gets the generic attachment icon.
						drawable = context.getResources().getDrawable(
								BaseActivity.mThumbIds[4]);
						// The size label is shown only for audio that carries a file_size.
						if (item.file_size != null) {
							sizeTV.setVisibility(View.VISIBLE);
							fileSize = Long.parseLong(item.file_size);
							sizeTV.setText(FileUtils.getReadableFileSize(fileSize));
						}
					} else if (item.file_type != null
							&& (item.file_type).contains("video")) {
						drawable = context.getResources().getDrawable(
								BaseActivity.mThumbIds[3]);

					} else {
						drawable = context.getResources().getDrawable(
								R.drawable.ic_attachment);

					}
					attachmentIV.setImageDrawable(drawable);
				}

				messageTV = (EmojiTextView) rowView
						.findViewById(R.id.messageTV);
				timeTV = (TextView) rowView.findViewById(R.id.timeUserSideTV);
				timeTV.setText("" + item.msg_time);
				try {
					userImageIV.setImageUrl(item.local_file_path);
					item.large_image = appData.newUserData.image_file;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} else {

			if (item.type_id == 2 && item.file_type != null
					&& (item.file_type).contains("video")) {
				rowView = inflater.inflate(R.layout.list_item_video_incoming,
						parent, false);
				thumbnailSV = (SmartImageView) rowView
						.findViewById(R.id.thumbnailSV);
				TextView dateTV = (TextView) rowView.findViewById(R.id.dateTV);
				videoSizeTV = (TextView) rowView.findViewById(R.id.videoSizeTV);
				userImageIV = (SmartImageView) rowView
						.findViewById(R.id.userImageIV);
				sentSuccessIV = (ImageView) rowView
						.findViewById(R.id.sentSuccessIV);
				sentSuccessIV.setVisibility(View.GONE);
				thumbnailSV.setImageUrl(path, R.drawable.url);

				// The thumbnail is made from the local video file on the UI thread; only an
				// exception here falls back to extracting a frame from file_url in the background.
				try {
					Drawable d = new BitmapDrawable(context.getResources(),
							getLocalBitmap(item.local_file_path));
					// setBackground exists only from JELLY_BEAN on, so older devices use
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						thumbnailSV.setBackgroundDrawable(d);
					} else {
						thumbnailSV.setBackground(d);
					}
				} catch (Exception e) {
					new getThumbTask(thumbnailSV, sentSuccessIV)
							.execute(item.file_url);
				}
				if (item.file_url != null)
					item.sentSuccessIV = sentSuccessIV;

				// With status 0 the row is marked uploaded and the status view stays GONE from
				// above; otherwise it is made INVISIBLE.
				if (item.status_id == 0) {
					chatTable.updateUploadStatus(item.id, 1);
				} else
					sentSuccessIV.setVisibility(View.INVISIBLE);
				try {
					userImageIV.setImageUrl(appData.profileImageUrl);
					item.large_image = appData.profileImageUrl;
				} catch (Exception e) {
				}
				if (item.file_size != null)
					fileSize = Long.parseLong(item.file_size);
				videoSizeTV.setText(FileUtils.getReadableFileSize(fileSize));

				if (dateTV != null)
					dateTV.setText("" + item.msg_time);

			} else if (item.type_id == 2 && item.file_type != null
					&& (item.file_type).contains("image")) {
				rowView = inflater.inflate(R.layout.list_item_video_incoming,
						parent, false);
				thumbnailSV = (SmartImageView) rowView
						.findViewById(R.id.thumbnailSV);
				TextView dateTV = (TextView) rowView.findViewById(R.id.dateTV);
				videoSizeTV = (TextView) rowView.findViewById(R.id.videoSizeTV);
				userImageIV = (SmartImageView) rowView
						.findViewById(R.id.userImageIV);
				imageIconIV = (ImageButton) rowView
						.findViewById(R.id.imageIconIV);
				sentSuccessIV = (ImageView) rowView
						.findViewById(R.id.sentSuccessIV);
				sentSuccessIV.setVisibility(View.GONE);
				imageIconIV.setImageResource(R.drawable.ic_camera);

				// Drawable.createFromPath decodes the whole image on the UI thread.
				// OutOfMemoryError is caught separately so a very large file leaves the thumbnail
				// blank, while other exceptions load file_url instead.
				try {
					Drawable d = Drawable.createFromPath(item.local_file_path);
					thumbnailSV.setBackground(d);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();

				} catch (Exception e) {
					thumbnailSV.setImageUrl(item.file_url);
				}
				item.sentSuccessIV = sentSuccessIV;

				// Status 0 gets a black background and is recorded as 1; any other status shows
				// the success tick.
				if (item.status_id == 0) {
					sentSuccessIV
							.setBackgroundResource(android.R.color.black);
					chatTable.updateUploadStatus(item.id, 1);
				} else
					sentSuccessIV
							.setBackground(context.getResources().getDrawable(R.drawable.successtick));
				try {
					userImageIV.setImageUrl(appData.profileImageUrl);
					item.large_image = appData.profileImageUrl;
				} catch (Exception e) {
				}
				if (item.file_size != null)
					fileSize = Long.parseLong(item.file_size);
				videoSizeTV.setText(FileUtils.getReadableFileSize(fileSize));

				if (dateTV != null)
					dateTV.setText("" + item.msg_time);
			} else {
				rowView = inflater.inflate(
						R.layout.list_item_individual_chat_local, parent, false);
				userImageIV = (SmartImageView) rowView
						.findViewById(R.id.userImageIV);
				TextView sizeTV = (TextView) rowView.findViewById(R.id.sizeTV);
				messageTV = (EmojiTextView) rowView
						.findViewById(R.id.messageTV);
				timeTV = (TextView) rowView
						.findViewById(R.id.timeOtherSideTV);
				attachmentIV = (SmartImageView) rowView
						.findViewById(R.id.attachmentIV);
				attachmentIV.setVisibility(View.GONE);
				SmartImageView alreadyReadIV = (SmartImageView) rowView
						.findViewById(R.id.alreadyReadIV);
				// item.message must be non-null here; this placeholder text is cleared on the item
				// itself, so the row shows no caption.
				if (item.message.equals("You have Recieved an image"))
					item.message = "";
				// In this layout audio gets its icon and size, and every other non-null file_type
				// gets the generic attachment icon.
				if (item.type_id == 2 && item.file_type != null) {
					attachmentIV.setVisibility(View.VISIBLE);

					Drawable drawable = null;
					BaseActivity.log("" + item.file_type);
					if (item.file_type.contains("audio")) {
						drawable = context.getResources().getDrawable(
								BaseActivity.mThumbIds[4]);
						if (item.file_size != null) {
							fileSize = Long.parseLong(item.file_size);
							sizeTV.setText(FileUtils.getReadableFileSize(fileSize));
						}

					} else {
						drawable = context.getResources().getDrawable(
								R.drawable.ic_attachment);

					}
					attachmentIV.setImageDrawable(drawable);
				}
				// Only status_id 1 shows the tick; every other value shows the empty tick.
				if (item.status_id == 1) {
					alreadyReadIV.setImageResource(R.drawable.tick);
				} else
					alreadyReadIV.setImageResource(R.drawable.un_tick);
				try {
					userImageIV.setImageUrl(appData.profileImageUrl);
					item.large_image = appData.profileImageUrl;
				} catch (Exception e) {
				}
			}

		}

		if (timeTV != null)
			timeTV.setText("" + item.msg_time);
		if (messageTV != null)
			messageTV.setEmojiText(item.message);
		// The click listener reads the message back from the view's tag. A non-local message looks
		// up the sender by the parsed from_id and shows that user's image, while a local one shows
		// the own profile image. The try only wraps setting up the listener.
		try {
			userImageIV.setTag(item);
			userImageIV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UserMessage item = (UserMessage) v.getTag();
					if (!item.bLocal) {
						UserDataItem userdata = friendsTable
								.findUserData(Integer.parseInt(item.from_id));
						showProfile(userdata.image_file);

					} else
						showProfile(appData.profileImageUrl);
				}
			});
		} catch (Exception e) {
		}
		// An audio file_type containing neither "video" nor "image" reaches a branch that looks up
		// attachmentIV, so the listener has a view to attach to.
		if (item.type_id == 2 && item.file_type != null
				&& (item.file_type).contains("audio"))
			attachmentIV.setOnClickListener(new MyAttachedmentListener(item));

		// The whole row opens the attachment for every type 2 message, whatever its file type.
		if (item.type_id == 2) {
			rowView.setOnClickListener(new MyAttachedmentListener(item));
		}
		return rowView;
	}

	private Bitmap loadFromFile(String filePath) {
		return null;
	}

	/**
	 * From ICE_CREAM_SANDWICH on, the overload taking a header map is used so a network URL can be
	 * read. Any RuntimeException from an unreadable source is logged and null is returned.
	 */
	public Bitmap getThumbail(String url) {
		Bitmap thumbnail = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				retriever.setDataSource(url, new HashMap<String, String>());
			else
				retriever.setDataSource(url);
			thumbnail = retriever.getFrameAtTime();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		return thumbnail;
	}

	/**
	 * The profile image is always opened as a non-local image, whatever its source.
	 */
	public void showProfile(String image_url) {
		Intent in = new Intent(context, AttachmentsActivity.class);
		in.putExtra("image_file", image_url);
		in.putExtra("bLocal", false);
		in.putExtra("file_type", "image");
		context.startActivity(in);

	}

	/**
	 * doInBackground runs getThumbail on a worker thread and keeps the bitmap in b. onPostExecute
	 * then runs on the UI thread and sets it as the target view's background; the String result is
	 * always null.
	 */
	public class getThumbTask extends AsyncTask<String, Integer, String> {
		ProgressBar uplodProgress;
		private Bitmap b;
		SmartImageView thumbIV;

		getThumbTask(SmartImageView iv, ImageView SentSuccessIV) {
			this.thumbIV = iv;
			sentSuccessIV = SentSuccessIV;

		}

		@Override
		protected String doInBackground(String... params) {
			b = getThumbail(params[0]);

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values[0]);
			uplodProgress.setProgress(values[0]);

		}

		@Override
		protected void onPostExecute(String result) {

			Drawable d = new BitmapDrawable(context.getResources(), b);
			thumbIV.setBackground(d);
			super.onPostExecute(result);
		}
	}

	/**
	 * Captures the message when the row is built and passes its file_url, bLocal and file_type to
	 * AttachmentsActivity on tap.
	 */
	public class MyAttachedmentListener implements View.OnClickListener {

		private UserMessage item;

		public MyAttachedmentListener(UserMessage item) {
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			Intent in = new Intent(context, AttachmentsActivity.class);
			in.putExtra("image_file", item.file_url);
			in.putExtra("bLocal", item.bLocal);
			in.putExtra("file_type", item.file_type);
			context.startActivity(in);

		}
	}

	/**
	 * Builds a MINI_KIND video thumbnail from a local file path; the platform returns null when no
	 * frame can be read.
	 */
	public Bitmap getLocalBitmap(String path) {
		return ThumbnailUtils.createVideoThumbnail(path,
				MediaStore.Images.Thumbnails.MINI_KIND);
	}

	/**
	 * Returns the DATA column of the first row for the Uri, or null when the query gives no
	 * cursor. An empty cursor makes moveToFirst false, so getString would then throw.
	 */
	protected String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		ContentResolver contentresolver = context.getContentResolver();
		Cursor cursor = contentresolver.query(uri, projection, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			int column_index = cursor
					.getColumnIndexOrThrow(projection[0]);
			String string = cursor.getString(column_index);
			cursor.close();
			return string;
		}
		return null;
	}


}
