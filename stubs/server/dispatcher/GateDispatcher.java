// Stand-in for the dispatcher server that the app reaches at gate.example:10951 and that commands
// the gate devices. It is not the real server: it keeps each registered device in memory and answers
// the app's requests as ../shared/gate-protocol.md describes, listening on 127.0.0.1 only.
// Run it alone with: java -cp <android-all jar> stubs/server/dispatcher/GateDispatcher.java IMEI=PASSWORD ...
package dispatcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class GateDispatcher {
    public static final int PORT = 10951;
    static final int MAX_USERS = 15000;
    static final int LOG_PAGE = 10; // records in one gchrono answer; the app asks for the rest with next
    static final List<String> ACCESS = Arrays.asList("user", "manager", "admin", "IPuser");
    // Log codes, as the app's log_op array names them after its first entry.
    static final int LOG_CONFIG = 0, LOG_ADD = 1, LOG_DEL = 2, LOG_AUTOREG = 3, LOG_OUT = 4,
            LOG_DEFRAG = 5, LOG_RESET = 6;
    // A new device's settings; "param N" for sconf2 names the N-th of these keys.
    static final String DEFAULT_CONFIG = "{adminpass:'1111',managerpass:'2222',simpin:'',server:'',"
            + "port:'',outimp:'1',outpause:'1',outrepeate:'1',opgsm:'0',apn:',,',outtype:'0',allcall:'0',"
            + "usein1:'0',usein2:'0',photofix:'0',shedule:[{days:'31',st:'08',et:'18'},"
            + "{days:'96',st:'10',et:'16'},{days:'127',st:'00',et:'23'},{days:'0',st:'00',et:'00'}],"
            + "rings:'2',in1fun:'0',in2fun:'0',ntpserver:'',gnsstime:'0',timezone:'3',autorestart:'',"
            + "outshedule:'0',smstounreg:'0',photodelay:'0',"
            + "sheduleparam:{type:'0',h1:'08',m1:'00',h2:'18',m2:'00',days:'31'}}";

    public static class Device {
        final String pass;
        public final Map<String, JSONObject> users = new LinkedHashMap<>();
        public JSONObject config;
        public boolean out, autoreg;
        public final List<JSONObject> log = new ArrayList<>();

        Device(String pass) throws JSONException {
            this.pass = pass;
            config = new JSONObject(DEFAULT_CONFIG);
        }
    }

    public final Map<String, Device> devices = new HashMap<>();
    /** Every command received, in order. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket server;
    private Thread acceptor;

    /** Each argument registers a device as IMEI=PASSWORD. */
    public GateDispatcher(String... devices) throws JSONException {
        for (String d : devices) {
            this.devices.put(d.substring(0, d.indexOf('=')), new Device(d.substring(d.indexOf('=') + 1)));
        }
    }

    public static void main(String[] args) throws Exception {
        new GateDispatcher(args).start();
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        acceptor = daemon(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    clients.add(s);
                    daemon(() -> serve(s));
                }
            } catch (IOException e) {
                // the server socket was closed by stop()
            }
        });
    }

    public void stop() throws IOException, InterruptedException {
        server.close();
        acceptor.join(); // the port stays open until the blocked accept() has returned
        synchronized (clients) {
            for (Socket s : clients) s.close();
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void serve(Socket s) {
        List<JSONObject> pending = new ArrayList<>(); // log records still to send on next
        try (Socket socket = s) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String body;
            while ((body = readRequest(in)) != null) {
                JSONObject request = new JSONObject(body);
                commands.add(request.optString("command"));
                if (request.optString("command").equals("close")) break;
                JSONObject answer;
                synchronized (this) {
                    answer = answer(request, pending);
                }
                out.write(("HTTP/1.1 200 OK\r\n\r\n" + answer.toString(2) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                // an IP user opens a connection for each request and reads until it is closed
                if (request.optString("access").equals("ipuser")) break;
            }
        } catch (IOException | JSONException e) {
            // the client went away or sent something that is not JSON: drop the connection
        }
        clients.remove(s);
    }

    /** Skips the HTTP header and returns the JSON object that follows it, found by matching braces. */
    static String readRequest(InputStream in) throws IOException {
        int c;
        while ((c = in.read()) != '{') {
            if (c < 0) return null;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int depth = 0;
        boolean string = false, escape = false;
        do {
            body.write(c);
            if (escape) escape = false;
            else if (string) {
                if (c == '\\') escape = true;
                else if (c == '"') string = false;
            } else if (c == '"') string = true;
            else if (c == '{') depth++;
            else if (c == '}') depth--;
        } while (depth > 0 && (c = in.read()) >= 0);
        return depth == 0 ? body.toString(StandardCharsets.UTF_8) : null;
    }

    JSONObject answer(JSONObject request, List<JSONObject> pending) throws JSONException {
        String command = request.getString("command");
        String imei = request.optString("imei");
        JSONObject answer = new JSONObject().put("imei", imei).put("response", command);
        Device d = devices.get(imei);
        boolean auth = d != null && d.pass.equals(request.optString("pass"));
        if (command.equals("dispauth")) {
            return answer.put("data", d == null ? "not registred" : auth ? "ok" : "fail auth");
        }
        if (!auth) return answer.put("data", "denied");
        switch (command) {
            case "gsmst":
                return answer.put("data", new JSONObject().put("csq", 20).put("fw", "1.0")
                        .put("nums", String.valueOf(d.users.size())).put("in1", "0").put("in2", "0")
                        .put("out", d.out ? "1" : "0").put("ar", d.autoreg ? "1" : "0")
                        .put("nettime", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date())));
            case "add":
                return answer.put("data", add(d, request.getJSONArray("data")));
            case "del":
                JSONArray numbers = request.getJSONArray("data"), deleted = new JSONArray();
                for (int i = 0; i < numbers.length(); i++) {
                    JSONObject user = d.users.remove(numbers.getString(i));
                    if (user != null) log(d, LOG_DEL, user.getString("name"), user.getString("number"));
                    deleted.put(user != null ? "1" : "0");
                }
                return answer.put("data", deleted);
            case "gnum":
                JSONObject user = d.users.get(request.optString("data"));
                return answer.put("data", user != null ? user : "not finded");
            case "gconf2":
                return answer.put("data", d.config);
            case "sconf2":
                JSONObject config = request.getJSONObject("data");
                int n = 1;
                for (Iterator<String> keys = d.config.keys(); keys.hasNext(); n++) {
                    if (!config.has(keys.next())) return answer.put("data", "param " + n);
                }
                d.config = config;
                log(d, LOG_CONFIG, "", "");
                return answer.put("data", "ok");
            case "setout":
                d.out = true;
                log(d, LOG_OUT, "", "");
                return answer.put("data", "ok");
            case "autoreg":
                d.autoreg = request.optString("data").equals("1");
                log(d, LOG_AUTOREG, d.autoreg ? "on" : "off", "");
                return answer.put("data", "ok");
            case "gchrono":
                pending.clear();
                JSONObject filter = request.getJSONObject("data");
                long from = day(filter.getString("sdate")), to = day(filter.getString("edate")) + 86400;
                String number = filter.getString("number");
                int operation = Integer.parseInt(filter.getString("operation"));
                for (JSONObject r : d.log) {
                    if (r.getLong("date") >= from && r.getLong("date") < to
                            && (number.equals("x") || number.equals(r.getString("number")))
                            && (operation == 0 || operation - 1 == r.getInt("operation"))) {
                        pending.add(r);
                    }
                }
                return answer.put("data", logPage(pending));
            case "next":
                if (pending.isEmpty()) return answer.put("data", "end");
                return answer.put("response", "gchrono").put("data", logPage(pending));
            case "defrag":
                log(d, LOG_DEFRAG, "", "");
                return answer.put("data", "ok");
            case "reset":
                log(d, LOG_RESET, "", "");
                return answer.put("data", "ok");
            default:
                return answer.put("data", "unknown command");
        }
    }

    /** Stores the users, or answers "param N" for the first bad field, N = 6 * user + field + 1. */
    static Object add(Device d, JSONArray users) throws JSONException {
        int shedules = d.config.getJSONArray("shedule").length();
        for (int i = 0; i < users.length(); i++) {
            int field = badField(users.getJSONObject(i), shedules);
            if (field >= 0) return "param " + (6 * i + field + 1);
        }
        JSONArray added = new JSONArray();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = new JSONObject(users.getJSONObject(i).toString());
            String number = user.getString("number");
            if (!d.users.containsKey(number) && d.users.size() >= MAX_USERS) return "full memory";
            if (user.getString("enddate").isEmpty()) user.put("enddate", "01011970");
            d.users.put(number, user);
            log(d, LOG_ADD, user.getString("name"), number);
            added.put("1");
        }
        return added;
    }

    /** The place of the first bad field in the order number, name, access, enddate, passes, shedule. */
    static int badField(JSONObject user, int shedules) {
        if (!user.optString("number").matches("\\+?\\d+")) return 0;
        if (!user.has("name")) return 1;
        if (!ACCESS.contains(user.optString("access"))) return 2;
        if (!user.optString("enddate", "x").matches("(\\d{8})?")) return 3;
        if (!user.optString("passes", "x").matches("\\d*")) return 4;
        String shedule = user.optString("shedule", "x");
        if (!shedule.matches("\\d+") || Integer.parseInt(shedule) > shedules) return 5;
        return -1;
    }

    /** Like the device, records its local time as if it were UTC, in seconds. */
    public static void log(Device d, int operation, String what, String number) throws JSONException {
        long now = System.currentTimeMillis();
        d.log.add(new JSONObject().put("date", String.valueOf((now + TimeZone.getDefault().getOffset(now)) / 1000))
                .put("operation", String.valueOf(operation)).put("what", what).put("number", number));
    }

    /** The start of a ddMMyyyy day, on the log's clock. */
    static long day(String date) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date).getTime() / 1000;
        } catch (java.text.ParseException e) {
            throw new JSONException("bad date " + date);
        }
    }

    static JSONArray logPage(List<JSONObject> pending) {
        JSONArray page = new JSONArray();
        while (!pending.isEmpty() && page.length() < LOG_PAGE) page.put(pending.remove(0));
        return page;
    }
}
