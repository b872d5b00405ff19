/*
 * Shows one chat attachment whose location and type arrive as the intent extras "image_file" and
 * "file_type", with the location either a local path or a URL. updateImage picks the view from the
 * type prefix: images go in a SmartImageView, audio and video play in a VideoView with a
 * MediaController, and any other type is handed to an outside app by launchFiles. When no app can
 * open it, or playback fails, errorHandling offers a store page for a media player. For URLs the
 * download button starts AttachmentsAsyncTask, which copies the file to local storage, shows
 * percentage progress and then calls updateImage again so the stored copy is shown.
 */
package com.draroro.zoomchat;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.draroro.imageview.SmartImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Implements OnErrorListener so that a VideoView playback error falls back to launchFiles.
 */
public class AttachmentsActivity extends BaseActivity implements View.OnClickListener, MediaPlayer.OnErrorListener{
	
	private ImageButton downloadBT;
	private SmartImageView imageViewIV;
	private String path;
	private String file_type;
	private LinearLayout imageViewLL;
	private VideoView videoViewVV;
	private LinearLayout audioViewLL;
	public static final int progress_bar_type = 0;
	private ProgressBar songProgressBar;
	private TextView downloadtextfilenameTV;
	private MediaController mediaController;
	private AttachmentsAsyncTask aAttachmentsAsyncTask;
	private Dialog dialog;
	private Button okCreateGroup;
	private Button cancelCreateGroup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attachments);
		getSupportActionBar().hide();
		// permitAll turns off every StrictMode thread check, so disk and network work on the main
		// thread is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		imageViewLL = (LinearLayout) findViewById(R.id.imageViewLL);
		audioViewLL = (LinearLayout) findViewById(R.id.audioViewLL);
		// The audio panel stays hidden until updateImage sees an audio type.
		audioViewLL.setVisibility(View.GONE);
		downloadBT = (ImageButton) findViewById(R.id.downloadBT);
		downloadtextfilenameTV  = (TextView) findViewById(R.id.downloadtextfilenameTV); 
		downloadBT.setOnClickListener(this);
		songProgressBar = (ProgressBar) findViewById(R.id.songProgressBar);
		Intent intent = getIntent();
		path = intent.getStringExtra("image_file");
		// finish() does not end onCreate, so the else branch is what keeps a null path away from
		// the File and updateImage calls.
		if(path == null){
			finish();
		}else{
			File pathfile = new File(path);
			downloadtextfilenameTV.setText(pathfile.getName());
		// updateImage calls file_type.startsWith, so the "file_type" extra must be present
		// whenever "image_file" is.
		file_type = intent.getStringExtra("file_type");
		log("path of image"+path+" type of image is "+file_type);
		updateImage();
		}
	}
	
	
	/**
	 * Sends the raw path with the stored type as ACTION_VIEW to any app that accepts it. Any
	 * exception while starting it opens the errorHandling dialog instead.
	 */
	private void launchFiles(){
		Intent in = new Intent();
		in.setAction(android.content.Intent.ACTION_VIEW);
		in.setDataAndType(Uri.parse(path), file_type);
		try {
			startActivity(in);
		}catch(Exception e) {
			errorHandling(path);
			e.printStackTrace();
		}
	}

	/**
	 * For a URL whose stored copy already exists, path is switched to that file's absolute path
	 * first, so the later contains("http") checks take the local branches. URLs containing
	 * "download?" keep the download button hidden.
	 */
	private void updateImage() {
		if (path.contains("http")) {
			File file = getFileStorePath(path);
			downloadBT.setVisibility(View.VISIBLE);
			if(path.contains("download?")){
				downloadBT.setVisibility(View.GONE);
			}
			if (file.exists()) {
				path = file.getAbsolutePath();
			}
		}
		// Routing goes by prefix: "image/png" shows an image, "audio/mpeg" also shows the audio
		// panel, and "application/pdf" goes to launchFiles.
		if (file_type.startsWith("image")) {
			if (imageViewIV  == null) {
				imageViewIV = new SmartImageView(this);
				imageViewLL.addView(imageViewIV , ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			imageViewIV.setVisibility(View.VISIBLE);
			if (path.contains("http")) {
				imageViewIV.setImageUrl(path, R.drawable.attachment_not_found, R.drawable.loading_attachment);
			} else {
				imageViewIV.setImageBitmap(loadFromFile(path));
			}
		} else if (file_type.startsWith("video") || file_type.startsWith("audio")){
			songProgressBar.setVisibility(View.GONE);
			if(file_type.startsWith("audio")){
				audioViewLL.setVisibility(View.VISIBLE);
				// The VideoView and controller are created only once and reused when updateImage
				// runs again after a download; only the URI is reset.
				if (videoViewVV  == null) {
					videoViewVV  = new VideoView(this);
					imageViewLL.addView(videoViewVV , ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					videoViewVV.setOnErrorListener(this);
					mediaController = new MediaController(this);
					mediaController.setAnchorView(videoViewVV);
					videoViewVV.setMediaController(mediaController);
				}
				videoViewVV.setVideoURI(Uri.parse(path));
				videoViewVV.start();
			}
			if (videoViewVV  == null) {
				videoViewVV  = new VideoView(this);
				imageViewLL.addView(videoViewVV , ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				videoViewVV.setOnErrorListener(this);
				mediaController = new MediaController(this);
				mediaController.setAnchorView(videoViewVV);
				videoViewVV.setMediaController(mediaController);
			}
			videoViewVV.setVideoURI(Uri.parse(path));
			videoViewVV.start();
		}  else {
			launchFiles();	
		}
	}
	
	/**
	 * Reuses the dialog_editgroupname layout for its two buttons. OK first tries the market:
	 * scheme and, if no app handles it, opens the same page over http.
	 */
	private void errorHandling(String path) {
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_editgroupname);
			
		okCreateGroup = (Button) dialog.findViewById(R.id.okCreateGroup);
		cancelCreateGroup = (Button) dialog.findViewById(R.id.cancelCreateGroup);
			
		okCreateGroup.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				try {
					 startActivity(new Intent(Intent.ACTION_VIEW,
					            Uri.parse("market://details?id=org.videolan.vlc.betav7neon")));
					    } catch (ActivityNotFoundException e) {
					        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
					                "http://play.google.com/store/apps/details?id=org.videolan.vlc.betav7neon")));
					    }
				dialog.dismiss();
			}
		});
		cancelCreateGroup.setOnClickListener(new View.OnClickListener(){
				
			@Override
			public void onClick(View v) {
				dialog.cancel();	
			}
		});
		dialog.show();
	}


	/**
	 * image and audio types get their own category and any type outside image, audio and video
	 * gets "extra". getStoragePathFile turns the category and URL into the local file used both
	 * for the existence check and for the download.
	 */
	private File getFileStorePath(String path) {
		String type;
		if (file_type.startsWith("image")) {
			type = "image";
		}else if(file_type.startsWith("audio")){
			type = "audio";
		}else if (file_type.startsWith("video")) {
			type = "audio";
		}else{
			type = "extra";
		}
		return getStoragePathFile(path ,type);
	}

	@Override
	public void onClick(View v) {
		// Only the download button is handled. A path without "http" is already local, either from
		// the start or after updateImage switched to the stored copy.
		switch (v.getId()) {
		case R.id.downloadBT:
			if (path.contains("http")) {
				aAttachmentsAsyncTask = new AttachmentsAsyncTask(path);
				// THREAD_POOL_EXECUTOR lets this download run alongside other AsyncTasks rather
				// than queueing behind them.
				aAttachmentsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				toast("File already exist");
			}
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * Copies one URL to local storage on a background thread; doInBackground leaves its outcome in
	 * bcompleted and storagePath, which onPostExecute then reads on the UI thread.
	 */
	public class AttachmentsAsyncTask extends AsyncTask<String, Integer,String>{

		private String path;
		/**
		 * Checked before each chunk is written; when true the partial file is deleted and the
		 * download reports failure.
		 */
		private boolean bStopFlag;
		private File storagePath;
		private boolean bcompleted;
		
		public AttachmentsAsyncTask(String path) {
			this.path = path;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			songProgressBar.setProgress(0);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			songProgressBar.setProgress(values[0]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			downloadBT.setEnabled(true);
			// bcompleted is true only after the whole stream is copied. An existing file of
			// matching length yields false, so it gets no toast, yet its storagePath still
			// refreshes the view below.
			if(bcompleted){
				songProgressBar.setProgress(100);
				toast(getString(R.string.attachment_downloaded_successfully));
			}
			// This assigns the task's own path field. The activity's path changes only inside
			// updateImage, which switches to the stored file if the download left one.
			if(storagePath != null){
			           path = storagePath.getAbsolutePath();
				   // Scanning registers the new file with the media store so other apps can list
				   // it; the completion callback does nothing.
				   MediaScannerConnection.scanFile(AttachmentsActivity.this, new String[] { storagePath.getAbsolutePath() }, null,new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {}});
					updateImage();
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			// The result travels through the bcompleted field, not the String returned to
			// onPostExecute.
			bcompleted = downloadOneFile(path);
			return null;
		}

		/**
		 * Opens a connection only to read Content-Length, then fetches the body a second time
		 * through url.openStream and writes it in 4096-byte chunks.
		 */
		protected boolean downloadOneFile(String path) {
	       BufferedInputStream input = null;
	       OutputStream output = null;
	       try{
	           URL url = new URL(path);
	           URLConnection conexion = url.openConnection();
	           conexion.connect();
	           int lenghtOfFile = conexion.getContentLength();
				// storagePath is set before any early return, so onPostExecute also sees it when
				// the file was already there.
				storagePath = getFileStorePath(path);
				if (storagePath.exists()) {
					// A file of equal length counts as already stored, and nothing is fetched.
					if(storagePath.length() == lenghtOfFile){
					      log("already there :" + storagePath);
					      return false;
					}
				} else {
					log("downloading :");
				}
	           input = new BufferedInputStream(url.openStream());
	           output = new FileOutputStream(storagePath.getPath());

	           byte data[] = new byte[4096];
	           long total = 0;
	           int count;
	           while ((count = input.read(data)) != -1) {
	        	   if (bStopFlag ){
	           			 output.flush();
	           			 output.close();
	           			 input.close();
	           			storagePath.delete();
	           			 return false;
	           		 }
	               total += count;
	               // The long product avoids int overflow: 2048 of 8192 bytes gives 204800 / 8192
	               // = 25 percent.
	               int percentage =(int) (100L * total / lenghtOfFile);
	               this.publishProgress(percentage);
	               output.write(data, 0, count);
	           }
	           log("Completed  :" + storagePath);
	           output.flush();
	           output.close();
	           input.close();
	           return true;
	       } catch (IOException e) {
	           // Both streams are closed, and any error while closing them is ignored.
	           e.printStackTrace();
	           try {
	               if (output != null) output.close();
	               if (input != null) input.close();
	           } catch (IOException ignored) {}
	           // A download broken off midway leaves no partial file to be taken as stored.
	           if (output != null) storagePath.delete();
	           return false;
	       }
			
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		launchFiles();	
		return false;
	}

}
