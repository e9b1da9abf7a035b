/*
 * Stand-in for the fleet web service (CSPRestService) that the app syncs fleet profiles from,
 * which can't be had here. A small HTTP server on the JDK's com.sun.net.httpserver that answers
 * the two calls the app makes under its FleetWebLink base path, from a data file re-read on
 * every request (fleet-data.txt beside this file):
 *   GET .../AuthenticateCSPUser/LOGIN|PASSWORD -> ["PASSED|Authentication Passed", "CODE|DATA STORE NAME", ...]
 *                                                 or ["FAILED|Unable to authenticate. ..."]
 *   GET .../GetAllProfiles/CODE                -> ["CODE|FLEET NAME", "PROFILE NAME|SSID|PASSWORD", ...]
 * Start: java stubs/fleetservice/FleetService.java [PORT [DATA FILE]]
 */
package fleetservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FleetService {

    static final String AUTHENTICATE = "/AuthenticateCSPUser/";
    static final String PROFILES = "/GetAllProfiles/";

    private final File dataFile;
    private final HttpServer server;

    /** Serves on 127.0.0.1:port (0: a free port) until stop. */
    public FleetService(int port, File dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        List<String> answer = null;
        try {
            if (path.contains(AUTHENTICATE)) {
                answer = authenticate(path.substring(path.indexOf(AUTHENTICATE) + AUTHENTICATE.length()));
            } else if (path.contains(PROFILES)) {
                answer = profiles(path.substring(path.indexOf(PROFILES) + PROFILES.length()));
            }
        } catch (IOException e) {
            status = 500;
        }
        byte[] body = (answer == null ? "Server Error" : toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? status : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** LOGIN|PASSWORD: the outcome, then each data store of a known account with that password. */
    private List<String> authenticate(String credentials) throws IOException {
        int bar = credentials.indexOf('|');
        String login = bar < 0 ? credentials : credentials.substring(0, bar);
        String password = bar < 0 ? "" : credentials.substring(bar + 1);
        for (String[] account : records("account")) {
            if (account[1].equalsIgnoreCase(login) && account[2].equals(password)) {
                List<String> answer = new ArrayList<String>();
                answer.add("PASSED|Authentication Passed");
                for (String code : Arrays.asList(account).subList(3, account.length)) {
                    answer.add(code + "|" + dataStore(code)[2]);
                }
                return answer;
            }
        }
        return Arrays.asList("FAILED|Unable to authenticate. Please check your email and password");
    }

    /** CODE: the data store's fleet, then each of its profiles; null for an unknown code. */
    private List<String> profiles(String code) throws IOException {
        String[] dataStore = dataStore(code);
        if (dataStore == null) {
            return null;
        }
        List<String> answer = new ArrayList<String>();
        answer.add(code + "|" + dataStore[3]);
        for (String[] profile : records("profile")) {
            if (profile[1].equals(code)) {
                answer.add(profile[2] + "|" + profile[3] + "|" + profile[4]);
            }
        }
        return answer;
    }

    private String[] dataStore(String code) throws IOException {
        for (String[] dataStore : records("datastore")) {
            if (dataStore[1].equals(code)) {
                return dataStore;
            }
        }
        return null;
    }

    /** The data file's lines of one kind, split on |; # starts a comment. */
    private List<String[]> records(String kind) throws IOException {
        List<String[]> records = new ArrayList<String[]>();
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\|", -1);
            if (fields[0].equals(kind)) {
                records.add(fields);
            }
        }
        return records;
    }

    private static String toJson(List<String> strings) {
        StringBuilder json = new StringBuilder("[");
        for (String string : strings) {
            json.append(json.length() > 1 ? "," : "").append('"')
                    .append(string.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append(']').toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/fleetservice/fleet-data.txt");
        FleetService service = new FleetService(port, data);
        System.out.println("Fleet service stand-in on http://127.0.0.1:" + service.getPort()
                + "/CSPRestService/CSPRestService.svc, data from " + data);
    }
}
