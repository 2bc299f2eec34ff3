/*
 * Keeps a list of devices (name, IMEI, password, number), stores it in this activity's private
 * preferences, and shows it as rows that open a per-device screen. `groupUnit` is the single
 * in-memory copy: `loadUnits` fills it from index-suffixed preference keys, `saveUnits` writes it
 * back, and `reDrawDeviceList` rebuilds the rows, giving each row view an id equal to its list
 * index. `setWindow` switches between the list, edit and settings layouts and records
 * `editItemIndex`. The save and delete handlers in `onClick` rely on that index, so the edit
 * window must be opened through `setWindow` before they run.
 */
package su.galnora.easygateconfig;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * One device entry. The field defaults match the defaults `loadUnits` uses for missing keys.
     * `checkcode` is only carried through preferences by `loadUnits` and `saveUnits`.
     */
    public static class groupItem {
        String name = "";   //symbolics name
        String imei = "";   //IMEI
        String pass = "0";  //password
        String number = ""; //device number
        boolean ipuser = false; //IP-user of the device
        int checkcode = 0;

        /**
         * Private, but the enclosing activity can still call it, so entries are created here.
         */
        private groupItem(){
        }
    }
    /**
     * A unit's list index is also its row view id and the suffix of its preference keys.
     */
    ArrayList<groupItem> groupUnit; //Array of IMEI data (unit)

    enum WindowTab {WINDOW_LIST, WINDOW_EDIT, WINDOW_SET, WINDOW_HELP}// windows
    /**
     * -1 means the edit window is adding a new unit; otherwise it is an index into `groupUnit`.
     * Only the edit branch of `setWindow` and the delete handler assign it.
     */
    int editItemIndex; //item index of unit for edit

    /**
     * Replaced on every `showProgress` call, so `stopProgress` only cancels the most recent
     * dialog.
     */
    ProgressDialog pd;
    /**
     * The last tab passed to `setWindow`; `onBackPressed` uses it to decide between returning to
     * the list and finishing.
     */
    WindowTab window_tab;

    LinearLayout _devlist;
    LinearLayout _paramswindow;
    LinearLayout _setwindow;
    TextView tvName;
    TextView tvIMEI;
    TextView tvPass;
    TextView tvDevNum;
    TextView tvAbonent;

    SharedPreferences sPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        _devlist = findViewById(R.id.devlist);
        _paramswindow = findViewById(R.id.paramswindow);
        _setwindow = findViewById(R.id.setwindow);

        tvName = findViewById(R.id.editName);
        tvIMEI = findViewById(R.id.editIMEI);
        tvPass = findViewById(R.id.editPass);
        tvDevNum = findViewById(R.id.editDevNum);
        tvAbonent = findViewById(R.id.editAbonent);

        // The layouts must be looked up first because `setWindow` changes their visibility.
        setWindow(WindowTab.WINDOW_LIST);

        // The list must exist before `loadUnits`, which clears it before refilling.
        groupUnit = new ArrayList<>();
        loadUnits();//load IMEI data from the preferences
        reDrawDeviceList();//fill of the Device List by the loaded elements
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Wipes every preference, including the stored abonent number, then reloads and
            // redraws an empty list.
            case R.id.action_clear:
                clearPreference();
                return true;

            case R.id.action_add:
                // The one-argument `setWindow` passes -1, so the cleared form opens in new-unit
                // mode.
                clearEdits();
                setWindow(WindowTab.WINDOW_EDIT);
                return true;

            case R.id.action_settings:
                setWindow(WindowTab.WINDOW_SET);
                return true;

            case R.id.action_help:
                setWindow(WindowTab.WINDOW_HELP);
                return true;

            case R.id.action_exit:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        if (window_tab != WindowTab.WINDOW_LIST) {
            setWindow(WindowTab.WINDOW_LIST);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.editbuttonsave: //save button
                // `checkEdits` shows its own message; breaking here leaves the edit window open so
                // the user can correct the fields.
                if (!checkEdits()) {
                    break; //check edits of the parameters
                }
                groupItem newUnit;
                if (editItemIndex == -1) {//if new item
                    newUnit = new groupItem();
                } else {
                    // An existing unit is changed in place through the list reference, so it keeps
                    // its position.
                    newUnit = groupUnit.get(editItemIndex);
                }
                newUnit.name = tvName.getText().toString();
                newUnit.imei = tvIMEI.getText().toString();
                newUnit.pass = tvPass.getText().toString();
                newUnit.number = tvDevNum.getText().toString();
                // Derived on every save from the password length. For example, "1234567890" (10
                // characters) marks an IP-user and routes list clicks to `IPUserActivity`, while
                // "1234" does not.
                newUnit.ipuser = (tvPass.getText().toString().length()==10);
                // The new unit is appended only after all its fields are filled, so `saveUnits`
                // writes complete data.
                if (editItemIndex == -1) {
                    groupUnit.add(newUnit); //add new item
                }
                saveUnits(); //save IMEI data to the preferences
                reDrawDeviceList(); //fill of the Device List by the loaded elements
                // falls through to return to the list

            case R.id.editbuttoncancel:
                // Reached after a successful save by fall-through, or directly by cancel; with
                // cancel the form contents are discarded.
                setWindow(WindowTab.WINDOW_LIST);
                break;

            case R.id.editbuttondelete:
                // The delete button is hidden in new-unit mode, so here the index normally refers
                // to an existing unit.
                if (editItemIndex < groupUnit.size()) {
                    groupUnit.remove(editItemIndex);//remove item from the array
                }
                saveUnits(); //save IMEI data to the preferences
                reDrawDeviceList(); //fill of the Device List by the loaded elements
                setWindow(WindowTab.WINDOW_LIST);
                // Needed because `setWindow(WINDOW_LIST)` does not touch `editItemIndex`.
                editItemIndex = -1;
                break;

            case R.id.setbuttonsave:
                // The abonent number is stored under its own key, separate from the per-unit keys.
                writeAbonentNumber(tvAbonent.getText().toString());
                setWindow(WindowTab.WINDOW_LIST);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On any touch-down, a focused text field loses focus and the soft keyboard is hidden. The
        // event is then dispatched normally, so the touched view still gets it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {//hide soft keyboard
                v.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
        return super.dispatchTouchEvent( event );
    }

    /**
     * The settings button's id was set to its row index in `reDrawDeviceList`, so it selects the
     * unit to load into the form.
     */
    public void onClickSetButton(View v){
        loadEditParams(groupUnit.get(v.getId()));
        setWindow(WindowTab.WINDOW_EDIT, v.getId());
    }

    /**
     * The row id is the list index. Units with an empty IMEI or password open nothing. Otherwise
     * the `ipuser` flag picks the target activity, which gets the IMEI, password and name as
     * extras.
     */
    public void onClickListItem(View v){
        int id = v.getId();
        if(groupUnit.get(id).imei.isEmpty())return;
        if(groupUnit.get(id).pass.isEmpty())return;
        Intent i;
        if(groupUnit.get(id).ipuser) {
            i = new Intent(this, IPUserActivity.class);
        }else{
            i = new Intent(this, SecondActivity.class);
        }
        i.putExtra("imei", groupUnit.get(id).imei);
        i.putExtra("pass", groupUnit.get(id).pass);
        i.putExtra("name", groupUnit.get(id).name);
        startActivity(i);
    }

    /**
     * The title is passed as a resource id, while the message is resolved to a string first.
     */
    public void showProgress(int ResTitle, int ResMessage){
        pd = new ProgressDialog(this);
        pd.setTitle(ResTitle);
        pd.setMessage(getResources().getString(ResMessage));
        pd.show();
    }

    /**
     * Needs an earlier `showProgress`, otherwise `pd` is still null.
     */
    public void stopProgress(){
        pd.cancel();
    }

    public void showMessage(int ResMessage){
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(R.string.message_title);
        ad.setIcon(R.drawable.ic_error_black_24dp);
        ad.setMessage(ResMessage);
        ad.setPositiveButton("OK", null);
        AlertDialog alert = ad.create();
        alert.show();
    }

    public void showMessage(String message){
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(R.string.message_title);
        ad.setIcon(R.drawable.ic_error_black_24dp);
        ad.setMessage(message);
        ad.setPositiveButton("OK", null);
        AlertDialog alert = ad.create();
        alert.show();
    }

    /**
     * Returns an empty string until a number has been saved or after `clearPreference`.
     */
    String readAbonentNumber(){
        sPref = getPreferences(MODE_PRIVATE);
        return sPref.getString("abonent", "");
    }

    void writeAbonentNumber(String number){
        sPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("abonent", number);
        // `apply` commits to memory at once and writes to disk in the background.
        ed.apply();
    }

    private void clearPreference(){
        sPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.clear();
        ed.apply();
        loadUnits();
        reDrawDeviceList();
    }

    /**
     * Reads `count`, then keys such as "name0", "imei0", up to index count-1. Clearing first keeps
     * repeated calls, as in `clearPreference`, from duplicating entries.
     */
    private void loadUnits(){
        sPref = getPreferences(MODE_PRIVATE);
        int count = sPref.getInt("count", 0);
        groupItem newUnit;
        groupUnit.clear();
        for(int i=0; i<count; i++){
            newUnit = new groupItem();
            newUnit.name = sPref.getString("name"+String.valueOf(i), "");
            newUnit.imei = sPref.getString("imei"+String.valueOf(i), "");
            newUnit.pass = sPref.getString("pass"+String.valueOf(i), "0");
            newUnit.number = sPref.getString("number"+String.valueOf(i), "");
            newUnit.checkcode = sPref.getInt("checkcode"+String.valueOf(i), 0);
            newUnit.ipuser = sPref.getBoolean("ipuser"+String.valueOf(i), false);
            groupUnit.add(newUnit);
        }
    }

    /**
     * Rewrites `count` and every index. Keys beyond the new count are left behind after a delete
     * but are not read: with 3 units, deleting one writes count 2, so "name2" stays but
     * `loadUnits` stops at index 1.
     */
    private void saveUnits(){
        sPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt("count", groupUnit.size());
        for(int i=0; i<groupUnit.size(); i++) {
            ed.putString("name"+String.valueOf(i), groupUnit.get(i).name);
            ed.putString("imei"+String.valueOf(i), groupUnit.get(i).imei);
            ed.putString("pass"+String.valueOf(i), groupUnit.get(i).pass);
            ed.putString("number"+String.valueOf(i), groupUnit.get(i).number);
            ed.putInt("checkcode"+String.valueOf(i), groupUnit.get(i).checkcode);
            ed.putBoolean("ipuser"+String.valueOf(i), groupUnit.get(i).ipuser);
        }
        ed.apply();
    }

    private void reDrawDeviceList(){
        TextView tvRow;
        // Rows are rebuilt from scratch, so their ids always match the current list indices after
        // an add or delete.
        _devlist.removeAllViews();
        LayoutInflater mLayoutInflater = getLayoutInflater();
        for (int i = 0; i < groupUnit.size(); i++) {
            View rowLayout = mLayoutInflater.inflate(R.layout.device_item, _devlist, false);
            tvRow = rowLayout.findViewById(R.id.tvName);
            tvRow.setText(groupUnit.get(i).name);
            tvRow = rowLayout.findViewById(R.id.tvIMEI);
            tvRow.setText(groupUnit.get(i).imei);
            ImageButton ib =  rowLayout.findViewById(R.id.imSet);
            // Both the settings button and the row get id i, which the click handlers use as the
            // list index.
            ib.setId(i);
            rowLayout.setId(i);
            // The row is inflated without being attached, so its width is forced to fill the list
            // here.
            rowLayout.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
            tvRow = rowLayout.findViewById(R.id.tvIPind);
            // INVISIBLE rather than GONE keeps the indicator's space, so rows stay aligned.
            tvRow.setVisibility(groupUnit.get(i).ipuser ? View.VISIBLE : View.INVISIBLE);
            _devlist.addView(rowLayout);
        }
    }

    /**
     * `index` is used only by the edit tab; the other tabs leave `editItemIndex` unchanged.
     */
    private void setWindow(WindowTab item, int index){
        window_tab = item;
        switch (item){
            case WINDOW_LIST:
                _paramswindow.setVisibility(View.INVISIBLE);
                _setwindow.setVisibility(View.INVISIBLE);
                _devlist.setVisibility(View.VISIBLE);
                break;
            case WINDOW_EDIT:
                _paramswindow.setVisibility(View.VISIBLE);
                _setwindow.setVisibility(View.INVISIBLE);
                _devlist.setVisibility(View.INVISIBLE);
                editItemIndex = index;
                if(editItemIndex == -1){//new item
                    // Only the new-unit path enables the password field; for an existing unit its
                    // enabled state is left as it is.
                    tvPass.setEnabled(true);
                    findViewById(R.id.editbuttondelete).setVisibility(View.GONE);
                }else{
                    findViewById(R.id.editbuttondelete).setVisibility(View.VISIBLE);
                }
                break;
            case WINDOW_SET:
                _setwindow.setVisibility(View.VISIBLE);
                _paramswindow.setVisibility(View.INVISIBLE);
                _devlist.setVisibility(View.INVISIBLE);
                // Refreshes the field from preferences each time, so unsaved text from an earlier
                // visit is dropped.
                tvAbonent.setText(readAbonentNumber());
                break;
            case WINDOW_HELP:
               // Visibility is not changed, but `window_tab` becomes the help tab, so a back press
               // after returning goes to the list.
               startActivity(new Intent(this, HelpActivity.class));
                break;
        }
    }
    private void setWindow(WindowTab item) {
        setWindow(item, -1);
    }

    /**
     * Fills the four unit fields; `ipuser` is not shown because save derives it from the password
     * length.
     */
    private void loadEditParams(groupItem unit){
            tvName.setText(unit.name);
            tvIMEI.setText(unit.imei);
            tvPass.setText(unit.pass);
            tvDevNum.setText(unit.number);
    }
    /**
     * Name, IMEI and password must be non-empty, and the IMEI must be exactly 15 characters (a
     * 14-digit entry shows the length message). The device number is optional.
     */
    private boolean checkEdits() {
        if (tvName.getText().toString().isEmpty() ||
                tvIMEI.getText().toString().isEmpty() ||
                tvPass.getText().toString().isEmpty()) {
            showMessage(R.string.message_msgcheck);
            return false;
        }
        if (tvIMEI.getText().toString().length() != 15) {
            showMessage(R.string.message_imeilength);
            return false;
        }
        return true;
    }
    /**
     * Used before adding a unit so the form does not show the last edited device.
     */
    private void clearEdits(){
        tvName.setText("");
        tvIMEI.setText("");
        tvPass.setText("");
        tvDevNum.setText("");
    }

}
