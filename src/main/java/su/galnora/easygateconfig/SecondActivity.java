/*
 * Runs a remote console for one gate-control device, identified by the imei and pass passed in the
 * launching Intent, over a single TCP connection to a dispatch server. connectionThread opens the
 * socket and stores its stream in the shared output field. GetSocketData reads replies in the
 * background, cuts them into JSON blocks and hands each block to JsonParser on the UI thread,
 * which updates the status screen or swaps in the config, user or log layouts. Requests are JSON
 * bodies placed under a fixed PUT header and written by a sendThread. A 5-second timer keeps
 * pinging the server, and a 500 ms timer runs down the wait counter set after each user command.
 */
package su.galnora.easygateconfig;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.JsonWriter;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View fields are rebound with findViewById each time a layout is swapped in, so a reference is
 * only valid while its own layout is showing. Each init* method has to run right after the
 * matching userSetContent call and before any handler touches those fields.
 */
public class SecondActivity extends AppCompatActivity  {
    /**
     * imei, pass and name are copied from the Intent extras in onCreate. imei is sent in every
     * request and is also used to drop replies meant for another device.
     */
    String imei;
    String pass;
    String name;
    /**
     * Becomes true only when a "dispauth" reply says "ok". onStop and connectionClosed clear it.
     * It gates the device menu and showProgress, and it picks which command sendPing sends.
     */
    boolean autority;

    boolean rr;

    ProgressBar pbCsq;
    TextView tvFw,tvMem,tvIn1,tvIn2,tvOut,tvAutoReg,tvNetTime;
    TextView connectionStateText;
    /**
     * pd is the wait dialog shown after a user command, and cpd is the dialog shown while
     * connecting. Each show method cancels its previous dialog before making a new one, so only
     * one of each kind is on screen.
     */
    ProgressDialog pd,cpd;

    Calendar calendar;

    /**
     * timer_sec drives sendPing and timer_ms drives the timeout countdown. Both are created in
     * initTasks and cancelled in onStop.
     */
    Timer timer_sec,timer_ms;
    /**
     * Counts down in 500 ms ticks. setTimeout puts it at 10, which is about five seconds. While it
     * is nonzero, sendPing holds back the periodic "gsmst" poll so that poll does not mix with a
     * pending reply.
     */
    int timeout;

    /**
     * These string arrays are loaded from resources in onCreate. Spinners show them, and the
     * selected position, not the text, is what goes to the server.
     */
    String[] data_type;
    String[] data_shedule;
    String[] data_operations;
    String[] data_gsmop;
    String[] data_in1fun;
    String[] data_in2fun;
    String[] data_outshdltype;

    Spinner spinnerCop,spinnerCin1fun,spinnerCin2fun;
    Spinner usType,usShedule,spinnerOperation;

    ToggleButton toggleCout;

    Button usDate,btStDate,btEnDate,btFindLog;

    CheckBox usCount,checkCallcall,checkCin1,checkCin2,checkCfoto;
    CheckBox chCoutshdl,checkCinfouser,checkCgnss;
    /**
     * The socket output stream, stored by connectionThread once it has connected. Every sendThread
     * writes to this one shared stream.
     */
    OutputStream output;

    /**
     * True while the device_status layout is showing. It decides whether Back leaves the activity
     * or returns to the status screen, and whether "gsmst" replies are drawn.
     */
    boolean main_content;
    boolean activityRunning;
    /**
     * Keeps the connection status text while another layout is showing, because
     * connectionStateText belongs to device_status and is rebuilt each time that layout is
     * inflated.
     */
    String last_connectionStateText;

    /**
     * shedule_index and outshedule_index hold the view id of the time button being edited, so the
     * picker callbacks know which button to update. The h/m fields preset the pickers.
     */
    int outshedule_index,shedule_index,shedule_h1,shedule_h2;
    int outsh_h,outsh_m;

    Button cfoutshdlt1,cfoutshdlt2;
    Spinner spCoutshdltype;

    LinearLayout loglist,userinfolist,llCimpuls_param,llCshedule,lloutshdl;
    TextView usNum,usName,tvCrings,usEntrys,editFilterNum,tvCphotodelayTitle;
    TextView tvCpassa,tvCpassu,tvCsimpin,tvCadr,tvCport,tvCimpuls,tvCpause,tvCrepeate,tvCapn;
    TextView tvCphotodelay,tvCtz,tvCntp,tvCarst;



    /**
     * Server host and port for the single TCP connection. Both connect paths give it a 2000 ms
     * connect timeout.
     */
    static final String SERVER_IP = "gate.example";
    static final int SERVER_PORT = 10951;
    /**
     * Size of the read buffer in GetSocketData. ConnectionProc also uses it as the minimum socket
     * receive buffer.
     */
    static final int SOCKET_BUFSIZE = 8092;
    /**
     * Set anew in each onStart from the low 32 bits of the current millisecond clock, flipped to
     * positive when the cast comes out negative. It goes into the UID header of every request.
     */
    int uid;

    /**
     * Created once and then reused. Each restart wraps the same object in a new Thread, so its
     * flags and socket field carry over between runs.
     */
    connectionThread cP = null;

    /**
     * Writes the date as ddMMyyyy with no separators. The month is shifted by one because
     * DatePicker months start at zero, so day 5 with month index 2 becomes "0503" followed by the
     * four-digit year.
     */
    DatePickerDialog.OnDateSetListener DateCallBack = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            usDate.setText(String.format("%02d%02d%d",dayOfMonth, (month +1), year));
        }
    };
    /**
     * Same ddMMyyyy format as the user end date, here for the log filter start button.
     * command_getlog sends this text as sdate.
     */
    DatePickerDialog.OnDateSetListener StDateCallBack = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            btStDate.setText(String.format("%02d%02d%d",dayOfMonth, (month +1), year));
        }
    };
    /**
     * Same format for the log filter end button. Its text goes out as edate.
     */
    DatePickerDialog.OnDateSetListener EnDateCallBack = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            btEnDate.setText(String.format("%02d%02d%d",dayOfMonth, (month +1), year));
        }
    };
    /**
     * showSheduleTime opens this picker with the start hour as the hour and the end hour as the
     * minute. The result is written to the button with id shedule_index as "HH-HH", and
     * command_writeConfig later slices characters 0-2 and 3-5. An end value of 30 is clamped to
     * 23.
     */
    TimePickerDialog.OnTimeSetListener ShTimeCallBack = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int startHour, int endHour) {
            if (endHour>=24) endHour=23;  // поле минут здесь хранит час окончания интервала
            Button timeButton=findViewById(shedule_index);
            timeButton.setText(String.format("%02d-%02d",startHour, endHour));
        }
    };
    /**
     * Writes "HH-MM" to the output-schedule button whose id is in outshedule_index.
     * command_writeConfig splits this text into h and m fields.
     */
    TimePickerDialog.OnTimeSetListener ShOutTimeCallBack = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            Button timeButton=findViewById(outshedule_index);
            timeButton.setText(String.format("%02d-%02d",hourOfDay, minute));
        }
    };

    /**
     * The main layout is built before the string arrays load, because userSetMainContent only
     * needs name, imei and the status text. The arrays are read later, when a sub-screen is
     * opened.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        imei=intent.getStringExtra("imei");
        pass=intent.getStringExtra("pass");
        name=intent.getStringExtra("name");
        calendar= Calendar.getInstance();
        // Must be set before userSetMainContent, which shows this text and compares it with the
        // authorised string to pick the colour.
        last_connectionStateText=getResources().getString(R.string.tcp_disconnected);
        userSetMainContent();
        autority=false;
        data_type=getResources().getStringArray(R.array.user_type);
        data_shedule=getResources().getStringArray(R.array.shedules);
        data_operations=getResources().getStringArray(R.array.log_op);
        data_gsmop=getResources().getStringArray(R.array.gsm_op);
        data_in1fun=getResources().getStringArray(R.array.in1_fun);
        data_in2fun=getResources().getStringArray(R.array.in2_fun);
        data_outshdltype=getResources().getStringArray(R.array.outshdl_type);

        timeout=0;
    }

    /**
     * On the status screen, Back sends "close" and then finishes the activity. setTimeout comes
     * first so a "gsmst" ping does not go out in the meantime. On any other screen, Back just
     * rebuilds the status screen.
     */
    @Override
    public void onBackPressed(){
        if (main_content) {
            setTimeout();
            sendJsonCommand("close");
            super.onBackPressed();
        }
        else {
            userSetMainContent();
        }
    }

    /**
     * Each start gets a fresh uid. The connection thread is launched unless it is already running,
     * the timers are recreated, and the status screen is drawn with the status reset to
     * disconnected.
     */
    @Override
    protected void onStart(){
        super.onStart();
        activityRunning=true;
        uid=(int)System.currentTimeMillis();
        if (uid<0) uid=-uid;
        last_connectionStateText=getResources().getString(R.string.tcp_disconnected);
        if (cP == null) {
            cP = new connectionThread();
        }
        // runningState is set at the top of run(), so this check keeps a second thread from
        // starting while one is still alive.
        if (!cP.isRunned()) {
            (new Thread(cP)).start();
            showConnectProgress();
        }
        // initTasks returns at once if imei or pass is missing. In that case no timers exist and
        // nothing gets pinged.
        initTasks();  // задачи таймера
        userSetMainContent();
    }

    /**
     * Sends "close" and then stop() closes the socket input stream. That ends the read loop in
     * GetSocketData, which lets connectionThread close the socket and report connectionClosed.
     */
    @Override
    protected void onStop(){
        if (cP != null) { // если был запущен сокет, убиваем его
            sendJsonCommand("close");
            cP.stop();
        }
        // A cancelled java.util.Timer cannot take new tasks, which is why initTasks builds new
        // Timer objects on every onStart.
        timer_sec.cancel(); // закрываем таймер
        timer_ms.cancel(); // закрываем таймер
        autority=false; // сбрасываем флаг авторизации
        activityRunning=false;
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    /**
     * Any touch-down while an EditText has focus clears that focus and hides the soft keyboard.
     * The event is then dispatched normally, so the touched view still gets it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if(v instanceof EditText){
                v.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
        return super.dispatchTouchEvent( ev );
    }

    /**
     * 10 ticks of the 500 ms countdown come to about five seconds without status polling.
     * JsonParser resets the counter to zero early when a non-gsmst reply arrives.
     */
    void setTimeout(){
        timeout=10;
    }

    /**
     * Returns false when there is no connection object or the socket is not connected. A true
     * result only means a sendThread was started, not that the bytes were written.
     */
    public boolean sendMessage(String msg) {

        if (cP == null) {
            return false;
        }
        if (!cP.isConnected()) {
            return false;
        }
        (new Thread(new sendThread(msg))).start();

        return true;
    }

    /**
     * Runs every five seconds on the UI thread. If the connection thread has ended, it restarts it
     * and shows the connecting dialog. Otherwise it asks for "dispauth" until authorised, and
     * after that polls "gsmst" only when no command reply is pending.
     */
    public void sendPing(){
        if (cP == null)
            return;
        if (!cP.isRunned()) { // соединение не запущено, запускаем заново
            (new Thread(cP)).start();
            showConnectProgress();
        }
        else {
            if (!autority) {
                sendJsonCommand("dispauth");
            } else {
                if (timeout == 0) sendJsonCommand("gsmst");
            }
        }
    }

    /**
     * Posted to the UI thread by the connection thread when it exits. Clearing autority makes the
     * next ping, after the restart, authorise again before any status polls.
     */
    public void connectionClosed(){
        Log.d("TCPClient", "connection closed");
        if (!activityRunning) return;
        autority=false; // сбрасываем флаг авторизации
    }

    /**
     * The value "0" maps to the inactive string and any other value to the active one. outState
     * works the same way with the off/on strings.
     */
    public String inputState(String int_state){
        String result;
        if (int_state.equals("0")) {
            result=getString(R.string.state_diactive);
        }
        else {
            result=getString(R.string.state_active);
        }
        return result;
    }

    public String outState(String int_state){
        String result;
        if (int_state.equals("0")) {
            result=getString(R.string.state_off);
        }
        else {
            result=getString(R.string.state_on);
        }
        return result;
    }

    /**
     * Closes both progress dialogs first so the alert is not hidden behind a spinner. When the
     * activity is stopped, the message is dropped.
     */
    public void showMessage(int res_id){
        if (!activityRunning) return;
        closeConnectProgress();
        closeProgress();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.message_title);
        alertDialog.setIcon(R.drawable.ic_error_black_24dp);
        alertDialog.setMessage(res_id);
        alertDialog.setPositiveButton("OK", null);
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Same as the resource-id version, but takes text already built, as showParamError does.
     */
    public void showMessage(String msg){
        if (!activityRunning) return;
        closeConnectProgress();
        closeProgress();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.message_title);
        alertDialog.setIcon(R.drawable.ic_error_black_24dp);
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton("OK", null);
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Cancels any earlier connect dialog first. JsonParser closes this one when the "dispauth"
     * reply arrives, and showMessage closes it as well.
     */
    public void showConnectProgress(){
        closeConnectProgress();
        cpd = new ProgressDialog(this);
        cpd.setTitle(R.string.progress_connectingtitle);
        cpd.setMessage(getResources().getString(R.string.progress_connecting));
        cpd.show();
    }

    public void closeConnectProgress(){
        if (cpd==null) return;
        if (cpd.isShowing()) {
            cpd.cancel();
        }
    }

    /**
     * Does nothing unless authorised, so commands sent before login show no spinner. The OK button
     * lets the user dismiss the wait by hand. JsonParser closes it on any reply other than
     * "gsmst".
     */
    public void showProgress(){

        if (!autority) return;

        closeProgress();
        pd = new ProgressDialog(this);
        pd.setTitle(R.string.progress_title);
        pd.setMessage(getResources().getString(R.string.progress_message));
        pd.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                pd.cancel();
            }
        });
        pd.show();
    }

    public void closeProgress(){
        if (pd==null) return;
        if (pd.isShowing()) pd.cancel();
    }

    /**
     * Two timers: the 5 s task posts sendPing to the UI thread, and the 500 ms task lowers timeout
     * right on its timer thread. Both start with zero delay, so the first ping goes out as soon as
     * the activity starts.
     */
    public void initTasks(){
        if ((imei==null)||(pass==null)) return;
        timer_sec=new Timer();
        TimerTask tt_sec = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendPing();
                    }
                });
            }
        };
        timer_sec.schedule(tt_sec, 0, 5000);

        timer_ms=new Timer();
        TimerTask tt_ms = new TimerTask() {
            @Override
            public void run() {
                // Stops at zero, so a reset by JsonParser is not pushed below zero.
                if (timeout!=0) timeout-=1;
            }
        };
        timer_ms.schedule(tt_ms, 0, 500);
    }
    /**
     * Saves the status text before setContentView replaces the status layout that holds
     * connectionStateText. The text is restored when userSetMainContent runs again.
     */
    public void userSetContent(int res_layout){
        last_connectionStateText=connectionStateText.getText().toString();
        setContentView(res_layout);
        main_content=false;
    }
    /**
     * Inflates device_status again and rebinds its fields, so the status values stay blank until
     * the next "gsmst" reply fills them. The status text is coloured primary only when it equals
     * the authorised string, and red otherwise.
     */
    public void userSetMainContent(){
        setContentView(R.layout.device_status);
        main_content=true;
        connectionStateText=findViewById(R.id.textConnectionState);
        pbCsq=findViewById(R.id.progressCSQ);
        tvFw=findViewById(R.id.textFW);
        tvMem=findViewById(R.id.textMemUsage);
        tvIn1=findViewById(R.id.textIN1);
        tvIn2=findViewById(R.id.textIN2);
        tvOut=findViewById(R.id.textOut);
        tvAutoReg=findViewById(R.id.textAutoreg);
        tvNetTime=findViewById(R.id.textNetTime);
        // Clearing the wait lets the next five-second ping poll status right away after returning
        // to this screen.
        timeout=0;
        ((TextView)findViewById(R.id.textNameDevice)).setText(name+"\r\n("+imei+")");
        connectionStateText.setText(last_connectionStateText);
        if (last_connectionStateText.equals(getResources().getString(R.string.autorized))){
            connectionStateText.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        else{
            connectionStateText.setTextColor(getResources().getColor(R.color.colorRed));
        }
    }
    /**
     * Binds the add-user form and resets it. The end-date and entry-count fields stay hidden until
     * their checkboxes are ticked, which onClickButtons handles.
     */
    void clearUserParams(){
        usNum=findViewById(R.id.userNumber);
        usName=findViewById(R.id.userName);
        usType=findViewById(R.id.spinerUserType);
        usShedule=findViewById(R.id.spinerUserShedule);
        usDate=findViewById(R.id.userDate);
        usEntrys=findViewById(R.id.userEntrys);
        usCount=findViewById(R.id.checkUserCount);
        usNum.setText("");
        usName.setText("");

        ArrayAdapter<String> adapter1 = new
                ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data_type);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        usType.setAdapter(adapter1);

        ArrayAdapter<String> adapter2 = new
                ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data_shedule);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        usShedule.setAdapter(adapter2);

        usType.setSelection(0);
        usShedule.setSelection(0);

        ((CheckBox)(findViewById(R.id.checkUserDate))).setChecked(false);
        usDate.setVisibility(View.GONE);

        usCount.setChecked(false);
        usEntrys.setVisibility(View.GONE);
    }
    /**
     * Both filter dates start at the calendar captured in onCreate, in the same ddMMyyyy format
     * the date callbacks use, so the start and end dates are the same day until changed.
     */
    void initLogWindow(){

        btStDate=findViewById(R.id.btStDate);
        btEnDate=findViewById(R.id.btEnDate);
        btFindLog=findViewById(R.id.btFindLog);
        editFilterNum = findViewById(R.id.editFilterNum);
        spinnerOperation = findViewById(R.id.spinnerOperation);
        loglist = findViewById(R.id.loglist);   // список записей

        editFilterNum.setText("");
        btStDate.setText(String.format("%02d%02d%d",calendar.get(Calendar.DAY_OF_MONTH), (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.YEAR)));
        btEnDate.setText(btStDate.getText());

        ArrayAdapter<String> adapter = new
                ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data_operations);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOperation.setAdapter(adapter);
    }
    /**
     * Clears the number field and any earlier results before a new "gnum" lookup fills
     * userinfolist.
     */
    void initUserInfoWindow(){  // инициализация окна "Информация о пользователе"

        usNum=findViewById(R.id.userNumber);
        userinfolist=findViewById(R.id.userinfolist);

        usNum.setText("");
        userinfolist.removeAllViews();
    }
    /**
     * Binds every config widget and attaches the spinner adapters. It must run before
     * loadConfigFields, which writes into these fields and uses the adapters for setSelection.
     */
    void initConfigWindow(){

        tvCpassa=findViewById(R.id.editCpassa);
        tvCpassu=findViewById(R.id.editCpassu);
        tvCsimpin=findViewById(R.id.editCsimpin);
        tvCadr=findViewById(R.id.editCadr);
        tvCport=findViewById(R.id.editCport);
        tvCimpuls=findViewById(R.id.editCimp);
        tvCpause=findViewById(R.id.editCpause);
        tvCrepeate=findViewById(R.id.editCrepeate);
        spinnerCop=findViewById(R.id.spinnerCop);
        ArrayAdapter<String> adapter2 = new
                ArrayAdapter<>(this, android.R.layout.simple_spinner_item, data_gsmop);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCop.setAdapter(adapter2);

        toggleCout=findViewById(R.id.toggleCouttype);
        checkCallcall=findViewById(R.id.checkCallcall);
        checkCin1=findViewById(R.id.checkCin1);
        checkCin2=findViewById(R.id.checkCin2);
        checkCfoto=findViewById(R.id.checkCfoto);
        llCimpuls_param =findViewById(R.id.llCimpuls_param);
        tvCapn=findViewById(R.id.editCapn);
        llCshedule=findViewById(R.id.config_shedulelist);
        tvCrings=findViewById(R.id.editCrings);

        checkCinfouser=findViewById(R.id.checkCinfouser);

        spinnerCin1fun = findViewById(R.id.spinnerCin1fun);
        spinnerCin2fun = findViewById(R.id.spinnerCin2fun);

        ArrayAdapter<String> adapter3 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, data_in1fun);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCin1fun.setAdapter(adapter3);

        ArrayAdapter<String> adapter4 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, data_in2fun);
        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCin2fun.setAdapter(adapter4);

        tvCphotodelay=findViewById(R.id.editCphotodelay);
        tvCntp=findViewById(R.id.editCntp);
        checkCgnss=findViewById(R.id.checkCgnss);
        tvCtz=findViewById(R.id.editCtz);
        tvCarst=findViewById(R.id.editCarst);
        chCoutshdl=findViewById(R.id.checkCoutshdl);
        spCoutshdltype=findViewById(R.id.spinnerCoutshdltype);

        ArrayAdapter<String> adapter6 = new
                ArrayAdapter<>(this, android.R.layout.simple_spinner_item, data_outshdltype);
        adapter6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCoutshdltype.setAdapter(adapter6);

        cfoutshdlt1=findViewById(R.id.configoutshdlt1);
        cfoutshdlt2=findViewById(R.id.configoutshdlt2);

        lloutshdl=findViewById(R.id.config_lloutshdl);

        tvCphotodelayTitle=findViewById(R.id.textView21);

        spinnerCop.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // устанавливает параметры APN
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Operator position 5 is the only choice that shows the APN field.
                // saveConfigToDevice and loadConfigFields use the same position 5 rule.
                if (position==5) tvCapn.setVisibility(View.VISIBLE); else tvCapn.setVisibility(View.GONE);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Maps the user-type spinner position to the access string the server expects. Position 0 and
     * any position not listed give "user".
     */
    public String accessFromIndex(int ind){
        switch (ind){
            case 1: return  "manager";
            case 2: return "admin";
            case 3: return  "IPuser";
            default: return "user";
        }
    }

    /**
     * Builds an "add" request whose data is an array holding one user object. The end date and
     * entry count are read from their fields whether or not those fields are visible, and the
     * schedule goes out as its spinner position in string form.
     */
    void command_addUser() throws JSONException {   // команда добавить пользователя выполняется из окна редактирования пользователей
        JSONObject obj = new JSONObject();
        obj.put("number",usNum.getText().toString());
        obj.put("name",usName.getText().toString());
        obj.put("access",accessFromIndex(usType.getSelectedItemPosition()));
        obj.put("enddate",usDate.getText().toString());
        obj.put("passes",usEntrys.getText().toString());
        obj.put("shedule",Integer.toString(usShedule.getSelectedItemPosition()));

        JSONObject request = new JSONObject();
        JSONArray users = new JSONArray();
        users.put(obj);
        request.put("imei",imei);
        request.put("pass",pass);
        request.put("command","add");
        request.put("data",users);
        setTimeout();
        // The wire format is a PUT request line, a keep-alive header and a UID header, then a
        // blank line and the JSON body. Every request in this class uses this same layout.
        sendMessage("PUT / HTTP/1.1\r\nConnection: keep-alive\r\nUID: " +uid + "\r\n\r\n"+  request.toString());
    }

    /**
     * The data field is an array holding one phone number string. The reply is handled in the
     * "del" branch of JsonParser.
     */
    void command_deleteUser() throws JSONException {
        JSONObject request = new JSONObject();
        JSONArray numbers = new JSONArray();
        numbers.put(usNum.getText().toString());
        request.put("imei",imei);
        request.put("pass",pass);
        request.put("command","del");
        request.put("data",numbers);
        setTimeout();
        sendMessage( "PUT / HTTP/1.1\r\nConnection: keep-alive\r\nUID: " +uid + "\r\n\r\n"+ request.toString());
    }

    /**
     * An empty number filter is sent as "x". The operation filter is the spinner position. Each
     * reply arrives as a batch and is handled in the "gchrono" branch.
     */
    void command_getlog() throws JSONException {    // формирует и выполняет запрос данных лог файла
        JSONObject obj = new JSONObject();
        obj.put("sdate",btStDate.getText().toString());
        obj.put("edate",btEnDate.getText().toString());
        obj.put("number",(editFilterNum.getText().toString().isEmpty())?"x":editFilterNum.getText().toString());
        obj.put("operation",Integer.toString(spinnerOperation.getSelectedItemPosition()));
        obj.put("type","digit");

        JSONObject request = new JSONObject();
        request.put("imei",imei);
        request.put("pass",pass);
        request.put("command","gchrono");
        request.put("data",obj);
        setTimeout();
        sendMessage("PUT / HTTP/1.1\r\nConnection: keep-alive\r\nUID: " +uid + "\r\n\r\n"+ request.toString());
    }

    /**
     * Rebuilds the user schedules from the rows in llCshedule, then adds every scalar setting and
     * the output-schedule block, and sends the whole object as "sconf2". The schedule row ids
     * depend on the numbering used in addSheduleItem.
     */
    void command_writeConfig() throws JSONException {   // формирует и отправляет команду записи конфигурации прибора
        JSONObject config = new JSONObject();
        CheckBox cd1,cd2,cd3,cd4,cd5,cd6,cd7;
        JSONArray jsonArray=new JSONArray();
        JSONObject e;
        TableRow tr;
        int i,j;
        View item_view;

        for (i=0;i<llCshedule.getChildCount();i++){

            item_view=llCshedule.getChildAt(i);
            e = new JSONObject();

            // addSheduleItem numbered rows from 1 and gave each day box the id index+110 and so
            // on, so child i, which is row i+1, has Monday at i+111. For example, child 1 has
            // Monday id 112 and Sunday id 172.
            cd1=findViewById(i+111);    // is mon
            cd2=findViewById(i+121);    // is tue
            cd3=findViewById(i+131);    // is wed
            cd4=findViewById(i+141);    // is thu
            cd5=findViewById(i+151);    // is fry
            cd6=findViewById(i+161);    // is sat
            cd7=findViewById(i+171);    // is sun

            // Day bits run from bit 0 for the first box to bit 6 for the seventh. Ticking the
            // first and third boxes gives 0x01|0x04 = 5, which is sent as "5".
            j=0;
            if (cd1.isChecked()) j|=0x01;
            if (cd2.isChecked()) j|=0x02;
            if (cd3.isChecked()) j|=0x04;
            if (cd4.isChecked()) j|=0x08;
            if (cd5.isChecked()) j|=0x10;
            if (cd6.isChecked()) j|=0x20;
            if (cd7.isChecked()) j|=0x40;

            e.put("days",Integer.toString(j));
            // The time button of child i has id i+201. Its "HH-HH" text is cut at characters 0-2
            // for st and 3-5 for et.
            e.put("st",((Button)item_view.findViewById(i+201)).getText().toString().substring(0,2));
            e.put("et",((Button)item_view.findViewById(i+201)).getText().toString().substring(3,5));
            jsonArray.put(e);
        }

        config.put("adminpass",tvCpassa.getText().toString());
        config.put("managerpass",tvCpassu.getText().toString());
        config.put("allcall",(checkCallcall.isChecked())?"1":"0");
        config.put("usein1",(checkCin1.isChecked())?"1":"0");
        config.put("usein2",(checkCin2.isChecked())?"1":"0");
        config.put("photofix",(checkCfoto.isChecked())?"1":"0");
        config.put("opgsm",Integer.toString(spinnerCop.getSelectedItemPosition()));
        // An empty APN is sent as ",," rather than as an empty string.
        config.put("apn",(tvCapn.getText().toString().isEmpty())?",,":tvCapn.getText().toString());
        config.put("simpin",tvCsimpin.getText().toString());
        config.put("server",tvCadr.getText().toString());
        config.put("port",tvCport.getText().toString());
        config.put("outtype",(toggleCout.isChecked())?"1":"0");
        config.put("outimp",tvCimpuls.getText().toString());
        config.put("outpause",tvCpause.getText().toString());
        config.put("outrepeate",tvCrepeate.getText().toString());
        config.put("shedule",jsonArray);

        config.put("rings",tvCrings.getText().toString());

        // A disabled input always sends function "0". Otherwise the spinner position is sent.
        if (checkCin1.isChecked()){
            config.put("in1fun",Integer.toString(spinnerCin1fun.getSelectedItemPosition()));
        }
        else{
            config.put("in1fun","0");
        }
        if (checkCin2.isChecked()){
            config.put("in2fun",Integer.toString(spinnerCin2fun.getSelectedItemPosition()));
        }
        else{
            config.put("in2fun","0");
        }

        if (tvCntp.getText().toString().isEmpty()) {    // пустой сервер NTP отправляется пустой строкой
            config.put("ntpserver","");
        }else{
            config.put("ntpserver",tvCntp.getText().toString());
        }
        if (checkCgnss.isChecked()){ // активирован ли флаг, использовать  ли время по GNSS
            config.put("gnsstime","1");
        }
        else{
            config.put("gnsstime","0");
        }
        config.put("timezone",tvCtz.getText().toString());

        if (tvCarst.getText().toString().isEmpty()) { // пустое поле AutoRestart отправляется пустой строкой
            config.put("autorestart","");
        }else{
            config.put("autorestart",tvCarst.getText().toString());
        }

        // расписание события на выходе

        if (chCoutshdl.isChecked()) config.put("outshedule","1"); else config.put("outshedule","0");

        if (checkCinfouser.isChecked()){
            config.put("smstounreg","1");
        }
        else{
            config.put("smstounreg","0");
        }

        // An empty photo delay is sent as "0". saveConfigToDevice already rejects an empty delay
        // when the photo option is on.
        if (tvCphotodelay.getText().toString().isEmpty()){ // если время задержки фото = "" то устанавливаем 0
            config.put("photodelay","0");
        }
        else {
            config.put("photodelay",tvCphotodelay.getText().toString());
        }
        // параметры расписания выхода
        JSONObject sh = new JSONObject();

        // The output-schedule type is the spinner position. The times are taken from the two
        // buttons as hour and minute pairs.
        sh.put("type",Integer.toString(spCoutshdltype.getSelectedItemPosition()));

        // Any button text that is not exactly five characters is reset to "00-00" on screen before
        // slicing. This makes sure substring(3,5) has characters to read.
        if (cfoutshdlt1.getText().toString().length()!=5) cfoutshdlt1.setText("00-00");
        if (cfoutshdlt2.getText().toString().length()!=5) cfoutshdlt2.setText("00-00");

        sh.put("h1",cfoutshdlt1.getText().toString().substring(0,2));
        sh.put("m1",cfoutshdlt1.getText().toString().substring(3,5));
        sh.put("h2",cfoutshdlt2.getText().toString().substring(0,2));
        sh.put("m2",cfoutshdlt2.getText().toString().substring(3,5));

        // The output-schedule days use the same bit order as the user schedules. The boxes are
        // found by their layout ids sh1 to sh7, four in the first table row and three in the
        // second. The schedule rows renamed their own sh1 to sh7 boxes, so these ids only match
        // here.
        j=0;
        tr=findViewById(R.id.trsh1);
        for (i=0;i<tr.getChildCount();i++){
            switch(tr.getChildAt(i).getId()){
                case R.id.sh1:
                    if (((CheckBox)tr.getChildAt(i)).isChecked()) j|=0x01;
                    break;
                case R.id.sh2:
                    if (((CheckBox)tr.getChildAt(i)).isChecked()) j|=0x02;
                    break;
                case R.id.sh3:
                    if (((CheckBox)tr.getChildAt(i)).isChecked()) j|=0x04;
                    break;
                case R.id.sh4:
                    if (((CheckBox)tr.getChildAt(i)).isChecked()) j|=0x08;
                    break;
            }
        }

        tr=findViewById(R.id.trsh2);
        for (i=0;i<tr.getChildCount();i++){
            switch(tr.getChildAt(i).getId()){
                case R.id.sh5:
                    if (((CheckBox)tr.getChildAt(i)).isChecked()) j|=0x10;
                    break;
                case R.id.sh6:
                    if (((CheckBox)tr.getChildAt(i)).isChecked()) j|=0x20;
                    break;
                case R.id.sh7:
                    if (((CheckBox)tr.getChildAt(i)).isChecked()) j|=0x40;
                    break;
            }
        }

        sh.put("days",Integer.toString(j));

        config.put("sheduleparam",sh);

        JSONObject request = new JSONObject();
        request.put("imei",imei);
        request.put("pass",pass);
        // The "sconfig" and "sconf2" replies share one branch in JsonParser.
        request.put("command","sconf2");
        request.put("data",config);
        setTimeout();
        sendMessage("PUT / HTTP/1.1\r\nConnection: keep-alive\r\nUID: " +uid + "\r\n\r\n"+ request.toString());

    }

    /**
     * Refuses to send when any of these is true: the admin or manager password is empty; a server
     * is set without a port; pulse output is on and impulse, pause or repeat is empty; operator 5
     * has no APN; the rings field is empty; photo is on with no delay; or the time zone is empty.
     * Otherwise it sends and shows the wait dialog.
     */
    void saveConfigToDevice() throws JSONException {    // вызываетя перед записью конфигурации на девайс - здесь идет проверка на критичные данные
        if (tvCpassa.getText().toString().isEmpty()||tvCpassu.getText().toString().isEmpty()||(!(tvCadr.getText().toString().isEmpty())&&tvCport.getText().toString().isEmpty()) || ((toggleCout.isChecked())&&((tvCimpuls.getText().toString().isEmpty())||(tvCpause.getText().toString().isEmpty())||(tvCrepeate.getText().toString().isEmpty()))) || ((spinnerCop.getSelectedItemPosition()==5)&&(tvCapn.getText().toString().isEmpty())) || (tvCrings.getText().toString().isEmpty()) || ((checkCfoto.isChecked())&&(tvCphotodelay.getText().toString().isEmpty())) || (tvCtz.getText().toString().isEmpty())){
            showMessage(R.string.message_msgcheck);
            return;
        }
        else{
            command_writeConfig();  // записываем
            showProgress();
        }
    }

    /**
     * Operation code j is shown as array entry j+1. For example, code 3 gives data_operations[4].
     * A negative code gives an empty string, and so does any code whose j+1 is at or past the
     * array length.
     */
    String logOpStringFromIndex(int i){
        if (i<0) return "";
        if (i+1>=data_operations.length) return "";
        return data_operations[i+1];
    }

    /**
     * Bounds-checks the schedule code against data_shedule and gives an empty string when it is
     * out of range.
     */
    String sheduleStringFromIndex(int i){   // преобразуем код расписания в текст по индексу
        if (i<0) return "";
        if (i>=data_shedule.length) return "";
        return data_shedule[i];
    }

    /**
     * Turns epoch seconds into milliseconds and subtracts the zone's raw offset before formatting
     * in that zone. The result is the timestamp's UTC clock reading, ignoring daylight saving.
     * With a +3 h offset and a timestamp of 3600, dm is -7200000 and the text shows 01:00.
     */
    String getDateFromTimeStamp(String timestamp){
        TimeZone tz=TimeZone.getDefault();
        long dm;
        // A non-numeric timestamp throws here, before the try block, so the exception reaches the
        // caller instead of producing "---".
        dm=Long.parseLong(timestamp)*1000 - tz.getRawOffset();
        String result="";
        try{
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            result = format.format(new Date(dm));
        }catch (Exception e){
            result="---";
        }
        return result;
    }

    /**
     * Inflates one log row into loglist with the formatted time, the operation text and the
     * number. Rows build up across batches until btFindLog clears the list.
     */
    void addItemToLogList(JSONObject record) throws JSONException { //========================================== задействовано в ответе на команду логов
        View item_view;
        TextView txtV;

        item_view=getLayoutInflater().inflate(R.layout.log_item,loglist,false);
        txtV=item_view.findViewById(R.id.tvLDT);
        txtV.setText(getDateFromTimeStamp(record.getString("date")));
        txtV=item_view.findViewById(R.id.tvLOp);
        int j=Integer.parseInt(record.getString("operation"));
        // Codes 1 to 3 and code 8 carry a detail string in "what", which is appended after a
        // colon. Every other code shows only its operation text.
        if (((j>0)&&(j<4))||(j==8)){
            txtV.setText(logOpStringFromIndex(j)+": "+record.getString("what"));
        }
        else {
            txtV.setText(logOpStringFromIndex(j));
        }
        txtV=item_view.findViewById(R.id.tvLName);
        txtV.setText(record.getString("number"));
        loglist.addView(item_view);
    }

    /**
     * i is the 1-based schedule number. The row gets id i+100, the time button i+200 and the day
     * boxes i+110 to i+170. command_writeConfig rebuilds these ids from the child index plus one,
     * so the two methods must use the same numbering.
     */
    void addSheduleItem(JSONObject item, int i) throws JSONException {
        View item_view;
        TextView txtV;
        CheckBox box1,box2,box3,box4,box5,box6,box7;
        item_view = getLayoutInflater().inflate(R.layout.shedule_item, llCshedule, false);

        item_view.setId(i+100);

        txtV = item_view.findViewById(R.id.shName);
        txtV.setText(getResources().getText(R.string.user_shedule)+" "+i);

        txtV=item_view.findViewById(R.id.shTime);     // кнопка со временем интервала
        // Displays "st-et", for example "08-18". onClickSheduleTime and command_writeConfig both
        // depend on this five-character layout.
        txtV.setText(item.getString("st")+"-"+item.getString("et"));
        txtV.setId(i+200);


        box1=item_view.findViewById(R.id.sh1);
        box2=item_view.findViewById(R.id.sh2);
        box3=item_view.findViewById(R.id.sh3);
        box4=item_view.findViewById(R.id.sh4);
        box5=item_view.findViewById(R.id.sh5);
        box6=item_view.findViewById(R.id.sh6);
        box7=item_view.findViewById(R.id.sh7);

        box1.setId(i+110);
        box2.setId(i+120);
        box3.setId(i+130);
        box4.setId(i+140);
        box5.setId(i+150);
        box6.setId(i+160);
        box7.setId(i+170);

        box1.setChecked(false);
        box2.setChecked(false);
        box3.setChecked(false);
        box4.setChecked(false);
        box5.setChecked(false);
        box6.setChecked(false);
        box7.setChecked(false);

        // The days bitmask is decoded with the same bit order command_writeConfig encodes. All
        // boxes are cleared first, so a missing bit leaves its box unticked.
        int s=item.getInt("days");

        if ((s&0x01)==0x01) box1.setChecked(true);
        if ((s&0x02)==0x02) box2.setChecked(true);
        if ((s&0x04)==0x04) box3.setChecked(true);
        if ((s&0x08)==0x08) box4.setChecked(true);
        if ((s&0x10)==0x10) box5.setChecked(true);
        if ((s&0x20)==0x20) box6.setChecked(true);
        if ((s&0x40)==0x40) box7.setChecked(true);

        llCshedule.addView(item_view);
    }

    /**
     * Adds one result row to userinfolist for a "gnum" reply, turning the schedule code into its
     * name and the end date into a readable form.
     */
    void showUserInfo(JSONObject obj) throws JSONException{ //========================================== задействовано в ответе на команду gnum
        View item_view;
        TextView txtV;
        item_view=getLayoutInflater().inflate(R.layout.user_item,userinfolist,false);

        txtV=item_view.findViewById(R.id.tvUNum);
        txtV.setText(obj.getString("number"));

        txtV=item_view.findViewById(R.id.tvUName);
        txtV.setText(obj.getString("name"));

        txtV=item_view.findViewById(R.id.tvUType);
        txtV.setText(obj.getString("access"));

        txtV=item_view.findViewById(R.id.tvUShedule);
        txtV.setText(sheduleStringFromIndex(Integer.parseInt(obj.getString("shedule"))));

        txtV=item_view.findViewById(R.id.tvUDate);
        // An end date of "01011970" is shown as blank. Any other ddMMyyyy value is rearranged:
        // "DDMMYYYY" becomes "YYYY-MM-DD".
        if (obj.getString("enddate").equals("01011970")) txtV.setText("");
        else {
            String st=obj.getString("enddate");
            txtV.setText(st.substring(4)+"-"+st.substring(2,4)+"-"+st.substring(0,2));
        }

        txtV=item_view.findViewById(R.id.tvUCount);
        txtV.setText(obj.getString("passes"));

        userinfolist.addView(item_view);
    }
    /**
     * Fills the config form from a "gconf2" reply. Each flag is set before the visibility of the
     * section it controls, so shown and hidden parts match the loaded values. A missing key throws
     * JSONException and stops the fill at that point.
     */
    void loadConfigFields(JSONObject obj) throws JSONException {

        tvCpassa.setText(obj.getString("adminpass"));
        tvCpassu.setText(obj.getString("managerpass"));
        tvCsimpin.setText(obj.getString("simpin"));
        tvCadr.setText(obj.getString("server"));
        tvCport.setText(obj.getString("port"));
        tvCimpuls.setText(obj.getString("outimp"));
        tvCpause.setText(obj.getString("outpause"));
        tvCrepeate.setText(obj.getString("outrepeate"));
        // The spinner selection must come before the APN visibility check just below, which reads
        // the selected position.
        spinnerCop.setSelection(Integer.parseInt(obj.getString("opgsm")));
        tvCapn.setText(obj.getString("apn"));
        if (spinnerCop.getSelectedItemPosition()==5) tvCapn.setVisibility(View.VISIBLE);
        else tvCapn.setVisibility(View.GONE);

        toggleCout.setChecked((obj.getString("outtype").equals("1")));
        if (toggleCout.isChecked()) llCimpuls_param.setVisibility(View.VISIBLE);
        else llCimpuls_param.setVisibility(View.GONE);

        if (obj.getString("allcall").equals("1")) checkCallcall.setChecked(true);
        else checkCallcall.setChecked(false);
        if (obj.getString("usein1").equals("1")) checkCin1.setChecked(true);
        else checkCin1.setChecked(false);
        if (obj.getString("usein2").equals("1")) checkCin2.setChecked(true);
        else checkCin2.setChecked(false);
        if (obj.getString("photofix").equals("1")) checkCfoto.setChecked(true);
        else checkCfoto.setChecked(false);

        // The schedule rows are rebuilt from scratch and numbered from 1, which gives the ids
        // command_writeConfig expects.
        llCshedule.removeAllViews();
        JSONArray jsonArray=obj.getJSONArray("shedule");
        for (int i=0;i<jsonArray.length();i++){
            addSheduleItem(jsonArray.getJSONObject(i),i+1);
        }
        tvCrings.setText(obj.getString("rings"));

        // checkCin1 and checkCin2 were set above, so their spinners' visibility matches the loaded
        // input flags.
        spinnerCin1fun.setSelection(Integer.parseInt(obj.getString("in1fun")));
        spinnerCin1fun.setVisibility((checkCin1.isChecked())?View.VISIBLE:View.GONE);
        spinnerCin2fun.setSelection(Integer.parseInt(obj.getString("in2fun")));
        spinnerCin2fun.setVisibility((checkCin2.isChecked())?View.VISIBLE:View.GONE);

        tvCntp.setText(obj.getString("ntpserver"));

        if (obj.getString("gnsstime").equals("1"))  checkCgnss.setChecked(true);
        else checkCgnss.setChecked(false);
        tvCtz.setText(obj.getString("timezone"));

        tvCarst.setText(obj.getString("autorestart"));

        // использовать ли расписание выхода

        if (obj.getString("outshedule").equals("1")) chCoutshdl.setChecked(true);
        else chCoutshdl.setChecked(false);

        if (chCoutshdl.isChecked()) lloutshdl.setVisibility(View.VISIBLE);
        else lloutshdl.setVisibility(View.GONE);

        if (obj.getString("smstounreg").equals("1")){
            checkCinfouser.setChecked(true);
        }
        else{
            checkCinfouser.setChecked(false);
        }

        if (checkCfoto.isChecked()) {
            tvCphotodelay.setVisibility(View.VISIBLE);
            tvCphotodelayTitle.setVisibility(View.VISIBLE);
        }
        else{
            tvCphotodelay.setVisibility(View.GONE);
            tvCphotodelayTitle.setVisibility(View.GONE);
        }
        tvCphotodelay.setText(obj.getString("photodelay"));

        // obj now points at the nested output-schedule object. Every read below comes from it, not
        // from the top-level config.
        obj=obj.getJSONObject("sheduleparam");
        spCoutshdltype.setSelection(Integer.parseInt(obj.getString("type")));
        cfoutshdlt1.setText(obj.getString("h1")+"-"+obj.getString("m1"));
        cfoutshdlt2.setText(obj.getString("h2")+"-"+obj.getString("m2"));

        int s,i;
        TableRow tablerow;      // дни недели расписания выхода
        // Decodes the output-schedule day mask into the seven layout boxes, ticking or clearing
        // each one explicitly.
        s=Integer.parseInt(obj.getString("days"));
        tablerow = findViewById(R.id.trsh1);
        for(i=0;i<tablerow.getChildCount();i++) {
            switch(tablerow.getChildAt(i).getId()) {
                case R.id.sh1:
                    if ((s&0x01)==0x01) ((CheckBox)tablerow.getChildAt(i)).setChecked(true);
                    else ((CheckBox)tablerow.getChildAt(i)).setChecked(false);
                    break;
                case R.id.sh2:
                    if ((s&0x02)==0x02) ((CheckBox)tablerow.getChildAt(i)).setChecked(true);
                    else ((CheckBox)tablerow.getChildAt(i)).setChecked(false);
                    break;
                case R.id.sh3:
                    if ((s&0x04)==0x04) ((CheckBox)tablerow.getChildAt(i)).setChecked(true);
                    else ((CheckBox)tablerow.getChildAt(i)).setChecked(false);
                    break;
                case R.id.sh4:
                    if ((s&0x08)==0x08) ((CheckBox)tablerow.getChildAt(i)).setChecked(true);
                    else ((CheckBox)tablerow.getChildAt(i)).setChecked(false);
                    break;
            }
        }
        tablerow = findViewById(R.id.trsh2);
        for(i=0;i<tablerow.getChildCount();i++) {
            switch(tablerow.getChildAt(i).getId()) {
                case R.id.sh5:
                    if ((s&0x10)==0x10) ((CheckBox)tablerow.getChildAt(i)).setChecked(true);
                    else ((CheckBox)tablerow.getChildAt(i)).setChecked(false);
                    break;
                case R.id.sh6:
                    if ((s&0x20)==0x20) ((CheckBox)tablerow.getChildAt(i)).setChecked(true);
                    else ((CheckBox)tablerow.getChildAt(i)).setChecked(false);
                    break;
                case R.id.sh7:
                    if ((s&0x40)==0x40) ((CheckBox)tablerow.getChildAt(i)).setChecked(true);
                    else ((CheckBox)tablerow.getChildAt(i)).setChecked(false);
                    break;
            }
        }
    }

    //===========================================

    void command(Writer writer, String command, String data, String access) throws IOException{
        // Writes one flat JSON object with imei, pass, command, access and data. All five are
        // strings, so data such as a phone number goes out as a JSON string, not a nested value.
        JsonWriter w = new JsonWriter(writer);
        w.beginObject();
            w.name("imei").value(imei);
            w.name("pass").value(pass);
            w.name("command").value(command);
            w.name("access").value(access);
            w.name("data").value(data);
        w.endObject();
    }

    /**
     * Sends an empty access field. Any serialisation error is printed and reported as false, the
     * same result as having no connection.
     */
    public boolean sendJsonCommand(String command, String data){
        try {
            StringWriter writer = new StringWriter();
            command(writer, command, data, "");
            return sendMessage("PUT / HTTP/1.1\r\nConnection: keep-alive\r\nUID: " + uid + "\r\n\r\n" + writer.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    public boolean sendJsonCommand(String command){
        return sendJsonCommand(command, "");
    }
    /**
     * Handles one JSON block from the reader on the UI thread. Replies for another imei are
     * ignored. Each branch below tests its own response name, and a parse error anywhere stops the
     * remaining branches.
     */
    public void JsonParser(String jsonstring){
        try {
            JSONObject obj = new JSONObject(jsonstring);

            if (!obj.getString("imei").equals(imei)) return;

            String response=obj.getString("response");
            // data is read as a string even when it holds an object or array. Branches that need
            // structure parse it again, or read it from obj.
            String data=obj.getString("data");

            // Any reply except the periodic status ends the command wait: the counter is cleared
            // and the spinner is closed.
            if (!response.equals("gsmst")) {  // gsmst приходит на периодический опрос и прогресс не закрывает
                timeout = 0; // обнуляем ожидание
                closeProgress(); // закрываем окно ожидания
            }

            // "ok" marks the session as authorised. Known error strings map to specific status
            // texts. An unknown error keeps the current text but still turns it red and leaves
            // autority false.
            if (response.equals("dispauth")){
                closeConnectProgress();
                int i;
                if (data.equals("ok")) { // запрос авторизации на диспетчерской
                    autority=true;
                    connectionStateText.setText(R.string.autorized);
                    connectionStateText.setTextColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    autority=false;
                    switch (data) { // дальше обрабатываем возможные ошибки
                        case "not registred": // нет зарегистрировованного на диспетчерской
                            i = 0;
                            break;
                        case "not connected": // девайс не подключен
                            i = 1;
                            break;
                        case "denied": // адрес диспетчерской  используется другим пользователем
                            i = 2;
                            break;
                        case "fail auth": // неверный   пароль диспетчерской для этого номера
                            i = 3;
                            break;
                        default: // непонятная ошибка
                            i = -1;
                            break;
                    }
                    switch (i){
                        case 0:
                            connectionStateText.setText(R.string.not_registred);
                            break;
                        case 1:
                            connectionStateText.setText(R.string.not_connected);
                            break;
                        case 2:
                            connectionStateText.setText(R.string.device_used);
                            break;
                        case 3:
                            connectionStateText.setText(R.string.password_incorrect);
                            break;
                    }
                    connectionStateText.setTextColor(getResources().getColor(R.color.colorRed));
                }
            }

            // Status is drawn only on the main screen and only when data looks like an object, so
            // plain error strings in a "gsmst" reply are skipped.
            if (response.equals("gsmst")&&  data.contains("{")&& main_content){        // статус gsm
                JSONObject objData=(JSONObject)obj.get("data");
                pbCsq.setProgress(objData.getInt("csq"));
                tvFw.setText(getString(R.string.strFW)+" "+objData.getString("fw"));
                // Memory use is shown as the stored count over a fixed 15000.
                tvMem.setText(getString(R.string.strMemUsage)+" "+objData.getString("nums")+"/15000");
                tvIn1.setText(getString(R.string.strIN1)+" "+inputState(objData.getString("in1")));
                tvIn2.setText(getString(R.string.strIN2)+" "+inputState(objData.getString("in2")));
                tvOut.setText(getString(R.string.strOUT)+" "+outState(objData.getString("out")));
                tvAutoReg.setText(getString(R.string.strAutoreg)+" "+outState(objData.getString("ar")));
                tvNetTime.setText(getString(R.string.strNetTime)+" "+objData.getString("nettime"));
                if (rr) {
                    tvNetTime.setText("sdfdsfewt");
                    rr = false;
                }

            }

            // Replies are "denied", "full memory", a "param" error or an array. In the array case,
            // "1" as the first element means success, and the form is closed.
            if (response.equals("add")) { // команда добавления пользователя
                if (data.equals("denied")) {
                    showMessage(R.string.message_accesserror);
                }
                else if (data.equals("full memory")){
                    showMessage(R.string.message_fullmem);
                }
                else if (data.contains("param")){
                    // substring(5) removes the five-character "param" prefix and passes the rest,
                    // for example " 7", to showParamError, which trims it before parsing.
                    showParamError("add",data.substring(5));
                }
                else if (data.contains("[")){
                    if ((new JSONArray(data)).getString(0).equals("1")) {
                        showMessage(R.string.message_useradded);
                        userSetMainContent();
                    }
                    else {
                        showMessage(R.string.message_adderror);
                    }
                }
            }

            // Any reply that is not "denied" or a "param" error is parsed as an array. A first
            // element of "1" means the user was deleted.
            if (response.equals("del")) { // команда удаления пользователя
                if (data.equals("denied")) {
                    showMessage(R.string.message_accesserror);
                }
                else if (data.contains("param")){
                    showParamError("del",data.substring(5));
                }
                else{
                    if ((new JSONArray(data)).getString(0).equals("1")) {
                        showMessage(R.string.message_userdeleted);
                        userSetMainContent();
                    }
                    else {
                        showMessage(R.string.message_errordelete);
                    }
                }
            }

            // A found user is added as a row under any earlier results. onClickButtons clears the
            // list before each lookup.
            if (response.equals("gnum")) { // команда получить информацию о пользователе из окна добавления пользователя
                if (data.equals("denied")) {
                    showMessage(R.string.message_accesserror);
                }
                else if (data.equals("not finded")){
                    showMessage(R.string.message_notfind);
                }
                else {
                    showUserInfo(new JSONObject(data));
                }
            }

            // Any other data value in this branch leaves the spinner closed with no message.
            if ((response.equals("sconfig"))||(response.equals("sconf2"))) { // команда записать конфигурацию
                if (data.equals("denied")) {
                    showMessage(R.string.message_accesserror);
                }
                else if (data.equals("ok")) {
                    showMessage(R.string.message_configwrited);
                }
                else if (data.contains("param")){
                    showParamError("conf",data.substring(5));
                }
            }

            // Switches to the config layout, binds its widgets, then fills them. This order is
            // required because loadConfigFields writes into fields that initConfigWindow binds.
            if ((response.equals("gconfig"))||(response.equals("gconf2"))) { // команда прочитать конфигурацию
                if (data.equals("denied")) {
                    showMessage(R.string.message_accesserror);
                }
                else {
                    userSetContent(R.layout.device_config2);
                    initConfigWindow();
                    loadConfigFields(new JSONObject(data));
                    showMessage(R.string.message_configreaded);
                }
            }

            if (response.equals("setout")) { // команда активировать выход
                if (data.equals("ok")) {
                    showMessage(R.string.message_outactivated);
                }
            }

            // Each reply is one batch of records, appended to loglist, and "next" asks for the
            // following batch. A reply that is not a JSON array throws JSONException, which is
            // caught below, so no further "next" is sent.
            if (response.equals("gchrono")) {   // обработка получения хронологии, ниже вывод в окно хронологии (лога)
                if (data.equals("denied")) {
                    showMessage(R.string.message_accesserror);
                }
                else {
                    JSONArray j_array=new JSONArray(data);
                    for (int i=0;i<j_array.length();i++){
                        addItemToLogList(new JSONObject(j_array.get(i).toString()));
                    }
                    sendJsonCommand("next");
                }
            }

            // The "defrag" result is reported only for "denied" and "ok".
            if (response.equals("defrag")) { // запрос на дефрагментацию
                if (data.equals("denied")) {
                    showMessage(R.string.message_accesserror);
                }
                else if (data.equals("ok")) {
                    showMessage(R.string.message_defragok);
                }
          }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The onClick target for the device-menu buttons, all of which require authorisation. Cases
     * that swap layouts bind their fields right after userSetContent. Settings and defrag only
     * send a request and show a spinner until the reply comes.
     */
    public void onClickDeviceMenu(View v){  // навигация по меню окна системы что делать с устройством
        if (!autority) {
            showMessage(R.string.message_notautority);
            return;
        }
        switch (v.getId()) {
            case (R.id.buttonAddUser):
                userSetContent(R.layout.user_params);
                clearUserParams();
                break;
            case (R.id.buttonDeleteUser):
                userSetContent(R.layout.delete_user);
                usNum=findViewById(R.id.userNumber);
                usNum.setText("");
                break;
            case (R.id.buttonFindUser):
                userSetContent(R.layout.user_info);
                initUserInfoWindow();
                break;
            case (R.id.buttonLogDevice):
                userSetContent(R.layout.log_window);
                initLogWindow();
                break;
            case (R.id.buttonDeviceSettings):
                setTimeout();
                sendJsonCommand("gconf2");
                showProgress();
                break;
            case (R.id.buttonDefrag):
                setTimeout();
                sendJsonCommand("defrag");
                showProgress();
                break;
            // Reset sends a request with no spinner, and JsonParser has no branch for its reply.
            case (R.id.buttonReset):
                setTimeout();
                sendJsonCommand("reset");
                break;
        }
    }

    /**
     * Opens at the calendar captured in onCreate, not at the date already shown on the button.
     */
    public void showDatePicker(){
        (new DatePickerDialog(this,DateCallBack,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH))).show();
    }

    /**
     * The shared onClick target for every sub-screen. Each case uses fields bound by its own
     * screen's init method, so a button only works while its layout is showing.
     */
    public void onClickButtons(View v) throws JSONException {   // ========================================== функция обратотки нажатия кнопок
        switch (v.getId()) {
            //====================================================================================================== кнопки окна пользователей
            case (R.id.userbuttonsave):
                // A phone number is required. The entry count is required only when its checkbox
                // is ticked.
                if (usNum.getText().toString().isEmpty()||(usCount.isChecked()&&usEntrys.getText().toString().isEmpty())) showMessage(R.string.message_msgcheck);
                else {
                    command_addUser();
                    showProgress();
                }
                break;
            case (R.id.userbuttondelete):
                if (usNum.getText().toString().isEmpty()) showMessage(R.string.message_msgcheck);
                else{
                    command_deleteUser();
                    showProgress();
                }
                break;
            case (R.id.userbuttongetnum):
                if (usNum.getText().toString().isEmpty()) showMessage(R.string.message_msgcheck);
                else{
                    // Clears earlier results so only the answer to this lookup appears in the
                    // list.
                    userinfolist.removeAllViews();
                    setTimeout();
                    sendJsonCommand("gnum",usNum.getText().toString());
                    showProgress();
                }
                break;
            case (R.id.userbuttoncancel):
                userSetMainContent();
                break;
            case (R.id.userDate):
                showDatePicker();
                break;
            case (R.id.checkUserDate):
                if (((CheckBox)v).isChecked()) {
                    usDate.setVisibility(View.VISIBLE);
                    showDatePicker();
                }
                else{
                    usDate.setVisibility(View.GONE);
                }
                break;
            case (R.id.checkUserCount):
                if (((CheckBox)v).isChecked()) {
                    usEntrys.setVisibility(View.VISIBLE);
                }
                else{
                    usEntrys.setVisibility(View.GONE);
                }
                break;
            //===========================================================================================
            case (R.id.btEnDate):
                showEnDate();
                break;
            case (R.id.btStDate):
                showStDate();
                break;
            case (R.id.configbuttonsave):
                saveConfigToDevice();
                break;
            case (R.id.btFindLog):
                loglist.removeAllViews();
                command_getlog();   // формирует и выполняет запрос на получение записей лог файла
                showProgress();     // показываем прогресс
                break;
            case (R.id.buttonActivateOut):
                setTimeout();
                sendJsonCommand("setout","1");
                showProgress();
                break;
            case (R.id.toggleButton):
                setTimeout();
                // A checked toggle sends "autoreg" with "0" and an unchecked toggle sends "1".
                if (((ToggleButton)v).isChecked()) sendJsonCommand("autoreg","0");
                else sendJsonCommand("autoreg","1");
                showProgress();
                break;
            case (R.id.toggleCouttype):
                if (((ToggleButton)v).isChecked()) llCimpuls_param.setVisibility(View.VISIBLE);
                else llCimpuls_param.setVisibility(View.GONE);
                break;

            case (R.id.checkCfoto):
                if (((CheckBox)v).isChecked()){
                    tvCphotodelay.setVisibility(View.VISIBLE);
                    tvCphotodelayTitle.setVisibility(View.VISIBLE);
                }
                else{
                    tvCphotodelay.setVisibility(View.GONE);
                    tvCphotodelayTitle.setVisibility(View.GONE);
                }
                break;

            case (R.id.checkCin1):
                if (((CheckBox)v).isChecked()) spinnerCin1fun.setVisibility(View.VISIBLE);
                else spinnerCin1fun.setVisibility(View.GONE);
                break;

            case (R.id.checkCin2):
                if (((CheckBox)v).isChecked()) spinnerCin2fun.setVisibility(View.VISIBLE);
                else spinnerCin2fun.setVisibility(View.GONE);
                break;
            case (R.id.checkCoutshdl):
                if (((CheckBox)v).isChecked()) lloutshdl.setVisibility(View.VISIBLE);
                else lloutshdl.setVisibility(View.GONE);
                break;
        }
    }
    /**
     * Opens the start-date picker, whose callback writes to btStDate. Like showDatePicker, it
     * starts at the onCreate calendar.
     */
    public void showStDate(){   // start data date in log filter
        (new DatePickerDialog(this,StDateCallBack,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH))).show();
    }
    /**
     * Opens the end-date picker, whose callback writes to btEnDate.
     */
    public void showEnDate(){   // final data in log filter
        (new DatePickerDialog(this,EnDateCallBack,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH))).show();
    }

    /**
     * Passes the start hour as the picker's hour and the end hour as its minute, matching how
     * ShTimeCallBack reads them back.
     */
    public void showSheduleTime(){      // time interval of a user shedule
        (new TimePickerDialog(this,ShTimeCallBack,shedule_h1,shedule_h2,true)).show();
    }
    /**
     * Saves the button id for the callback and presets the picker from the button's "HH-HH" text.
     * This requires two digits, a separator and two digits.
     */
    public void onClickSheduleTime(View view){
        shedule_index=view.getId();
        shedule_h1=Integer.parseInt(((Button)view).getText().toString().substring(0,2));
        shedule_h2=Integer.parseInt(((Button)view).getText().toString().substring(3,5));
        showSheduleTime();
    }
    public void onClickOutSheduleTime(View view){
        outshedule_index=view.getId();
        // An empty button is first given "00-00", so the parsing below has something to read.
        if (((Button)view).getText().toString().isEmpty()) ((Button)view).setText("00-00");

        outsh_h=Integer.parseInt((((Button)view).getText().toString().substring(0,2)));
        outsh_m=Integer.parseInt((((Button)view).getText().toString().substring(3,5)));
        showOutSheduleTime();
    }
    public void showOutSheduleTime(){      // time in shedule of output event
        (new TimePickerDialog(this,ShOutTimeCallBack,outsh_h,outsh_m,true)).show();
    }

    /**
     * Builds an error message from the server's parameter index. An unknown command appends the
     * raw number straight after the label.
     */
    void showParamError(String command,String param){ //  вывод строк ошибок для разных команд
        int i=Integer.parseInt(param.trim()),userIndex,errorIndex;
        switch (command){
            case "add":
                // In an add error, the index packs the user and the field as user*6 + field + 1.
                // For example, 8 gives user 1, shown as #2, and error entry 1.
                userIndex=(i-1)/6;
                errorIndex=(i-1)%6;
                String[] add_errors = getResources().getStringArray(R.array.add_errors);
                showMessage(getString(R.string.message_errorparam)+" "+add_errors[errorIndex]+". #"+(userIndex+1));
                break;
            case "del":
                // A delete error always shows the first entry of the add-error list, followed by
                // the raw index.
                String[] delete_errors = getResources().getStringArray(R.array.add_errors);
                showMessage(getString(R.string.message_errorparam)+" "+delete_errors[0]+". #"+i);
                break;
            case "conf":
                String[] conf_errors = getResources().getStringArray(R.array.conf_errors);
                // A config error index starts at 1, so entry i-1 is shown.
                showMessage(getString(R.string.message_errorparam)+" "+conf_errors[i-1]);
                break;
            default:
                showMessage(getString(R.string.message_errorparam)+i);
                break;
        }
    }

    /**
     * Another connection runner that follows the same connect, read and close cycle as
     * connectionThread. It raises the receive buffer to at least SOCKET_BUFSIZE and writes through
     * its own sendMessage instead of the shared output field.
     */
    class ConnectionProc implements Runnable {
        Socket socket;
        boolean connectState = false;
        boolean runningState = false;
        boolean messageShowed = false;
        public void run() {
            runningState = true;
            Log.d("TCPClient", "task start");
            try {
                InetAddress severAddr = InetAddress.getByName(SERVER_IP);
                InetSocketAddress socketAddress = new InetSocketAddress(severAddr,SERVER_PORT);

                socket = new Socket();
                socket.setReuseAddress(true);
                if (socket.getReceiveBufferSize() < SOCKET_BUFSIZE)
                    socket.setReceiveBufferSize(SOCKET_BUFSIZE);
                Log.d("TCPClient", "..connecting");

                socket.connect(socketAddress, 2000);

                Log.d("TCPClient", "..connect ok");
                if (socket.isConnected()) {
                    Log.d("TCPClient", "..connected true");
                    connectState = true;
                    messageShowed = false;
                    AsyncTask<Socket, String, Integer> task =
                            new GetSocketData().execute(socket);
                    // The thread stays in this loop until the reader task leaves RUNNING, and only
                    // then marks itself disconnected and closes the socket.
                    while (task.getStatus().equals(AsyncTask.Status.RUNNING))
                    { /* wait */}
                    connectState = false;
                    try {
                        socket.close();
                    }
                    catch (Exception e) {
                        Log.d("TCPClient", "..error socket", e);
                    }
                }

            } catch (Exception e) {
                Log.d("TCPClient", "..error socket", e);
                connectState = false;
            }
            Log.d("TCPClient", "task stop");
            runningState = false;
            runOnUiThread(new Runnable() {
                public void run() {
                    connectionClosed();
                }
            });
        }
        /**
         * Closing the input stream makes the reader's blocked read end, which lets run() finish
         * its cleanup.
         */
        void stop() {
            try {
                if (socket != null)
                    socket.getInputStream().close();
            } catch (Exception e) {
                Log.d("TCPClient", "..error socket", e);
            }
        }
        void sendMessage(String message) {
            try {
                Log.d("TCPClient", "..send data");
                socket.getOutputStream().write(message.getBytes());
                socket.getOutputStream().flush();
            } catch (Exception e) {
                Log.d("TCPClient", "..error socket on send message", e);
            }
        }
        /**
         * isConnected reports true only between a successful connect and the end of the read loop.
         */
        boolean isConnected() {
            return connectState;
        }
        boolean isRunning() {
            return runningState;
        }
    }

    /**
     * Reads the socket on a background thread and keeps partial text in resultString between
     * reads. Each complete JSON block is published to the UI thread. A chunk containing "HTTP"
     * starts a new response, so the leftover text is thrown away.
     */
    class GetSocketData extends AsyncTask<Socket, String, Integer> {

        byte[] mData = new byte[SOCKET_BUFSIZE];
        Socket mySock;
        String resultString="";

        /**
         * Returns -1 on any exception and null when the stream ends or the task is cancelled.
         * Either way, the waiting connection thread moves on to closing the socket.
         */
        @Override

        protected Integer doInBackground(Socket... params) {

            int res_len;

            mySock = params[0];

            try {
                InputStream in = mySock.getInputStream();
                while (true) {
                    res_len = in.read(mData);
                    // A negative count means the stream has ended, including after stop() closes
                    // it.
                    if (res_len < 0) break;

                    // Check for cancellaton

                    if (isCancelled()) break;

                    if (res_len > 0) {
                        Log.d("TCPClient", "Received "+ res_len +" bytes");
                        if (new String(mData, 0, res_len).contains("HTTP")){
                            resultString="";
                        }
                        resultString+=(new String(mData, 0, res_len));
                        // A block runs from the first "{\n" through the first "\n}\n", inclusive.
                        // For example, "{\n\"a\":1\n}\n{\n" publishes "{\n\"a\":1\n}\n" and keeps
                        // "{\n" until the rest of that block arrives.
                        while (resultString.contains("\n}\n")&&resultString.contains("{\n")){
                            publishProgress(resultString.substring(resultString.indexOf("{\n"),resultString.indexOf("\n}\n")+3));
                            resultString=resultString.substring(resultString.indexOf("\n}\n")+3);
                        }

                    }
                }
                in.close();
            }
            catch (IOException e) {
                Log.d("TCPClient", "error GetSocketData",e);
                return -1;
            }
            catch (Exception e) {
                Log.d("TCPClient", "error GetSocketData",e);
                return -1;
            }

            return null;
        }

        /**
         * onProgressUpdate runs on the UI thread, so JsonParser can update views directly. Its
         * exceptions are only logged.
         */
        @Override

        protected void onProgressUpdate(String... values) {
            try {
                JsonParser(values[0]);
            }
            catch (Exception e) {
                Log.d("TCPClient", "error GetSocketData",e);
            }
        }
    }

    /**
     * Encodes the message as UTF-8 when created, then writes and flushes it on its own thread
     * through the shared output stream. A write failure shows the server-unavailable message on
     * the UI thread.
     */
    class sendThread implements Runnable {
        private String message;
        private byte[] bb;
        sendThread(String message) {
            try {
                bb = message.getBytes("UTF-8");
            } catch (Exception e) {

            }
        }
        public void run() {
            try {
                output.write(bb);
                output.flush();
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showMessage(R.string.message_servernotavalaible);
                    }
                });
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    Log.d("TCPClient", "sendThread ..send message" + message);
                }
            });
        }
    }

    /**
     * Connects with a 2000 ms timeout, publishes the output stream, runs GetSocketData and waits
     * for it to finish, then closes the socket. When the thread exits, runningState goes false and
     * connectionClosed is posted, so the next ping restarts it.
     */
    class connectionThread implements Runnable {
        Socket socket;
        boolean connectState = false;
        boolean runningState = false;
        boolean messageShowed = false;

        public void run() {

            runningState = true;
            Log.d("TCPClient", "connectionThread ..run");
            try {
                InetAddress severAddr = InetAddress.getByName(SERVER_IP);
                InetSocketAddress socketAddress = new InetSocketAddress(severAddr,SERVER_PORT);

                socket = new Socket();
                socket.setReuseAddress(true);
                Log.d("TCPClient", "..connecting");

                socket.connect(socketAddress, 2000);

                Log.d("TCPClient", "..connect ok");
                // connectState is what sendMessage checks before starting a sendThread.
                // messageShowed is only reset here.
                connectState = true;
                messageShowed = false;
                //==========================================================
                output = socket.getOutputStream();
                AsyncTask<Socket, String, Integer> task =
                        new GetSocketData().execute(socket);
                // The thread stays in this loop for the whole life of the connection. It leaves
                // only when the reader task stops running.
                while (task.getStatus().equals(AsyncTask.Status.RUNNING))
                { /* wait */}
                connectState = false;
                try {
                    socket.close();
                }
                catch (Exception e) {
                    Log.d("TCPClient", "connectionThread ..error socket", e);
                }

            } catch (IOException e) {
                Log.d("TCPClient", "connectionThread ..error connection", e);
                connectState = false;
            }
            Log.d("TCPClient", "connectionThread ..stop");
            // Cleared on every exit path, whether a connect failure or a normal close, so isRunned
            // lets sendPing start a new run.
            runningState = false;
            runOnUiThread(new Runnable() {
                public void run() {
                    connectionClosed();
                }
            });
        }

        /**
         * Closes the socket's input stream to end the read loop. When the socket was never
         * created, it does nothing.
         */
        void stop() {
            try {
                if (socket != null)
                    socket.getInputStream().close();
            } catch (Exception e) {
                Log.d("TCPClient", "connectionThread ..error on stop method", e);
            }
        }
        boolean isConnected() {
            return connectState;
        }
        /**
         * onStart and sendPing check this to decide whether to start a new thread around this
         * runner.
         */
        boolean isRunned() {
            return runningState;
        }
    }

}
