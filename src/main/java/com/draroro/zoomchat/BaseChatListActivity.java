/*
 * Base chat screen that composes messages, attaches files and records push-to-talk audio, then
 * sends each message through chatTracker, stores it in messageTable and appends it to chatAdapter.
 * The fields path and fileTypeId hold one pending attachment. Picker results in onActivityResult
 * and a finished recording in handleDismiss set that attachment. sendMyMessage then consumes it,
 * sending a file when path is set and the typed HTML text otherwise. The emoji PopupWindow is
 * created in onResume through showEmoticonsKeyBoard; hidePopup, onBackPressed and onClick read it,
 * so it must exist before any layout pass or key press reaches them.
 */
package com.draroro.zoomchat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draroro.imageview.SmartImageView;
import com.draroro.zoomchat.android.utils.EmojiUtils;
import com.draroro.zoomchat.android.utils.FileUtils;
import com.draroro.zoomchat.emoticons.EmoticonsGridAdapter;
import com.draroro.zoomchat.emoticons.EmoticonsPagerAdapter;
import com.draroro.zoomchat.model.UserDataItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseChatListActivity extends BaseActivity implements ZoomChatTracker.ChatEventListner, EmoticonsGridAdapter.KeyClickListener, TextView.OnEditorActionListener, AdapterView.OnItemLongClickListener, View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult; onActivityResult matches them to decide how
     * the returned Intent becomes a pending attachment or contact text.
     */
    protected final static int GALLERY_REQUEST_CODE = 1;
    protected final static int CAMERA_REQUEST_CODE = 2;
    protected final static int VIDEO_REQUEST_CODE = 3;
    protected final static int AUDIO_RECORDING_REQUEST_CODE = 4;
    protected final static int PICK_CONTACT_REQUEST_CODE = 5;
    protected final static int REQUEST_VIDEO_CAPTURE = 6;
    protected final static int REQUEST_AUDIO_CAPTURE = 7;
    protected final static int FILE_SELECT_CODE = 8;
    /**
     * Not final, unlike the codes above, so onActivityResult tests it in a separate if after its
     * else-if chain.
     */
    protected static int ACTION_TAKE_VIDEO = 9;
    protected final static String AUDIO_RECORDER_FOLDER = "AudioRecorder";
    protected SmartImageView chaterIV;
    protected EditText messageET;
    protected ImageButton onlineStausIV;
    protected TextView timeTV, chaterNameTV, lastVisitTimeTV, statusTV;
    protected RelativeLayout mailRL, topBarRL2;
    protected String ads_url;
    public ImageView sentSuccessIV;
    public ListView chatLV;
    protected ArrayAdapter<UserMessage> chatAdapter;
    /**
     * fileTypeId is the MIME type of the pending attachment; when a picker leaves it null,
     * sendMyMessage guesses it from the file name.
     */
    protected String remoteUserSession, remoteUserId, fileTypeId;
    protected int currentFirstVisibleItem = 0;
    protected int currentVisibleItemCount = 0;
    protected int currentScrollState = 0;
    protected File path;
    protected SmartImageView adsIV;
    protected LinearLayout adsLL;
    protected Uri cameraUri;
    protected View popUpView;
    protected PopupWindow popupWindow;
    protected LinearLayout emoticonsCover, pushToTalkLL;
    protected float lastX;
    protected boolean isKeyBoardVisible;
    protected int keyboardHeight;
    protected AlertDialog dialog;
    protected ClipboardManager clipboardManager;
    /**
     * scrollToLast takes its target row index from this list's size, so the list should grow along
     * with chatAdapter.
     */
    protected ArrayList<UserMessage> messageList;
    /**
     * Dialog id that makes onCreateDialog build the attachment chooser; the attach button passes
     * it directly.
     */
    public final int CATEGORY_ID = 5555;
    /**
     * Static, so the long-pressed message outlives this instance; forwardText reads it.
     */
    public static UserMessage newUsermessage;
    int previousHeightDiffrence = 0;
    protected ImageButton recordIB, emoticonBT;
    protected MediaRecorder recorder = null;
    protected String filePath = "";
    protected CountDownTimer recordTimer = null;
    protected long recDuration;
    int delay = 1000;
    int period = 1000;
    public boolean isRecording = false;
    /**
     * Delays the start of push-to-talk recording; handleDismiss removes the pending callback when
     * the button is released early.
     */
    final Handler handler = new Handler();
    protected int last_chat_id = 0;
    /**
     * Copied into every outgoing UserMessage as selecedId.
     */
    int selectedID;
    public boolean isVideo;

    /**
     * Order matters: showEmoticonsKeyBoard creates popupWindow before observeSoftKeyBoard
     * registers a listener whose first layout pass calls hidePopup. emoticonBT and chatLV must
     * already be assigned, or this throws NullPointerException.
     */
    @Override
    protected void onResume() {
        super.onResume();
        scrollToLast();
        emoticonBT.setOnClickListener(this);
        showEmoticonsKeyBoard();
        observeSoftKeyBoard();
        sentSuccessIV = (ImageView) findViewById(R.id.sentSuccessIV);

    }

    /**
     * Every global layout pass of the window, including the one when the soft keyboard opens or
     * closes, dismisses the emoji popup.
     */
    public void observeSoftKeyBoard() {
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                hidePopup();
            }
        });
    }

    /**
     * Asks before discarding the pending attachment. Yes removes the preview drawable and clears
     * path and fileTypeId, so the next send goes out as text.
     */
    protected void removeAttachListAlert() {
        AlertDialog.Builder _alert = new AlertDialog.Builder(this);
        _alert.setTitle(R.string.do_you_want_to_delete_);
        _alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                messageET.setCompoundDrawables(null, null, null, null);
                path = null;
                fileTypeId = null;
            }
        });
        _alert.setNegativeButton(getString(R.string.no), null);
        _alert.create().show();
    }

    /**
     * Routes clicks by view id. The send button refuses empty text with a toast even when an
     * attachment preview is present; the IME send action in onEditorAction does not make this
     * check.
     */
    public void onclick(View view) {
        switch (view.getId()) {
            case R.id.userIV:
                Intent intent = new Intent(getBaseContext(), OthersProfileActivity.class);
                intent.putExtra("userId", "" + myself.newUserData.id);
                startActivity(intent);
                break;
            case R.id.attachBT:
                // onCreateDialog shows the dialog itself and stores it in the dialog field, so
                // onActivityResult can dismiss it later.
                onCreateDialog(CATEGORY_ID);
                break;
            case R.id.chaterIV:
                Intent i = new Intent(getApplicationContext(), AttachmentsActivity.class);
                i.putExtra("image_file", myself.newUserData.image_file);
                i.putExtra("bLocal", false);
                i.putExtra("file_type", "image");
                startActivity(i);
                break;
            case R.id.videoIB:
                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                startActivityForResult(takeVideoIntent, ACTION_TAKE_VIDEO);
                break;
            case R.id.sendIB:
                if (!messageET.getText().toString().isEmpty()) {
                    sendMyMessage();
                } else {
                    toast("Please enter message");
                }
                break;
            case R.id.forwardIV:
                forwardText();
                break;
            default:
                break;
        }
    }

    /**
     * Fails only on the exact empty string, with a toast. A null name throws NullPointerException.
     */
    protected boolean checkValidation(String name) {
        //Validation
        boolean status = true;
        if (name.equals("")) {
            toast(getString(R.string.allfields_are_mandatory));
            status = false;
        }
        return status;
    }

    /**
     * The parent's clearuserdata runs first. On OK, the stored conversation for remoteUserId is
     * deleted and the adapter emptied. Cancel only dismisses, and back or outside taps cannot
     * close the dialog.
     */
    @Override
    public void clearuserdata() {
        super.clearuserdata();
        AlertDialog.Builder myDialog = new AlertDialog.Builder(this);
        myDialog.setMessage(R.string.are_you_surely_want_to_delete_all_conversation_);
        myDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                messageTable.deleteData(remoteUserId);
                chatAdapter.clear();
                chatAdapter.notifyDataSetChanged();
            }
        });
        myDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // remove the dialog box
                dialog.dismiss();
            }
        });
        myDialog.setCancelable(false);
        myDialog.create().show();
    }

    /**
     * The drawable must be a BitmapDrawable or the cast throws ClassCastException. It is scaled to
     * 35×35 pixels and set as the left compound drawable, and checkValidation(Drawable[]) treats
     * that left slot as "an attachment is present".
     */
    protected void setDrawableInET(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 35, 35, true));
        messageET.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
    }

    /**
     * index is a drawable resource name. Html.fromHtml calls imageGetter for the img src, which
     * resolves the resource and halves its intrinsic size, so a 64×64 icon gets 32×32 bounds. The
     * resulting image span is inserted at the cursor. A name with no matching resource makes
     * getDrawable throw Resources.NotFoundException.
     */
    @Override
    public void keyClickedIndex(String index) {
        Html.ImageGetter imageGetter = new Html.ImageGetter() {
            public Drawable getDrawable(String source) {
                int id = getResources().getIdentifier(source, "drawable", getPackageName());
                Drawable emoji = getResources().getDrawable(id);
                int w = emoji.getIntrinsicWidth() / 2;
                int h = emoji.getIntrinsicHeight() / 2;
                emoji.setBounds(0, 0, w, h);
                return emoji;
            }
        };
        Spanned cs = Html.fromHtml("<img src ='" + index + "'/>", imageGetter, null);
        int cursorPosition = messageET.getSelectionStart();
        messageET.getText().insert(cursorPosition, cs);
    }

    /**
     * Sends the pending attachment in path, or the typed text when there is none.
     */
    public void sendMyMessage() {
        // File.length gives 0 for a missing file, so a missing file is rejected like any file
        // under 1024 bytes. For example, 800 bytes clears the attachment and shows a toast. Sizes
        // above Integer.MAX_VALUE bytes make parseInt throw NumberFormatException.
        if (path != null) {
            if (Integer.parseInt(getFileSize("" + path)) < 1024) {
                path = null;
                toast(getString(R.string.file_too_short_try_another_file));
                messageET.setCompoundDrawables(null, null, null, null);
                fileTypeId = null;
            } else {
                sendMyMessage(myself.newUserData);
                // Cleared only after sendMyMessage(item) has read the field's spans.
                messageET.setText("");
            }
        } else {
            sendMyMessage(myself.newUserData);
            messageET.setText("");
        }
    }

    /**
     * Converts the field's spans to HTML with Html.toHtml and passes that through
     * EmojiUtils.reverseConversion. It then strips the paragraph wrapper and underline tags that
     * Html.toHtml emits for the field's spans. The result becomes the text body, or rides along
     * with a file.
     */
    protected void sendMyMessage(UserDataItem item) {
        Spanned spanned = messageET.getText();
        String messageHtmlString = Html.toHtml(spanned);
        String enteredMessageString = EmojiUtils.reverseConversion(messageHtmlString);
        log(" remoteUserID " + item.id + " : messageString " + messageHtmlString);
        enteredMessageString = enteredMessageString.replaceAll("<p dir=\"ltr\">", "").replaceAll("<u>", "").replaceAll("</u>", "");
        Drawable[] drawable = messageET.getCompoundDrawables();
        // Passes when there is text or a left compound drawable, which setDrawableInET places for
        // attachments.
        if (checkValidation(drawable)) {
            UserMessage userMessage = new UserMessage();
            userMessage.message = enteredMessageString;
            userMessage.to_id = "" + item.id;
            userMessage.status_id = 0;
            userMessage.session = remoteUserSession;
            userMessage.bLocal = true;
            userMessage.to_name = item.full_name;
            // Seconds are sent to the tracker. The same field is overwritten below with
            // milliseconds before the local copy is saved, e.g. 1500000 ms becomes 1500 s here and
            // is stored as 1500000.
            userMessage.msg_time = System.currentTimeMillis() / 1000;
            userMessage.selecedId = selectedID;
            if (path != null) {
                if (fileTypeId == null) {
                    // Guesses from the extension only, e.g. "clip.png" gives "image/png"; an
                    // unknown extension leaves null.
                    fileTypeId = java.net.URLConnection.guessContentTypeFromName(path.getName());
                }
                // type_id 2 marks a file message and 1 marks a text message.
                userMessage.type_id = 2;
                chatTracker.sendFile(path, userMessage.to_id,
                        userMessage.session, fileTypeId, userMessage, userMessage.msg_time);
                userMessage.file_url = path.getAbsolutePath();
                userMessage.file_size = getFileSize("" + path);
                userMessage.file_type = fileTypeId;
                // Clearing path makes the next send a text message unless a new attachment is
                // chosen.
                path = null;
            } else {
                userMessage.type_id = 1;
                chatTracker.sendMesage(enteredMessageString, userMessage.to_id,
                        userMessage.session, "text", userMessage, userMessage.msg_time);
            }
            userMessage.msg_time = System.currentTimeMillis();
            messageET.setCompoundDrawables(null, null, null, null);
            userMessage.is_read = true;
            // Saves, appends and scrolls; the field's text is cleared by the caller.
            addSendMessagedToList(userMessage);
            messageET.setTextColor(getResources().getColor(android.R.color.black));
        }
    }

    /**
     * Returns null when MimeTypeMap knows no type; for example, "a/song.mp3" yields extension
     * "mp3" and "audio/mpeg". A URL with no extension yields an empty extension and therefore
     * null.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }


    /**
     * Persists before showing, so the stored list and the adapter stay in the same order for sent
     * messages.
     */
    public void addSendMessagedToList(UserMessage userMessage) {
        messageTable.saveMessages(userMessage);
        chatAdapter.add(userMessage);
        chatAdapter.notifyDataSetChanged();
        scrollToLast();
    }

    /**
     * Marked read before saving, since the message is shown on the open chat screen.
     * ArrayAdapter.add notifies observers by default, but unlike the sent path there is no scroll.
     */
    public void addRecievedMessageToList(UserMessage userMessage) {
        userMessage.is_read = true;
        messageTable.saveRemoteMessages(userMessage);
        chatAdapter.add(userMessage);

    }

    /**
     * drawable[0] is the left compound drawable. Validation fails only when the text is empty and
     * that slot is null.
     */
    protected boolean checkValidation(Drawable[] drawable) {
        boolean status = false;
        String chatMsg = messageET.getText().toString();
        if (
                (chatMsg.length() == 0) && drawable[0] == null) {
            toast(getString(R.string.please_enter_valid_message));
        } else {
            status = true;
        }
        return status;
    }

    /**
     * Posting defers setSelection until the list has laid out the newly added rows; selecting
     * earlier could target a row the list does not yet have.
     */
    public void scrollToLast() {
        chatLV.clearFocus();
        chatLV.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                chatLV.setSelection(messageList.size() - 1);
            }
        });
    }

    /**
     * Empty ChatEventListner callbacks; subclasses override the ones they need.
     */
    @Override
    public void onUsersList() {

    }

    @Override
    public void onSuccess(String c) {

    }

    @Override
    public void onError(String Error) {

    }

    /**
     * Only CATEGORY_ID is handled: it inflates the attachment chooser with a transparent window
     * background and lets an outside tap close it. Any other id leaves dialog null, so
     * dialog.show() throws NullPointerException.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case CATEGORY_ID:
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.multiple_option_dialog, (ViewGroup) findViewById(R.id.topLL));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                dialog = builder.create();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                dialog.setCanceledOnTouchOutside(true);
                break;
            default:
                dialog = null;
                break;

        }
        dialog.show();
        return dialog;
    }

    /**
     * Chooser buttons. Each one starts a picker under its own request code, and the result returns
     * through onActivityResult.
     */
    public void onGridSelectionOption(View view) {
        switch (view.getId()) {
            case R.id.galleryBT:
                openGallery();
                break;
            case R.id.cameraBT:
                takePhoto();
                break;
            case R.id.audioBT:
                Selectaudio();
                break;
            case R.id.videoBT:
                selectVideo();
                break;
            case R.id.contactBT:
                pickContact();
                break;
            case R.id.cameraVideoBT:
                // EXTRA_VIDEO_QUALITY 0 asks the camera for low-quality video.
                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                startActivityForResult(takeVideoIntent, ACTION_TAKE_VIDEO);
                break;
            default:
                break;
        }
    }

    /**
     * The picked audio returns under AUDIO_RECORDING_REQUEST_CODE, not a dedicated picker code.
     */
    protected void Selectaudio() {

        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Audio "), AUDIO_RECORDING_REQUEST_CODE);
    }

    protected void selectVideo() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Video "), VIDEO_REQUEST_CODE);
    }

    /**
     * The camera writes to the EXTRA_OUTPUT file and may return no data Intent. The file is
     * therefore kept in myfile, and the camera branch of onActivityResult uses it instead of data.
     */
    protected void takePhoto() {
        File file = getStoragePathFile(System.currentTimeMillis() + ".Image.jpg", "extra");
        myfile = file;
        cameraUri = Uri.fromFile(file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        uri = cameraUri;
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "SelectImage"), GALLERY_REQUEST_CODE);
    }

    /**
     * The result returns a contact URI, which onActivityResult turns into text instead of an
     * attachment.
     */
    protected void pickContact() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, PICK_CONTACT_REQUEST_CODE);
    }

    /**
     * Each branch turns the returned Intent into a pending File in path; contact picking fills the
     * text field instead. Afterwards the chooser dialog is dismissed, and any set path is sent at
     * once through sendMyMessage.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VIDEO_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri uri = data.getData();
          String stringPath;
            // Content URIs are resolved to file paths differently on Lollipop and later than on
            // older releases.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                stringPath = getPathLollipopVideo(uri);
            }else {
                stringPath = getPath(uri);
            }
            path = new File(stringPath);
        } else if (requestCode == GALLERY_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            String stringPath;
            log("Build.VERSION.SDK_INT"+Build.VERSION.SDK_INT);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                stringPath = getPathLollipop(uri);
            }else {
                stringPath = getPath(uri);
            }
            path = new File(stringPath);
        } else if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK) {
            // The camera result carries no path; the file created in takePhoto is used instead.
            path = myfile;
        } else if (requestCode == PICK_CONTACT_REQUEST_CODE && resultCode == RESULT_OK) {
            String number = "";
            Uri contactData = data.getData();
            // Uses the first row for the picked contact. Its number is read from the first phone
            // row only when HAS_PHONE_NUMBER is "1"; otherwise number stays the empty string.
            Cursor c = managedQuery(contactData, null, null, null,
                    null);
            if (c.moveToFirst()) {
                String id = c.getString(c
                        .getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                String hasPhone = c.getString(c
                        .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                if (hasPhone.equalsIgnoreCase("1")) {
                    Cursor phones = getContentResolver()
                            .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                            + " = " + id, null, null);
                    phones.moveToFirst();
                    number = phones
                            .getString(phones
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    phones.close();
                }
                String name = c.getString(c
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                log("number is:" + number + name);
                // The contact becomes editable message text; the final check below excludes this
                // request code from auto-sending.
                messageET.setText("Name : " + name + "\nNumber : " + number);
            }
        } else if (requestCode == AUDIO_RECORDING_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            String stringPath = getPath(uri);
            path = new File(stringPath);
            // Presetting the type keeps sendMyMessage from guessing one from the file name.
            if (stringPath.endsWith(".mp4")) {

                fileTypeId = "audio/mp4";
            }
        } else if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK) {
            // A failure is only logged and path keeps its previous value.
            if (data != null) {
                Uri uri = data.getData();
                try {
                    path = FileUtils.getFile(uri);
                    toast("File Selected: " + path.getAbsolutePath());
                } catch (Exception e) {
                    Log.e("FileSelectorTestActivity", "File select error", e);
                }
            }
        } else if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == RESULT_OK) {
            Uri videoUri = data.getData();
            log("video Uri" + videoUri);
            String stringPath = getPath(uri);
            path = new File(stringPath);
        } else if (requestCode == REQUEST_AUDIO_CAPTURE && resultCode == RESULT_OK) {
            Uri audioUri = data.getData();
            log("audio Uri" + audioUri);
            String stringPath = getPath(uri);
            path = new File(stringPath);
            if (stringPath.endsWith(".mp4")) {

                fileTypeId = "audio/mp4";
            }
        }
        // Handled outside the else-if chain because ACTION_TAKE_VIDEO is not a constant the chain
        // can share. The video file path is resolved from the returned URI.
        if (requestCode == ACTION_TAKE_VIDEO && resultCode == RESULT_OK) {
            requestCode = VIDEO_REQUEST_CODE;
            Uri videoUri = data.getData();
            filePath = getPath(videoUri);
            path = new File(filePath);
            Log.d("LOGCAT", "Video path is: " + filePath);
        }
        // Closes the chooser whether the picker succeeded or was cancelled.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Sends immediately; a picked file never waits for a separate send tap.
        if (path != null
                && requestCode != PICK_CONTACT_REQUEST_CODE) {
            sendMyMessage();
        }
    }

    /**
     * Resolves a drawable by resource name. A name with no match throws
     * Resources.NotFoundException.
     */
    public Drawable getDrawable(String index) {
        int id = getResources().getIdentifier(index, "drawable", getPackageName());
        return getResources().getDrawable(id);
    }

    /**
     * Returning true consumes the IME send action. Empty input is rejected only later, inside
     * checkValidation.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean status = false;
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            sendMyMessage();
            status = true;
        }
        return status;
    }

    /**
     * Press shows the overlay and schedules recording after 1000 ms. Release hides the overlay and
     * lets handleDismiss either send the recording or cancel the pending start.
     */
    protected void pushToRecord() {
        recordIB = (ImageButton) findViewById(R.id.recordIB);
        statusTV = (TextView) findViewById(R.id.statusTV);
        timeTV = (TextView) findViewById(R.id.timeTV);
        pushToTalkLL = (LinearLayout) findViewById(R.id.pushToTalkLL);
        recordIB.setOnTouchListener(new View.OnTouchListener() {
                                        public boolean onTouch(View v, MotionEvent event) {
                                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                                pushToTalkLL.setVisibility(View.VISIBLE);
                                                pushToTalkLL.bringToFront();
                                                timeTV.setText("");
                                                statusTV.setText("Starting...");
                                                // Recording starts only if the button is still held
                                                // after 1000 ms. Releasing earlier reaches
                                                // handleDismiss with recordTimer still null, which
                                                // cancels the pending start.
                                                handler.postDelayed(mLongPressed, 1000);
                                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                                pushToTalkLL.setVisibility(View.GONE);
                                                handleDismiss();
                                            }

                                            // Not consuming the event lets the button still get
                                            // its normal touch handling.
                                            return false;
                                        }
                                    }
        );
    }


    /**
     * Runs on handler's thread once the button has been held for the delay.
     */
    final Runnable mLongPressed = new Runnable() {
        public void run() {
            record();
        }
    };

    /**
     * onTick stores elapsed whole seconds in recDuration, e.g. 57000 ms remaining gives 60 − 57 =
     * 3 sec. On finish the 60-second timer restarts, so the counter starts again from zero while
     * the recorder keeps running.
     */
    protected void record() {

        statusTV.setText("Recording..");
        pushToTalkLL.setVisibility(View.VISIBLE);
        pushToTalkLL.bringToFront();
        startRecording();
        recordTimer = new CountDownTimer(60 * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                recDuration = 60 - (millisUntilFinished / 1000);
                timeTV.setText((60 - (millisUntilFinished / 1000)) + " sec");
            }
            public void onFinish() {
                recordTimer.start();
            }
        };
        recordTimer.start();
    }

    /**
     * A non-null recordTimer means recording really started. In that case the recorder is stopped
     * and the duration decides whether to send.
     */
    protected void handleDismiss() {
        if (recordTimer != null) {
            stopRecording();
            pushToTalkLL.setVisibility(View.GONE);
            Drawable drawable = getResources().getDrawable(R.drawable.ic_record);
            // Recordings shorter than 2 seconds are not sent and leave nothing pending.
            if (recDuration < 2) {
            } else {
                path = new File(filePath);
                if (filePath.endsWith(".mp4")) {
                    fileTypeId = "audio/mp4";
                }
                // The record icon fills the left drawable slot so checkValidation passes with
                // empty text. ic_record must be a bitmap for the cast in setDrawableInET.
                setDrawableInET(drawable);
                sendMyMessage();
            }
            // Resetting recordTimer to null lets the next early release fall into the branch that
            // only removes the pending long-press callback.
            recordTimer.cancel();
            recordTimer = null;
        } else {
            handler.removeCallbacks(mLongPressed);
        }

    }

    /**
     * Builds <external storage>/AudioRecorder/<current millis>.mp4, e.g.
     * ".../AudioRecorder/1234567.mp4", creating the folder if absent. The mkdirs result is not
     * checked.
     */
    protected String getFilename() {
        String filepath = Environment.getExternalStorageDirectory().getPath();
        File file = new File(filepath, AUDIO_RECORDER_FOLDER);
        if (!file.exists()) {
            file.mkdirs();
        }
        return (file.getAbsolutePath() + "/" + (System.currentTimeMillis()) + FILE_EXTENSION);
    }

    /**
     * An active recording is first finished, and possibly sent, through handleDismiss.
     * MediaRecorder needs this order: source, output format, encoder, output file, prepare, start.
     * isRecording is set before start, so it is true even if start then fails.
     */
    @SuppressLint("InlinedApi")
    protected void startRecording() {
        if (isRecording) {
            handleDismiss();
        }
        filePath = getFilename();
        try {
            log("Recording is start");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(filePath);
            recorder.setOnErrorListener(errorListener);
            recorder.setOnInfoListener(infoListener);
            recorder.prepare();
            isRecording = true;
            recorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the path of the last recording or captured video.
     */
    public String filepathToUpload() {
        return filePath;
    }

    protected void stopRecording() {
        log("Recording is stoped");

        isRecording = false;
        if (null != recorder) {
            // MediaRecorder.stop() throws a RuntimeException when no valid audio was captured. Any
            // exception from this block is caught here, and the recorder is still released.
            try {
                recorder.stop();
                recorder.reset();
                recorder.release();
                recorder = null;
                // Set only after a clean stop, so the send step does not guess the type.
                if (filePath.endsWith(".mp4")) {
                    fileTypeId = "audio/mp4";
                }
            } catch (Exception e) {
                recorder.release();
                recorder = null;
            }

        }
    }

    /**
     * Appended by getFilename; stopRecording and handleDismiss test for ".mp4" to set fileTypeId.
     */
    protected String FILE_EXTENSION = ".mp4";

    /**
     * Recorder errors are only logged, and recording state is left unchanged.
     */
    protected MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        public void onError(MediaRecorder mr, int what, int extra) {
            BaseActivity.log("Error: " + what + ", " + extra);
        }
    };

    protected MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        public void onInfo(MediaRecorder mr, int what, int extra) {
        }
    };

    /**
     * Shows the second top bar and remembers the item for forwardText. Returning false leaves the
     * long click unconsumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        UserMessage item = (UserMessage) parent.getItemAtPosition(position);
        topBarRL2.setVisibility(View.VISIBLE);
        topBarRL2.bringToFront();
        newUsermessage = item;
        return false;
    }

    /**
     * Copies the remembered message text to the clipboard as plain text, then closes this screen.
     * A long press must come first, or newUsermessage is null and this throws
     * NullPointerException.
     */
    @SuppressLint("NewApi")
    protected void forwardText() {
        topBarRL2.setVisibility(View.GONE);
        clipboardManager = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText(
                "simple text", newUsermessage.message);
        clipboardManager.setPrimaryClip(clip);
        finish();
    }

    /**
     * File.length returns 0 for a missing file, so this yields "0" rather than failing.
     */
    public String getFileSize(String path) {
        File file = new File(path);
        long length = file.length();
        return length + "";
    }

    /**
     * Asks syncManager for the user's profile with this activity as callback; onSyncSuccess
     * handles a reply whose action is "profile".
     */
    public void getProfile(String userID) {
        log("getProfile : " + userID);
        String action = "api/user/profile/" + userID;
        syncManager.getFromServer(action, null, this);
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {

        // Replaces myself.newUserData with the parsed "profile" object. A JSON error is printed,
        // and the parent handler runs in every case.
        if (status && action.contentEquals("profile")) {
            try {
                JSONObject object = jsonObject.getJSONObject("profile");
                myself.newUserData = parseUserData(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        super.onSyncSuccess(controller, action, status, jsonObject);
    }

    protected long show_adv_time = 0;

    /**
     * Touching the chat list closes the emoji popup; returning false keeps the list's own
     * scrolling.
     */
    protected void showEmoticonsKeyBoard() {
        emoticonsCover = (LinearLayout) findViewById(R.id.footer_for_emoticons);
        popUpView = getLayoutInflater().inflate(R.layout.emoticons_popup, null); // inflating popup layout
        chatLV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hidePopup();
                return false;
            }
        });
        enablePopUpView();
    }

    /**
     * Pages the names ic_1.png through ic_36.png, keeping three offscreen pages alive. The popup
     * is full width and 200 px high, and non-focusable so the EditText keeps input focus.
     * Dismissing it also hides emoticonsCover.
     */
    private void enablePopUpView() {
        final ViewPager pager = (ViewPager) popUpView.findViewById(R.id.emoticons_pager);
        pager.setOffscreenPageLimit(3);

        ArrayList<String> paths = new ArrayList<String>();
        for (short i = 1; i <= NO_OF_EMOTICONS; i++) {
            paths.add("ic_" + i + ".png");
        }

        EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(BaseChatListActivity.this, paths, BaseChatListActivity.this);
        pager.setAdapter(adapter);
        popupWindow = new PopupWindow(popUpView,
                ViewGroup.LayoutParams.MATCH_PARENT, 200, false);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                emoticonsCover.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Count of emoji images paged by enablePopUpView.
     */
    public static final int NO_OF_EMOTICONS = 36;

    /**
     * The button only supplies a window token; a null button is ignored.
     */
    public void hideKeyboard(ImageButton emoticonBT) {
        if (emoticonBT != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(emoticonBT.getWindowToken(), 0);
        }
    }

    /**
     * Runs only for configuration changes this activity handles itself. It reports the hardware
     * keyboard state and closes the popup.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            Toast.makeText(this, "keyboard visible", Toast.LENGTH_SHORT).show();
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            Toast.makeText(this, "keyboard hidden", Toast.LENGTH_SHORT).show();
        }
        hidePopup();
    }

    /**
     * popupWindow must already exist (created in onResume), or this throws NullPointerException.
     */
    private void hidePopup() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * The first back press only closes an open popup. Otherwise it opens the friends list and
     * finishes this screen.
     */
    @Override
    public void onBackPressed() {
        if (popupWindow.isShowing()) {
            hidePopup();
        } else {
            startActivity(new Intent(getApplicationContext(), FriendsListActivity.class));
            finish();
            super.onBackPressed();
        }
    }

    /**
     * Toggles the emoji popup. Its y offset is measured from the window top so the 200-px popup
     * ends at the list's bottom edge as reported by getBottom; a bottom of 1200 gives y 1000.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.emoticonBT:
                if (!popupWindow.isShowing()) {
                    popupWindow.showAtLocation(chatLV, Gravity.TOP, 0, chatLV.getBottom() - 200);
                } else {
                    popupWindow.dismiss();
                }
                break;
            default:
                break;
        }
    }

}
