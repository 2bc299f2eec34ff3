/*
 * Lets the user manage a gate device over the network by adding a user record or sending reset,
 * output and close commands, each as a JSON body behind a short HTTP-style header. Every send
 * stops the previous connection and runs a new ConnectionProc on a fresh thread. That thread
 * connects, starts a GetSocketData reader task, writes the request and waits for the reader to
 * end. The reader hands each growing chunk of the reply to JsonParser on the UI thread, which
 * turns it into a dialog. The screen switches between the device menu and the user form, tracked
 * by main_content, and the form fields are bound only once the form is shown.
 */
package su.galnora.easygateconfig;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.JsonWriter;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IPUserActivity extends AppCompatActivity {
    /**
     * Device identity and password come from the launching intent and go into every request body;
     * name is only displayed.
     */
    String name, imei, pass;
    /**
     * Spinner entries for user type and schedule, loaded in onCreate; requests carry the spinner
     * position, not this text.
     */
    String[] data_type;
    String[] data_shedule;

    /**
     * Cleared in onStop so that showMessage(int) skips dialogs for replies that arrive while the
     * activity is not visible.
     */
    boolean activityRunning;
    /**
     * True while the device menu layout is shown; onBackPressed uses it to choose between leaving
     * and returning to the menu.
     */
    boolean main_content;

    /**
     * pd covers a pending request and is dismissed by any id-based showMessage; cpd is a separate
     * connecting dialog with its own close method.
     */
    ProgressDialog pd,  cpd;

    static final String SERVER_IP = "gate.example";
    static final int SERVER_PORT = 10951;
    /**
     * The connection in use; it is stopped and replaced on every send.
     */
    ConnectionProc cP;
    /**
     * Session number sent in the UID header of every request.
     */
    int uid;

    /**
     * Bound by clearUserParams from the user form layout, so they stay null until that form has
     * been shown.
     */
    TextView usNum, usName, usEntrys;
    Spinner usType, usShedule;
    Button usDate;
    CheckBox  usCount;
    /**
     * Taken once at creation, so the date picker always opens on that day rather than on the last
     * date picked.
     */
    Calendar calendar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent intent = getIntent();
        imei = intent.getStringExtra("imei");
        pass = intent.getStringExtra("pass");
        name = intent.getStringExtra("name");
        calendar = Calendar.getInstance();

        userSetMainContent();
        // The millisecond clock is cut to its low 32 bits, which can be negative, and a negative
        // result is negated.
        uid = (int) System.currentTimeMillis();
        if (uid<0)
            uid = -uid;

        data_type = getResources().getStringArray(R.array.user_type);
        data_shedule = getResources().getStringArray(R.array.shedules);

    }

    @Override
    public void onBackPressed() {
        if (main_content)
        {
            // Tells the device the session is ending before the activity is finished.
            sendJsonCommand("close");
            super.onBackPressed();
        } else
            userSetMainContent();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
    @Override
    protected void onStart() {
        super.onStart();
        // Coming back to the activity always shows the device menu and discards any half-filled
        // user form.
        userSetMainContent();
        activityRunning = true;
    }

    @Override
    protected void onStop() {

        // Closing the socket's input stream makes the reader task's blocking read fail, which ends
        // the task and lets the connection thread close the socket.
        if (cP != null) {
            cP.stop();
        }
        activityRunning = false;
        super.onStop();
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch-down anywhere while a text field has focus drops that focus and hides the
        // keyboard; the event is still dispatched normally afterwards.
        if ((event.getAction() == MotionEvent.ACTION_DOWN)) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                v.clearFocus();
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
        return super.dispatchTouchEvent(event);
    }



    public void showConnectProgress() {
        cpd = new ProgressDialog(this);
        cpd.setTitle(R.string.progress_connectingtitle);
        cpd.setMessage(getResources().getString(R.string.progress_connecting));
        cpd.show();
    }

    public void closeConnectProgress() {
        if (cpd == null)
            return;
        if (cpd.isShowing()== true)
            cpd.cancel();
    }

    public void sendMessage(String mes) {
        // Only one connection is kept: the previous one is stopped before the new message goes to
        // a new ConnectionProc.
        if (cP != null) {
            cP.stop();
        }
        cP = new ConnectionProc();
        cP.setMessage(mes);

        new Thread(cP).start();
        // the message carries the device password, so its content is not logged
        Log.d("TCPClient", "Sending message");

    }
    public void showMessage(int id)
    {
        // Any reply shown through this overload also dismisses the request progress dialog, and
        // nothing appears once the activity has stopped.
        closeProgress();
        if (activityRunning == false)
            return;
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.message_title);
        adb.setIcon(R.drawable.ic_error_black_24dp);
        adb.setMessage(id);
        adb.setPositiveButton("OK", null);
        adb.create();
        adb.show();
    }
    /**
     * Unlike the id overload, this one neither closes the progress dialog nor checks
     * activityRunning.
     */
    public void showMessage(String mes)
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.message_title);
        adb.setIcon(R.drawable.ic_error_black_24dp);
        adb.setMessage(mes);
        adb.setPositiveButton("OK", null);
        adb.create();
        adb.show();
    }
    public void showProgress()
    {
        pd = new ProgressDialog(this);
        pd.setTitle(R.string.progress_title);
        pd.setMessage(getResources().getString(R.string.progress_message));
        // The OK button lets the user dismiss the dialog without waiting for a reply.
        pd.setButton(ProgressDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pd.cancel();
            }
        });
        pd.show();
    }
    public void closeProgress()
    {
        // Returns quietly when no progress dialog has been created or it is no longer showing.
        if (pd == null)
            return;
        if (pd.isShowing()== true)
            pd.cancel();
    }
    public void closeProgress(int id)
    {
        closeProgress();
        showMessage(id);
    }

    public void userSetContent(int res)
    {
        setContentView(res);
        // Any layout other than the device menu counts as a sub-screen, so Back returns to the
        // menu.
        main_content = false;
    }
    public void userSetMainContent()
    {
        setContentView(R.layout.ipuser);
        main_content = true;
        TextView dname = findViewById(R.id.textNameDevice);
        // Device name, then its imei in parentheses on the next line.
        dname.setText(name+"\r\n("+imei+")");
    }

    /**
     * Must run right after the user form layout is set, because it looks up the form views there,
     * and the save handler and command_addUser read them later. It resets the form to an empty
     * number and name, the first type and schedule, and a hidden, unchecked date and entry count.
     */
    void clearUserParams() {
        usNum = findViewById(R.id.userNumber);
        usName = findViewById(R.id.userName);
        usType = findViewById(R.id.spinerUserType);
        usShedule = findViewById(R.id.spinerUserShedule);
        usDate = findViewById(R.id.userDate);
        usEntrys = findViewById(R.id.userEntrys);
        usCount = findViewById(R.id.checkUserCount);

        usNum.setText("");
        usName.setText("");

        // Adapters are rebuilt on every call because setContentView created new spinner views.
        ArrayAdapter<String> spinerArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, data_type);
        spinerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        usType.setAdapter(spinerArrayAdapter);

        spinerArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, data_shedule);
        spinerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        usShedule.setAdapter(spinerArrayAdapter);

        usType.setSelection(0);
        usShedule.setSelection(0);

        CheckBox userdate = findViewById(R.id.checkUserDate);
        userdate.setChecked(false);
        usDate.setVisibility(View.GONE);

        usCount.setChecked(false);
        usEntrys.setVisibility(View.GONE);

    }


    /**
     * Builds a request whose data is a one-element JSON array holding the user object, unlike
     * sendJsonCommand, whose data is a plain string. Date and entry count are sent as their fields
     * read, even when their checkboxes are off.
     */
    void command_addUser() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("number",usNum.getText().toString());
        obj.put("name",usName.getText().toString());
        obj.put("access",accessFromIndex(usType.getSelectedItemPosition()));
        obj.put("enddate", usDate.getText().toString());
        obj.put("passes",usEntrys.getText().toString());
        // The schedule is sent as its position in decimal, so the third entry sends "2".
        obj.put("shedule", Integer.toString(usShedule.getSelectedItemPosition()));
        JSONObject request = new JSONObject();
        JSONArray users = new JSONArray();
        users.put(obj);

        request.put("imei", imei);
        request.put("pass", pass);
        request.put("command", "add");
        request.put("access", "ipuser");
        request.put("data", users);
        // The header ends with an empty line and the JSON body follows with no length header; the
        // reply is found later by brace matching in GetSocketData.
        sendMessage("PUT / HTTP/1.1\r\nConnection: keep-alive\r\nUID: "+uid+"\r\n\r\n"+request.toString());

    }

    /**
     * Maps a schedule position to its display text and returns an empty string for any index
     * outside the array, such as -1.
     */
    String sheduleStringFromIndex(int index)
    {
        if (index<0)
            return "";
        if (index>=data_shedule.length)
            return "";
        return data_shedule[index];
    }

    /**
     * Writes a flat JSON object; data goes out as a string value, so sendJsonCommand("setout","1")
     * sends "data":"1".
     */
    void command(Writer writer, String com, String data, String access) throws IOException {
        JsonWriter jw = new JsonWriter(writer);
        jw.beginObject();
        jw.name("imei").value(imei);
        jw.name("pass").value(pass);
        jw.name("command").value(com);
        jw.name("access").value(access);
        jw.name("data").value(data);
        jw.endObject();
    }

    public void sendJsonCommand(String com, String data) {
        try {
            StringWriter sw = new StringWriter();
            command(sw, com, data, "ipuser");
            sendMessage("PUT / HTTP/1.1\r\nConnection: keep-alive\r\nUID: " + uid + "\r\n\r\n" + sw.toString());
        } catch (Exception e) {
            // Failures while building the request are only printed; nothing is sent and no dialog
            // appears.
            e.printStackTrace();
        }
    }

    public void sendJsonCommand(String com) {
        // Commands without a payload send an empty data string.
        sendJsonCommand(com,"");
    }


    /**
     * Handles one reply object and ignores replies for a different imei; missing keys or malformed
     * JSON end in the caught JSONException with no dialog. Because the reader calls this for every
     * chunk, an incomplete body fails to parse until the rest arrives.
     */
    public void JsonParser(String data)
    {
        try {
            JSONObject jObject = new JSONObject(data);
            String in_imei = jObject.getString("imei");
            if (in_imei.equals(imei) == false)
                return;
            String responce = jObject.getString("response");
            String cdata = jObject.getString("data");

            if (responce.equals("add")) {
                if (cdata.equals("denied")) {
                    showMessage(R.string.message_denied);
                } else if (cdata.equals("full memory")) {
                    showMessage(R.string.message_fullmem);
                } else if (cdata.contains("param")) {
                    // Drops the first five characters, which are "param" when the reply starts
                    // with it, and appends the rest to the error text.
                    showMessage(getString(R.string.message_errorparam)+cdata.substring(5));
                } else if (cdata.contains("[")) {
                    // An array reply reports the add result in its first element, where "1" means
                    // the user was stored and the form is closed.
                    JSONArray a = new JSONArray(cdata);
                    if (a.getString(0).equals("1")) {
                        showMessage(R.string.message_useradded);
                        userSetMainContent();
                    } else {
                        showMessage(R.string.message_adderror);
                    }
                } else {
                    // Unrecognised replies are shown as raw text.
                    showMessage(cdata);
                }
            }

            if (responce.equals("setout")) {
                if (cdata.equals("ok")) {
                    showMessage(R.string.message_outactivated);
                } else if (cdata.equals("denied")) {
                    showMessage(R.string.message_denied);
                } else if (cdata.equals("not connected")) {
                    showMessage(R.string.not_connected);
                } else {
                    showMessage(cdata);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void onClickDeviceMenu(View view) {
        switch (view.getId()) {
            case R.id.buttonAddUser:
                userSetContent(R.layout.user_params);
                clearUserParams();
                break;
            case R.id.buttonReset:
                // Sent without a progress dialog, and JsonParser has branches only for add and
                // setout replies, so a reset reply shows nothing.
                sendJsonCommand("reset");
                break;
        }

    }

    public void onClickButtons(View view) throws JSONException {
        switch (view.getId())
        {
            case R.id.userDate:
                showDatePicker();
                break;
            case R.id.userbuttonsave:
                // The number is required, and so is the entry count whenever its box is checked.
                if ((usNum.getText().toString().isEmpty())||((usCount.isChecked())&&(usEntrys.getText().toString().isEmpty()))) {
                    showMessage(R.string.message_msgcheck);
                } else {
                    // Save goes ahead only for the first user type with a checked entry count of
                    // at most 10. For example, 12 entries is rejected, while 5 entries sends the
                    // add command and shows progress.
                    if ((usType.getSelectedItemPosition() != 0)) {
                        showMessage(R.string.message_onlyusertype);
                    } else if (!usCount.isChecked()) {
                        showMessage(R.string.message_setentrys);
                    } else if (Integer.parseInt(usEntrys.getText().toString())>10) {
                        showMessage(R.string.message_setentrys);
                    } else {
                        command_addUser();
                        showProgress();
                    }
                }


                break;
            case R.id.userbuttoncancel:
                userSetMainContent();
                break;
            case R.id.buttonActivateOut:
                // The reply is handled by the setout branch of JsonParser, which also dismisses
                // this progress dialog.
                sendJsonCommand("setout","1");
                showProgress();
                break;
            case R.id.checkUserDate:
                // Checking the box shows the date button and opens the picker at once; unchecking
                // only hides it and leaves the last date in the field.
                if (((CheckBox)view).isChecked())
                {
                    usDate.setVisibility(View.VISIBLE);
                    showDatePicker();
                }
                else
                {
                    usDate.setVisibility(View.GONE);
                }
                break;
            case R.id.checkUserCount:
                if (((CheckBox)view).isChecked())
                    usEntrys.setVisibility(View.VISIBLE);
                else
                    usEntrys.setVisibility(View.GONE);
                break;
        }
    }


    DatePickerDialog.OnDateSetListener DateCallBack = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int mYear, int mMonth, int mDay) {
            // Writes day and month as two digits each, then the year, with the zero-based month
            // shifted up by one; day 7 in month index 0 gives "0701" followed by the four-digit
            // year.
            usDate.setText(String.format("%02d%02d%d",mDay,mMonth+1,mYear));
        }
    };

    public void showDatePicker()
    {
        DatePickerDialog p = new DatePickerDialog(this,DateCallBack,
                calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
        p.show();
    }

    public String accessFromIndex(int index)
    {
        // Index 1 maps to manager, 2 to admin, and every other index, including 0, to user.
        switch (index) {
            case 1:
                return "manager";
            case 2:
                return "admin";
        }
        return "user";
    }
    /**
     * Runs one request on a background thread; setMessage must be called before the thread starts.
     */
    class ConnectionProc implements Runnable {


        @Override
        public void run() {

            Log.d("TCPClient", "task start");
            try {
                // Resolution or connection failures, including the 2000 ms connect timeout, fall
                // through to the outer catch and show the server-unavailable message.
                InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(SERVER_IP), SERVER_PORT);
                socket = new Socket();
                socket.setReuseAddress(true);
                Log.d("TCPClient", "..connecting");
                socket.connect(socketAddress, 2000);
                Log.d("TCPClient", "..connect ok");
                if (socket.isConnected())
                    Log.d("TCPClient", "..connected true");
                // The reader task starts before the write so that it is already reading when the
                // reply arrives.
                AsyncTask<Socket, Integer, Integer> at = new GetSocketData().execute(socket);

                try {
                    Log.d("TCPClient", "..send data");
                    OutputStream out = socket.getOutputStream();
                    // Encoded with the platform default charset; a write failure is only logged,
                    // and the thread still waits for the reader.
                    out.write(mMes.getBytes());
                    out.flush();
                } catch (Exception e) {
                    Log.d("TCPClient", "..error socket", e);
                }

                // wait until the reader task has finished
                while (at.getStatus().equals(AsyncTask.Status.RUNNING)) {
                }
                try {
                    socket.close();
                } catch (Exception e) {
                    Log.d("TCPClient", "..error socket", e);
                }

            } catch (Exception e) {
                Log.d("TCPClient", "..error socket", e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessage(R.string.message_servernotavalaible);
                    }
                });
            }
            Log.d("TCPClient", "task stop");
        }

        public void setMessage(String message) {
            mMes = message;
        }

        String mMes;
        Socket socket;

        /**
         * Closing the input stream also closes the socket, so a read blocked in GetSocketData
         * throws and ends; before run has created a socket, nothing happens.
         */
        public void stop() {
            try {
                if (socket != null)
                    socket.getInputStream().close();
            } catch (Exception e) {
                Log.d("TCPClient", "..error socket", e);
            }

        }

    }
    /**
     * Collects the whole reply into received and reports its growing size to the UI thread.
     */
    class GetSocketData extends AsyncTask<Socket,Integer,Integer> {
        Socket mySock;
        byte[] mData;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        /**
         * Set after the first non-empty chunk, so a later timeout or closed socket is not reported
         * as no answer.
         */
        boolean answerReceived = false;

        @Override
        protected Integer doInBackground(Socket... sockets) {
            mySock = sockets[0];
            int len;
            mData = new byte[4096];
            try {
                InputStream in = mySock.getInputStream();
                // A read that waits more than 10000 ms throws and leaves the loop through the
                // IOException branch.
                mySock.setSoTimeout(10000);
                // Reads until the server closes the stream, appending each chunk and publishing
                // the total size so far.
                while ((len = in.read(mData)) >= 0) {

                    if (isCancelled())
                        break;
                    if (len>0)
                    {
                        received.write(mData, 0, len);
                        publishProgress(received.size());
                        answerReceived = true;
                    }
                }
                in.close();
                return null;
            } catch (IOException e) {
                Log.d("TCPClient", "error GetSocketData", e);
                // Only a failure before any data arrived, such as the read timeout, reports that
                // the server did not answer.
                if (!answerReceived)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMessage(R.string.message_notanswerfromserver);
                        }
                    });
                }
                return -1;
            } catch (Exception e) {
                Log.d("TCPClient", "error GetSocketData", e);
                return -1;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            try {
                Log.d("TCPClient","Received "+Integer.toString(values[0])+" bytes");
                // Decodes the first values[0] bytes of everything received so far, so every update
                // parses the whole reply again; text without both braces is skipped.
                String data = new String(received.toByteArray(), 0, values[0]);
                if ((data.indexOf('{')!=-1) && (data.lastIndexOf('}')!=-1))
                {
                    // Keeps the text from the first '{' to the last '}'; if that '}' comes before
                    // the '{', substring throws and the catch below only logs it.
                    data = data.substring(data.indexOf('{'), data.lastIndexOf('}') + 1);
                    JsonParser(data);
                }
            }catch (Exception e)
            {
                Log.d("TCPClient", "error GetSocketData", e);
            }
        }
    }
}
