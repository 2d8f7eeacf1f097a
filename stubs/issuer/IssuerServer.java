/*
 * Each context handler reads the url-encoded body with form, passes the map to activate or
 * transaction, and sends the resulting text through answer with status 200, so failures reach the
 * client only as "Error: …" text. transaction finds its token by the first 16 hex digits of the
 * SHA-256 of the seed, then checks h before opening a.
 */
package issuer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import tls.SelfSigned;

/**
 * Stand-in for the issuer's authentication server: HTTPS on 127.0.0.1 with a self-signed
 * certificate. POST /activate (uname, dom, pwd) answers the sealed activation data or "Error: …";
 * POST /transaction (s, k, h, a) checks the value against the challenge the issuer gave out and
 * answers "OK …" or "Error: …". Start: IssuerServer [port] (tokens from -Dissuer.file).
 */
public class IssuerServer {
    /** Where the last approved transaction was made: "lon,lat". */
    public static volatile String lastLocation = "";

    public static HttpsServer start(Issuer issuer, int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SelfSigned.serverContext()));
        server.createContext("/activate", exchange -> answer(exchange, activate(issuer, form(exchange))));
        server.createContext("/transaction", exchange -> answer(exchange, transaction(issuer, form(exchange))));
        server.start();
        return server;
    }

    public static String activate(Issuer issuer, Map<String, String> form) {
        try {
            for (Issuer.Token t : issuer.tokens()) {
                if (!t.user.equals(form.get("uname")) || !t.domain.equals(form.get("dom"))) continue;
                String proof = Issuer.hex(Issuer.hmac("HmacSHA256", t.password.getBytes(StandardCharsets.UTF_8), t.serial.getBytes(StandardCharsets.UTF_8)));
                return proof.equalsIgnoreCase(form.get("pwd")) ? issuer.onlineAnswer(t) : "Error: wrong activation password";
            }
            return "Error: unknown user";
        } catch (Exception e) {
            return "Error: " + e.getMessage();
        }
    }

    static String transaction(Issuer issuer, Map<String, String> form) {
        try {
            for (Issuer.Token t : issuer.tokens()) {
                byte[] seed = Issuer.unhex(t.field(3));
                if (!Issuer.hex(MessageDigest.getInstance("SHA-256").digest(seed)).substring(0, 16).equals(form.get("k"))) continue;
                String a = form.get("a");
                if (!Issuer.hex(Issuer.hmac("HmacSHA256", seed, a.getBytes(StandardCharsets.UTF_8))).equalsIgnoreCase(form.get("h")))
                    return "Error: data does not match its hash";
                String plain = Issuer.open(t.field(3), a);
                if (plain == null) return "Error: data does not open";
                String[] value = plain.split("\\|", -1);
                String expected = t.challenge.isEmpty() ? "" : Issuer.ocra(t.field(3), t.field(t.mode.equals("1") ? 8 : 7), t.challenge);
                if (!value[0].equals(expected)) return "Error: wrong value";
                lastLocation = value[1] + "," + value[2];
                return "OK approved " + form.get("s") + " at " + value[1] + "," + value[2];
            }
            return "Error: unknown token";
        } catch (Exception e) {
            return "Error: " + e.getMessage();
        }
    }

    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    public static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        start(new Issuer(Paths.get(System.getProperty("issuer.file", "issuer-tokens.txt"))), port);
        System.out.println("Issuer stand-in listening on https://127.0.0.1:" + port);
    }
}
