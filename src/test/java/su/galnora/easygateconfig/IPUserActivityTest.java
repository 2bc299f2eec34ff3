/*
 * Drives IPUserActivity under Robolectric against the local GateDispatcher that DispatcherTest
 * starts, using the device registered there with the password 0123456789. Each test opens the
 * activity with open(), works its views, and then checks the latest alert message, the
 * dispatcher's command list or the dispatcher's stored device. fillUser is the shared path through
 * the add-user form. Answers arrive on the app's connection threads and are handled on the main
 * looper, so checks that depend on them go through waitFor or waitForMessage. Two tests stop the
 * dispatcher: one to get the "server not available" message, and one to answer on the same port by
 * hand.
 */
package su.galnora.easygateconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class IPUserActivityTest extends DispatcherTest {
    /**
     * The second device DispatcherTest registers. IMEI is the owner's device, with the password
     * 1234.
     */
    static final String IP_IMEI = "490154203237519";
    IPUserActivity activity;

    /**
     * Opens the add-user form, types the number and name, and picks the spinner position given by
     * type. When entries is not null it also ticks the entry-count box and types the count before
     * saving; null leaves the box unticked.
     */
    void fillUser(int type, String entries) {
        click(activity, R.id.buttonAddUser);
        type(activity, R.id.userNumber, "+79001112233");
        type(activity, R.id.userName, "Ann");
        activity.usType.setSelection(type);
        if (entries != null) {
            click(activity, R.id.checkUserCount);
            type(activity, R.id.userEntrys, entries);
        }
        click(activity, R.id.userbuttonsave);
    }

    @Test
    public void showsTheDeviceNameAndImei() throws Exception {
        activity = open(IPUserActivity.class, IP_IMEI, "0123456789");
        assertEquals("Gate\r\n(" + IP_IMEI + ")", text(activity, R.id.textNameDevice));
    }

    /**
     * The first three saves must be refused inside the app: spinner position 1 gives
     * message_onlyusertype, and both a missing count and a count of 11 give message_setentrys.
     * Only the fourth save, a plain user with 3 entries, reaches the dispatcher.
     */
    @Test
    public void addsOnlyPlainUsersWithUpToTenEntries() throws Exception {
        activity = open(IPUserActivity.class, IP_IMEI, "0123456789");
        fillUser(1, "3");
        assertEquals(activity.getString(R.string.message_onlyusertype), message());
        activity.onBackPressed();
        fillUser(0, null);
        assertEquals(activity.getString(R.string.message_setentrys), message());
        activity.onBackPressed();
        fillUser(0, "11");
        assertEquals(activity.getString(R.string.message_setentrys), message());
        // Gives any stray request time to arrive, so that the empty command list shows none of the
        // refused saves was sent.
        idle(100);
        assertTrue(dispatcher.commands.isEmpty());

        activity.onBackPressed();
        fillUser(0, "3");
        waitForMessage(activity, R.string.message_useradded);
        assertTrue(activity.main_content);
        JSONObject user = dispatcher.devices.get(IP_IMEI).users.get("+79001112233");
        assertEquals("user", user.getString("access"));
        assertEquals("3", user.getString("passes"));
    }

    @Test
    public void aWrongPasswordIsDenied() throws Exception {
        // 9999999999 does not match the device's password, so the dispatcher answers "denied" to
        // the add and stores nothing.
        activity = open(IPUserActivity.class, IP_IMEI, "9999999999");
        fillUser(0, "3");
        waitForMessage(activity, R.string.message_denied);
        assertTrue(dispatcher.devices.get(IP_IMEI).users.isEmpty());
    }

    @Test
    public void activatesTheOutputAndResets() throws Exception {
        activity = open(IPUserActivity.class, IP_IMEI, "0123456789");
        click(activity, R.id.buttonActivateOut);
        // setout sets the device's out flag. Reset has no message to wait for, so the test waits
        // for the command itself.
        waitForMessage(activity, R.string.message_outactivated);
        assertTrue(dispatcher.devices.get(IP_IMEI).out);
        click(activity, R.id.buttonReset);
        waitFor(() -> dispatcher.commands.contains("reset"));
    }

    @Test
    public void aMissingServerIsReported() throws Exception {
        activity = open(IPUserActivity.class, IP_IMEI, "0123456789");
        // With nothing listening on the port the connection fails, and the app must show
        // message_servernotavalaible.
        dispatcher.stop();
        click(activity, R.id.buttonActivateOut);
        waitForMessage(activity, R.string.message_servernotavalaible);
    }

    @Test
    public void aReplyInTwoPartsIsReadWhole() throws Exception {
        activity = open(IPUserActivity.class, IP_IMEI, "0123456789");
        dispatcher.stop();
        // Takes over the app's SERVER_PORT on loopback, which is free once the dispatcher is
        // stopped, so that the reply can be sent in two writes.
        try (ServerSocket server = new ServerSocket(IPUserActivity.SERVER_PORT, 1, InetAddress.getLoopbackAddress())) {
            click(activity, R.id.buttonActivateOut);
            try (Socket socket = server.accept()) {
                OutputStream out = socket.getOutputStream();
                // This write ends partway through the object, after the imei field. The 300 ms
                // idle lets the app see this part alone, so the test passes only if the app keeps
                // reading until the closing brace arrives.
                out.write(("HTTP/1.1 200 OK\r\n\r\n{\n\"imei\": \"" + IP_IMEI + "\",\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                idle(300);
                out.write("\"response\": \"setout\",\n\"data\": \"ok\"\n}\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                waitForMessage(activity, R.string.message_outactivated);
            }
        }
    }

    @Test
    public void backReturnsFromTheFormThenClosesTheConnection() throws Exception {
        activity = open(IPUserActivity.class, IP_IMEI, "0123456789");
        // Uses the add-user form as the form to back out of, and main_content as the sign that the
        // main screen is showing.
        backFromFormThenMainScreen(activity, R.id.buttonAddUser, () -> activity.main_content);
    }
}
