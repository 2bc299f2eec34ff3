package su.galnora.easygateconfig;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import dispatcher.GateDispatcher;

/** Starts the dispatcher stand-in on 127.0.0.1:10951 around each test, with an owner's and an IP user's device. */
public abstract class DispatcherTest {
    static final String IMEI = "490154203237518";
    GateDispatcher dispatcher;
    ActivityController<? extends Activity> controller;

    @Before
    public void startDispatcher() throws Exception {
        dispatcher = new GateDispatcher(IMEI + "=1234", "490154203237519=0123456789");
        dispatcher.start();
    }

    @After
    public void stopDispatcher() throws Exception {
        close();
        dispatcher.stop();
        idle(500); // lets the app's connection threads see their sockets closed and end
    }

    /** Starts the activity as MainActivity does for a unit named "Gate", closing the one before. */
    <T extends Activity> T open(Class<T> activity, String imei, String pass) throws Exception {
        close();
        Intent intent = new Intent().putExtra("imei", imei).putExtra("pass", pass).putExtra("name", "Gate");
        ActivityController<T> opened = Robolectric.buildActivity(activity, intent).setup();
        controller = opened;
        return opened.get();
    }

    void close() {
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    /** Runs the main looper, where the app handles the dispatcher's answers, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(20);
        }
    }

    static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    static void waitForMessage(Activity activity, int id) throws InterruptedException {
        waitFor(() -> message().equals(activity.getString(id)));
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Back on a form returns to the main screen; Back there sends close and finishes. */
    void backFromFormThenMainScreen(Activity activity, int formButton, BooleanSupplier mainContent)
            throws InterruptedException {
        click(activity, formButton);
        activity.onBackPressed();
        assertTrue(mainContent.getAsBoolean());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        waitFor(() -> dispatcher.commands.contains("close"));
    }
}
