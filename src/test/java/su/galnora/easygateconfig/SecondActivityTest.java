/*
 * Exercises SecondActivity, the owner's screen, against the local dispatcher, with device IMEI
 * registered under the password 1234. Most tests first call authorise(). After each action a test
 * waits on an alert message, a view's text or the dispatcher's command list. It then looks in
 * dispatcher.devices to see what the app sent. Some tests put users or log records into the
 * dispatcher's device before authorising, so the app finds them when it asks.
 */
package su.galnora.easygateconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import dispatcher.GateDispatcher;

@RunWith(RobolectricTestRunner.class)
public class SecondActivityTest extends DispatcherTest {
    SecondActivity activity;

    /**
     * Opens the activity and runs the main looper until the dispatcher's "ok" to dispauth has set
     * autority.
     */
    void authorise() throws Exception {
        activity = open(SecondActivity.class, IMEI, "1234");
        waitFor(() -> activity.autority);
    }

    @Test
    public void authorisesOnlyARegisteredDeviceWithItsPassword() throws Exception {
        // Covers the three dispauth outcomes: "ok" for the right password, "fail auth" for 9999
        // and "not registred" for an unknown IMEI. Each open() closes the activity opened before
        // it.
        activity = open(SecondActivity.class, IMEI, "1234");
        waitFor(() -> text(activity, R.id.textConnectionState).equals(activity.getString(R.string.autorized)));

        SecondActivity wrong = open(SecondActivity.class, IMEI, "9999");
        waitFor(() -> text(wrong, R.id.textConnectionState).equals(wrong.getString(R.string.password_incorrect)));
        // Without authorisation the app must refuse the form with message_notautority, before any
        // request is sent.
        click(wrong, R.id.buttonAddUser);
        assertEquals(wrong.getString(R.string.message_notautority), message());
        SecondActivity unknown = open(SecondActivity.class, "111111111111111", "1234");
        waitFor(() -> text(unknown, R.id.textConnectionState).equals(unknown.getString(R.string.not_registred)));
    }

    @Test
    public void reconnectsAndAuthorisesAgainWhenTheConnectionDrops() throws Exception {
        authorise();
        // Stopping the dispatcher closes the app's socket, so the app must clear autority. A new
        // dispatcher on the same port must then be found and authorised without reopening the
        // activity.
        dispatcher.stop();
        waitFor(() -> !activity.autority);
        dispatcher = new GateDispatcher(IMEI + "=1234");
        dispatcher.start();
        waitFor(() -> activity.autority);
        assertEquals(activity.getString(R.string.autorized), text(activity, R.id.textConnectionState));
    }

    @Test
    public void statusShowsTheDeviceState() throws Exception {
        authorise();
        // The status answer fills textNetTime, so its first non-empty text shows the gsmst answer
        // has been handled. The dispatcher sends csq 20, fw 1.0, 0 users, both inputs and out at
        // 0, and autoreg off. The /15000 is not in the answer, so the app must add it.
        waitFor(() -> !text(activity, R.id.textNetTime).isEmpty());
        assertEquals(20, activity.pbCsq.getProgress());
        assertEquals("Firmware: 1.0", text(activity, R.id.textFW));
        assertEquals("Users: 0/15000", text(activity, R.id.textMemUsage));
        assertEquals("IN1: inactive", text(activity, R.id.textIN1));
        assertEquals("IN2: inactive", text(activity, R.id.textIN2));
        assertEquals("OUT: off", text(activity, R.id.textOut));
        assertEquals("Auto-registration: off", text(activity, R.id.textAutoreg));
        assertTrue(text(activity, R.id.textNetTime).startsWith("Network time: "));
    }

    @Test
    public void addsAUserAndNamesABadField() throws Exception {
        authorise();
        click(activity, R.id.buttonAddUser);
        // Saving an empty form is refused inside the app with message_msgcheck.
        click(activity, R.id.userbuttonsave);
        assertEquals(activity.getString(R.string.message_msgcheck), message());
        type(activity, R.id.userNumber, "+79001112233");
        type(activity, R.id.userName, "Ann");
        // Spinner position 1 must be sent as access "manager", and the entry count 5 as passes
        // "5".
        activity.usType.setSelection(1);
        click(activity, R.id.checkUserCount);
        type(activity, R.id.userEntrys, "5");
        click(activity, R.id.userbuttonsave);
        waitForMessage(activity, R.string.message_useradded);
        assertTrue(activity.main_content);
        JSONObject user = dispatcher.devices.get(IMEI).users.get("+79001112233");
        assertEquals("Ann", user.getString("name"));
        assertEquals("manager", user.getString("access"));
        assertEquals("5", user.getString("passes"));

        click(activity, R.id.buttonAddUser);
        // "12ab" fails the dispatcher's number pattern, which is field 0 of user 0. The answer is
        // "param " + (6*0 + 0 + 1), that is "param 1", and the app must turn it into
        // message_errorparam + " phone number. #1".
        type(activity, R.id.userNumber, "12ab");
        click(activity, R.id.userbuttonsave);
        waitFor(() -> message().equals(activity.getString(R.string.message_errorparam) + " phone number. #1"));
    }

    @Test
    public void findsAndDeletesAUser() throws Exception {
        // The enddate 31122027 is in ddMMyyyy and must be shown as 2027-12-31. shedule "1" must be
        // shown as "Schedule 1".
        dispatcher.devices.get(IMEI).users.put("+79001112233", new JSONObject(
                "{number:'+79001112233',name:'Ann',access:'manager',shedule:'1',enddate:'31122027',passes:'5'}"));
        authorise();
        click(activity, R.id.buttonFindUser);
        type(activity, R.id.userNumber, "+79001112233");
        click(activity, R.id.userbuttongetnum);
        waitFor(() -> activity.userinfolist.getChildCount() == 1);
        assertEquals("+79001112233", text(activity, R.id.tvUNum));
        assertEquals("Ann", text(activity, R.id.tvUName));
        assertEquals("manager", text(activity, R.id.tvUType));
        assertEquals("Schedule 1", text(activity, R.id.tvUShedule));
        assertEquals("2027-12-31", text(activity, R.id.tvUDate));
        assertEquals("5", text(activity, R.id.tvUCount));
        // The dispatcher answers "not finded" for a number it does not hold, which must give
        // message_notfind.
        type(activity, R.id.userNumber, "+70000000000");
        click(activity, R.id.userbuttongetnum);
        waitForMessage(activity, R.string.message_notfind);

        click(activity, R.id.userbuttoncancel);
        click(activity, R.id.buttonDeleteUser);
        type(activity, R.id.userNumber, "+79001112233");
        // The first delete removes Ann and gets ["1"]. The second finds nothing, gets ["0"], and
        // must give message_errordelete.
        click(activity, R.id.userbuttondelete);
        waitForMessage(activity, R.string.message_userdeleted);
        assertTrue(dispatcher.devices.get(IMEI).users.isEmpty());
        click(activity, R.id.buttonDeleteUser);
        type(activity, R.id.userNumber, "+79001112233");
        click(activity, R.id.userbuttondelete);
        waitForMessage(activity, R.string.message_errordelete);
    }

    @Test
    public void deviceLogIsFilteredAndReadToItsEnd() throws Exception {
        GateDispatcher.Device device = dispatcher.devices.get(IMEI);
        // Eleven LOG_ADD records and then one LOG_OUT, 12 in all. With pages of 10 the search
        // takes a gchrono with 10 records, a next with 2, and a next answered "end": two nexts.
        for (int i = 0; i < 11; i++) GateDispatcher.log(device, 1, "Ann", "+79001112233");
        GateDispatcher.log(device, 4, "", "");
        authorise();
        click(activity, R.id.buttonLogDevice);
        click(activity, R.id.btFindLog);
        waitFor(() -> Collections.frequency(dispatcher.commands, "next") == 2); // the second gets "end"
        assertEquals(12, activity.loglist.getChildCount());
        // The last row is the LOG_OUT record, so the list must keep the order in which the records
        // were logged.
        assertEquals("Output activated", text(activity.loglist.getChildAt(11), R.id.tvLOp));

        // The dispatcher keeps a record when operation - 1 equals its code. The test expects
        // position 2 to reach it as 2, which picks LOG_ADD (code 1): 11 records, then 10 + 1 +
        // "end", bringing the count of nexts to 4.
        activity.spinnerOperation.setSelection(2);
        type(activity, R.id.editFilterNum, "+79001112233");
        click(activity, R.id.btFindLog);
        waitFor(() -> Collections.frequency(dispatcher.commands, "next") == 4);
        assertEquals(11, activity.loglist.getChildCount());
        assertEquals("User added: Ann", text(activity.loglist.getChildAt(0), R.id.tvLOp));
        assertEquals("+79001112233", text(activity.loglist.getChildAt(0), R.id.tvLName));

        // Both dates fall before every record, so gchrono returns an empty page. The app still
        // sends one next, which gets "end" and raises the count to 5.
        type(activity, R.id.btStDate, "01012020");
        type(activity, R.id.btEnDate, "02012020");
        click(activity, R.id.btFindLog);
        waitFor(() -> Collections.frequency(dispatcher.commands, "next") == 5);
        assertEquals(0, activity.loglist.getChildCount());
    }

    @Test
    public void readsWritesAndReadsBackTheSettings() throws Exception {
        // gconf2 returns the device's default settings: adminpass 1111, four schedules, and the
        // first schedule running 08 to 18.
        authorise();
        click(activity, R.id.buttonDeviceSettings);
        waitForMessage(activity, R.string.message_configreaded);
        assertEquals("1111", text(activity, R.id.editCpassa));
        assertEquals(4, activity.llCshedule.getChildCount());
        assertEquals("08-18", text(activity, 201));
        type(activity, R.id.editCrings, "5");
        click(activity, 111); // Monday of the first schedule off
        // The test expects the picker's hour 9 and minute 17 to be stored as the first schedule's
        // st "09" and et "17".
        click(activity, 201);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(activity, R.id.configbuttonsave);
        waitForMessage(activity, R.string.message_configwrited);
        JSONObject config = dispatcher.devices.get(IMEI).config;
        assertEquals("5", config.getString("rings"));
        JSONObject first = config.getJSONArray("shedule").getJSONObject(0);
        // The first schedule's days was 31, which has bits 0 to 4 set. Unticking Monday clears bit
        // 0, giving 30.
        assertEquals("30", first.getString("days"));
        assertEquals("09", first.getString("st"));
        assertEquals("17", first.getString("et"));

        // An empty timezone is refused inside the app, so after the idle sconf2 must still have
        // been counted only once.
        type(activity, R.id.editCtz, "");
        click(activity, R.id.configbuttonsave);
        assertEquals(activity.getString(R.string.message_msgcheck), message());
        idle(100);
        assertEquals(1, Collections.frequency(dispatcher.commands, "sconf2"));

        activity.onBackPressed();
        click(activity, R.id.buttonDeviceSettings);
        // The settings form exists only once the new gconf2 answer has been handled. Reading it
        // again shows the values the dispatcher stored from the write.
        waitFor(() -> activity.findViewById(R.id.editCrings) != null);
        assertEquals("5", text(activity, R.id.editCrings));
        assertEquals("09-17", text(activity, 201));
        assertFalse(((CheckBox) activity.findViewById(111)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(121)).isChecked());
    }

    @Test
    public void outputAutoRegistrationDefragmentAndReset() throws Exception {
        authorise();
        click(activity, R.id.buttonActivateOut);
        waitForMessage(activity, R.string.message_outactivated);
        // The first click sends autoreg. The test waits for the progress dialog pd to close before
        // clicking again; after the second click the device's autoreg must be on.
        click(activity, R.id.toggleButton);
        waitFor(() -> dispatcher.commands.contains("autoreg") && !activity.pd.isShowing());
        click(activity, R.id.toggleButton);
        waitFor(() -> dispatcher.devices.get(IMEI).autoreg);
        // The status texts must catch up with both the output and the auto-registration now being
        // on.
        waitFor(() -> text(activity, R.id.textAutoreg).equals("Auto-registration: on"));
        assertEquals("OUT: on", text(activity, R.id.textOut));
        click(activity, R.id.buttonDefrag);
        waitForMessage(activity, R.string.message_defragok);
        click(activity, R.id.buttonReset);
        waitFor(() -> dispatcher.commands.contains("reset"));
    }

    @Test
    public void backOnTheMainScreenClosesTheConnection() throws Exception {
        // Uses the find-user form as the form to back out of, and main_content as the sign that
        // the main screen is showing.
        authorise();
        backFromFormThenMainScreen(activity, R.id.buttonFindUser, () -> activity.main_content);
    }
}
