/*
 * Lists the device's contacts, either as phone numbers or as e-mail addresses, lets the user tick
 * some or all of them, and posts the ticked ones to the invitation endpoint. onCreate picks one of
 * two AsyncTasks from the isNumber extra. Each task queries the contacts provider on a background
 * thread, hands every entry to the adapter on the UI thread, and in onPostExecute calls
 * setListView to show the list or the empty message. The invite button collects checked entries
 * from the adapter, and the server's reply in onSyncSuccess either closes the screen or shows the
 * error text.
 */
package com.draroro.zoomchat.invitefriends;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.draroro.http.RequestParams;
import com.draroro.zoomchat.BaseActivity;
import com.draroro.zoomchat.R;
import com.draroro.zoomchat.model.UserContact;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteFriendsListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so it is shared across instances; each phone fetch appends every entry it reads to
     * it.
     */
    public static ArrayList<UserContact> allContacts = new ArrayList<UserContact>();
    private InviteFriendsAdapter phoneAdapter;
    private Button inviteBT, cancelBT;
    private CheckBox allSelectcheckbox;
    private ListView contactList;

    private TextView resultTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends_list);
        getSupportActionBar().hide();
        phoneAdapter = new InviteFriendsAdapter(this);
        contactList = (ListView) findViewById(R.id.pcl_contactListView);
        resultTextView = (TextView) findViewById(R.id.emptyTV);
        inviteBT = (Button) findViewById(R.id.inviteBT);
        allSelectcheckbox = (CheckBox) findViewById(R.id.allSelectcheckbox);
        cancelBT = (Button) findViewById(R.id.cancelBT);
        allSelectcheckbox.setChecked(false);
        inviteBT.setOnClickListener(this);
        cancelBT.setOnClickListener(this);
        allSelectcheckbox.setOnCheckedChangeListener(new MyCheckListener());
        // The chooser's "isNumber" extra: true lists phone numbers, false e-mail addresses.
        if (getIntent().getBooleanExtra("isNumber", false)) {
            fetchContactList();
        } else {
            fetchEmailList();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.inviteBT:
                // getSelected walks the adapter's items and returns those whose isCheck is true.
                ArrayList<UserContact> selected = phoneAdapter.getSelected();
                if (selected.size() > 0 && selected != null) {
                    inviteFriends(selected);
                } else {
                    toast(this.getString(R.string.please_add_atleast_one_number));
                }
                break;
            case R.id.cancelBT:
                finish();
                break;
        }
    }

    /**
     * Builds one JSON object per selected contact and sends the array's text in a single request.
     * Phone numbers lose brackets, hyphens and spaces, so "(555) 123-4567" becomes "5551234567".
     * Pattern.quote is needed because replaceAll takes a regex, and brackets are regex
     * metacharacters. Any exception is printed and yields false.
     */
    protected boolean inviteFriends(ArrayList<UserContact> selected) {
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < selected.size(); i++) {
                UserContact user = selected.get(i);
                String phone = user.userPhone;
                phone = phone.replaceAll(Pattern.quote("("), "");
                phone = phone.replaceAll(Pattern.quote(")"), "");
                phone = phone.replaceAll(Pattern.quote("-"), "");
                phone = phone.replaceAll(Pattern.quote(" "), "");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ph_no", phone);
                // E-mail entries carry an empty name and phone, and phone entries carry a null
                // userEmail; org.json's put with a null value leaves that key out of the object.
                jsonObject.put("name", user.userName);
                jsonObject.put("email", user.userEmail);
                array.put(jsonObject);
            }

            RequestParams params = new RequestParams();
            params.put("Invitation[contact_details]", "" + array);
            String action = "api/invitation/create";
            return syncManager.sendToServer(action, params, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void fetchContactList() {
        new FetchContactsAsyncTask().execute();
    }

    public void setListView() {
        // Called from both tasks' onPostExecute, after the adds queued on the UI thread have run,
        // so getCount reflects the whole fetch. Either branch ends the progress indicator started
        // in onPreExecute.
        if (phoneAdapter.getCount() <= 0) {
            setEmptyView();
            onProgressFinish();
        } else {
            contactList.setAdapter(phoneAdapter);
            // Clears every item's flag and redraws, so the list opens with nothing ticked.
            phoneAdapter.checkSelectOptionAll(false);
            contactList.setVisibility(View.VISIBLE);
            resultTextView.setVisibility(View.INVISIBLE);
            onProgressFinish();
        }
    }

    private void setEmptyView() {
        contactList.setVisibility(View.INVISIBLE);
        resultTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSyncSuccess(String controller, String action,
                              boolean isSuccess, JSONObject jsonObject) {
        try {
            // The reply must both report success and carry status OK; its success or error text
            // becomes the toast. A reply missing these keys throws into the catch and shows
            // nothing.
            if (isSuccess && jsonObject.getString("status").equals("OK")) {
                toast(jsonObject.getString("success"));
                InviteFriendsListActivity.this.finish();
            } else {
                toast(jsonObject.getString("error"));
            }
        } catch (Exception e) {
        }
    }

    public void fetchEmailList() {
        new FetchEmailAsyncTask().execute();
    }

    public class FetchContactsAsyncTask extends
            AsyncTask<Boolean, Boolean, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            onProgressStart();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            ContentResolver cr = getContentResolver();
            // The phone table has one row per number, so a contact with two numbers appears twice.
            // Rows are ordered by display name.
            String SORT_ORDER = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME // Which
                    // column
                    // to
                    // sort
                    // by
                    + " ASC";
            Cursor cur = cr.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    null, null, SORT_ORDER);

            log("Fetch Total Record:: " + cur.getCount());
            // An empty cursor shows the empty view at once. setListView later shows it again,
            // since nothing was added.
            if (cur.moveToFirst()) {
                do {
                    final UserContact u = new UserContact();
                    String phoneNo = cur
                            .getString(cur
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String id = cur
                            .getString(cur
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    String name = cur
                            .getString(cur
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    log("Id : " + id + ":: Name " + name + "::" + phoneNo);
                    // A number without a leading "+" gets "+" and the GetCountryZipCode() prefix, and
                    // libphonenumber drops its trunk prefix. With prefix "44", "07700 900123" becomes
                    // "+447700900123".
                    if (!phoneNo.startsWith("+")) {
                        phoneNo = "+" + GetCountryZipCode() + phoneNo;
                        try {
                            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
                            // parse is given no default region, which works because the number now
                            // starts with "+". E164 output holds only "+" and digits.
                            phoneNo = util.format(util.parse(phoneNo, null), PhoneNumberUtil.PhoneNumberFormat.E164);
                        } catch (NumberParseException e) {
                            // A number that does not parse is sent as it is.
                        }
                    }
                    u.userId = id;
                    u.userName = name;
                    u.userPhone = phoneNo;
                    allContacts.add(u);
                    u.isCheck = false;

                    // The add is posted to the UI thread because the ListView reads the adapter
                    // there. Each add is queued there before onPostExecute runs.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            phoneAdapter.AddUserContact(u);
                        }
                    });

                } while (cur.moveToNext());
            } else {
                runOnUiThread(InviteFriendsListActivity.this::setEmptyView);
            }
            cur.close();
            // The Boolean result is null, and onPostExecute ignores it.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setListView();
        }

    }

    public class MyCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // Ticking or unticking the header box overwrites every item's flag, including ones the
            // user set one by one.
            phoneAdapter.checkSelectOptionAll(isChecked);
        }
    }

    public class FetchEmailAsyncTask extends
            AsyncTask<Boolean, Boolean, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            onProgressStart();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {

            ContentResolver cr = getContentResolver();
            // Walks every contact and runs a second query per contact for its e-mail rows,
            // matching CONTACT_ID through a bound ? argument.
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
                    null, null, null);
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String id = cur.getString(cur
                            .getColumnIndex(ContactsContract.Contacts._ID));
                    // Query and loop for every email of the contact
                    Cursor emailCur = cr.query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID
                                    + " = ?", new String[]{id}, null);
                    while (emailCur.moveToNext()) {
                        String email = emailCur
                                .getString(emailCur
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                        // Each non-null address becomes its own entry, so a contact with two
                        // addresses appears twice and one with none does not appear. Name and
                        // phone are set to empty strings; the adapter hides them, and its phone
                        // equals check does not fail.
                        if (email != null) {
                            final UserContact u = new UserContact();
                            u.userId = id;
                            u.userPhone = "";
                            u.userName = "";
                            u.userEmail = email;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    phoneAdapter.AddUserContact(u);
                                }
                            });
                        }
                    }
                    emailCur.close();
                }
            } else {
                runOnUiThread(InviteFriendsListActivity.this::setEmptyView);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Contacts with no e-mail add nothing, so if none has one, setListView still shows the
            // empty view.
            setListView();
        }

    }

}
