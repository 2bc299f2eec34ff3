/*
 * Checks MainActivity's list of units, its add and edit form, its settings, help and menu under
 * Robolectric, with no dispatcher running. Units and the abonent number are expected to outlive
 * the activity, so several tests start a second MainActivity with Robolectric.setupActivity and
 * read the list again. @Before starts a fresh activity for each test. The helpers find rows by
 * child index in R.id.devlist and read each row's name from tvName. The static helpers imported
 * from DispatcherTest type into fields, click, and read the latest alert message.
 */
package su.galnora.easygateconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static su.galnora.easygateconfig.DispatcherTest.click;
import static su.galnora.easygateconfig.DispatcherTest.message;
import static su.galnora.easygateconfig.DispatcherTest.text;
import static su.galnora.easygateconfig.DispatcherTest.type;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String IMEI = "490154203237518";
    MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Adds a unit through the menu's add item and the edit form. A form that fails the app's
     * checks leaves an alert and adds no row, which one test relies on.
     */
    void addUnit(String name, String imei, String pass) {
        shadowOf(activity).clickMenuItem(R.id.action_add);
        type(activity, R.id.editName, name);
        type(activity, R.id.editIMEI, imei);
        type(activity, R.id.editPass, pass);
        click(activity, R.id.editbuttonsave);
    }

    /**
     * Rows are counted from 0, in the order the units were added; the assertions below depend on
     * this order.
     */
    ViewGroup row(int position) {
        return (ViewGroup) ((LinearLayout) activity.findViewById(R.id.devlist)).getChildAt(position);
    }

    List<String> names() {
        LinearLayout list = activity.findViewById(R.id.devlist);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }

    /** The list that another start of the activity shows. */
    List<String> names(MainActivity other) {
        // Replaces the field with the other activity, so later helpers such as row() and shown()
        // also work on it.
        activity = other;
        return names();
    }

    /**
     * Opens the edit form for a row. The test expects the form to be filled with that unit's
     * stored name and password.
     */
    void openEdit(int position) {
        row(position).getChildAt(2).performClick(); // the row's settings button
    }

    /**
     * True only for VISIBLE; both INVISIBLE and GONE count as hidden.
     */
    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void storedUnitsAreListedAfterARestart() {
        addUnit("Gate", IMEI, "1234");
        addUnit("Garage", "490154203237519", "0123456789");
        // A second activity must read the units back from storage, keeping both their order and
        // their IMEI.
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(List.of("Gate", "Garage"), names());
        assertEquals(IMEI, ((TextView) row(0).findViewById(R.id.tvIMEI)).getText().toString());
        assertTrue(shown(R.id.devlist));
    }

    @Test
    public void addingChecksTheFormAndMarksIpUsers() {
        // An empty name must give message_msgcheck. 49015420323751 has one digit fewer than the
        // IMEI used elsewhere and must give message_imeilength. Neither save may add a row.
        addUnit("", IMEI, "1234");
        assertEquals(activity.getString(R.string.message_msgcheck), message());
        type(activity, R.id.editIMEI, "49015420323751");
        type(activity, R.id.editName, "Gate");
        click(activity, R.id.editbuttonsave);
        assertEquals(activity.getString(R.string.message_imeilength), message());
        assertEquals(List.of(), names());
        // On a form for a new unit the delete button stays hidden; on the edit form for an
        // existing unit it is shown.
        assertFalse(shown(R.id.editbuttondelete));

        addUnit("Gate", IMEI, "1234");
        // Has the same IMEI as Gate, so only the password differs. The IP marker tvIPind is
        // expected on this row alone.
        addUnit("Garage", IMEI, "0123456789");
        assertEquals(List.of("Gate", "Garage"), names());
        assertTrue(shown(R.id.devlist));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.tvIPind).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.tvIPind).getVisibility());
    }

    @Test
    public void editingCancellingAndDeletingAUnit() {
        addUnit("Gate", IMEI, "1234");
        addUnit("Garage", IMEI, "5678");
        openEdit(1);
        assertEquals("Garage", text(activity, R.id.editName));
        assertEquals("5678", text(activity, R.id.editPass));
        assertTrue(shown(R.id.editbuttondelete));
        // Saving an edit replaces the name in the same row; it does not add a row.
        type(activity, R.id.editName, "Barn");
        click(activity, R.id.editbuttonsave);
        assertEquals(List.of("Gate", "Barn"), names());

        openEdit(0);
        type(activity, R.id.editName, "Changed");
        // Cancel and Back both leave the form without saving "Changed". Back returns to the list
        // rather than finishing the activity.
        click(activity, R.id.editbuttoncancel);
        openEdit(0);
        type(activity, R.id.editName, "Changed");
        activity.onBackPressed();
        assertTrue(shown(R.id.devlist));
        assertFalse(activity.isFinishing());
        assertEquals(List.of("Gate", "Barn"), names());

        openEdit(0);
        // The delete must remove the row both on screen and from storage, as the list of the fresh
        // activity shows.
        click(activity, R.id.editbuttondelete);
        assertEquals(List.of("Barn"), names());
        assertEquals(List.of("Barn"), names(Robolectric.setupActivity(MainActivity.class)));
    }

    @Test
    public void clearEmptiesTheListAndExitFinishes() {
        addUnit("Gate", IMEI, "1234");
        // Clear must empty the stored list as well, not just the screen.
        shadowOf(activity).clickMenuItem(R.id.action_clear);
        assertEquals(List.of(), names());
        assertEquals(List.of(), names(Robolectric.setupActivity(MainActivity.class)));
        // Exit from the menu finishes the activity, and so does Back on a freshly started list
        // screen.
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        assertTrue(activity.isFinishing());
        activity = Robolectric.setupActivity(MainActivity.class);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingARowOpensTheDeviceScreenForItsMode() {
        addUnit("Gate", IMEI, "1234");
        addUnit("Garage", "490154203237519", "0123456789");
        // Row 0 (password 1234) must start SecondActivity and row 1 (password 0123456789) must
        // start IPUserActivity. Each intent carries imei, pass and name extras.
        row(0).performClick();
        // getNextStartedActivity hands out the started intents one at a time in order, so the
        // second call sees the second row's intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(IMEI, intent.getStringExtra("imei"));
        assertEquals("1234", intent.getStringExtra("pass"));
        assertEquals("Gate", intent.getStringExtra("name"));
        row(1).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(IPUserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("0123456789", intent.getStringExtra("pass"));
    }

    @Test
    public void settingsKeepTheAbonentNumberUntilClear() {
        // The settings window replaces the device list, and saving brings the list back.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertTrue(shown(R.id.setwindow));
        assertFalse(shown(R.id.devlist));
        type(activity, R.id.editAbonent, "+79001234567");
        click(activity, R.id.setbuttonsave);
        assertTrue(shown(R.id.devlist));
        assertFalse(shown(R.id.setwindow));

        // The abonent number must survive a restart, while clear must wipe it along with the
        // units.
        activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals("+79001234567", text(activity, R.id.editAbonent));
        activity.onBackPressed();
        assertTrue(shown(R.id.devlist));
        shadowOf(activity).clickMenuItem(R.id.action_clear);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals("", text(activity, R.id.editAbonent));
    }

    @Test
    public void helpOpensTheHelpText() {
        shadowOf(activity).clickMenuItem(R.id.action_help);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        // Starts HelpActivity from the captured intent, which checks that the intent MainActivity
        // built can actually open it.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertEquals(help.getString(R.string.help_text),
                ((TextView) help.findViewById(R.id.helpText)).getText().toString());
    }
}
