package issuer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the token issuer (the bank or service that provisions tokens): keeps its tokens in
 * a small file and writes what the app reads: the manual QR text, the online QR text and server
 * answer, the offline text and transaction QRs, and a QR image of any text.
 * Usage: add serial user domain password deviceId params | manual serial | online serial url |
 * offline serial | transaction serial type action challenge message cName url | png text file.
 * The file is ./issuer-tokens.txt unless -Dissuer.file names another.
 */
public class Issuer {
    /** One token: params is version|type|serial|seedHex|digits|period|alg|suiteCR|suiteSign. */
    public static class Token {
        public String serial, user, domain, password, deviceId, params, challenge = "", mode = "";

        public String field(int index) {
            return params.split("\\|", -1)[index];
        }
    }

    private final Path file;

    public Issuer(Path file) {
        this.file = file;
    }

    public synchronized List<Token> tokens() throws IOException {
        List<Token> tokens = new ArrayList<>();
        if (!Files.exists(file)) return tokens;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (f.length < 8) continue;
            Token t = new Token();
            t.serial = f[0]; t.user = f[1]; t.domain = f[2]; t.password = f[3]; t.deviceId = f[4]; t.params = f[5]; t.challenge = f[6]; t.mode = f[7];
            tokens.add(t);
        }
        return tokens;
    }

    private synchronized void save(List<Token> tokens) throws IOException {
        StringBuilder text = new StringBuilder();
        for (Token t : tokens)
            text.append(String.join("\t", t.serial, t.user, t.domain, t.password, t.deviceId, t.params, t.challenge, t.mode)).append('\n');
        Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
    }

    public synchronized Token add(String serial, String user, String domain, String password, String deviceId, String params) throws IOException {
        List<Token> tokens = tokens();
        tokens.removeIf(t -> t.serial.equals(serial));
        Token t = new Token();
        t.serial = serial; t.user = user; t.domain = domain; t.password = password; t.deviceId = deviceId; t.params = params;
        tokens.add(t);
        save(tokens);
        return t;
    }

    public Token find(String serial) throws IOException {
        for (Token t : tokens()) if (t.serial.equals(serial)) return t;
        return null;
    }

    public String manualQr(Token t) throws Exception {
        return seal(t.password + t.serial, "1|" + t.deviceId + "|" + t.params);
    }

    public String onlineQr(Token t, String url) {
        return b64("issuer|1|2") + "::" + b64(t.user + "|" + t.domain) + "::" + b64(t.serial + "|" + t.password) + "::" + url;
    }

    public String onlineAnswer(Token t) throws Exception {
        return URLEncoder.encode(seal(t.password + t.serial, "2|" + t.deviceId + "|" + t.params), "UTF-8");
    }

    public String offlineText(Token t) throws Exception {
        return seal(t.deviceId, "3|" + t.deviceId + "|" + t.params);
    }

    /** type 0 challenge/response, 1 signing; action 0 back to the caller, 1 to url. The challenge is kept for the server. */
    public synchronized String transactionQr(String serial, int type, int action, String challenge, String message, String cName, String url) throws Exception {
        List<Token> tokens = tokens();
        for (Token t : tokens) {
            if (!t.serial.equals(serial)) continue;
            t.challenge = challenge;
            t.mode = String.valueOf(type);
            save(tokens);
            String text = type == 0 ? String.join("|", serial, "0", String.valueOf(action), challenge, cName, url)
                    : String.join("|", serial, "1", String.valueOf(action), challenge, message, cName, url);
            return seal(t.field(3), text);
        }
        throw new IllegalArgumentException("no token " + serial);
    }

    static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Base64(salt | iv | AES-256-GCM(SHA-256(keyText | salt), plain)), the envelope the app opens. */
    public static String seal(String keyText, String plain) throws Exception {
        byte[] salt = new byte[16], iv = new byte[12];
        new SecureRandom().nextBytes(salt);
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(keyText, salt), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[28 + sealed.length];
        System.arraycopy(salt, 0, all, 0, 16);
        System.arraycopy(iv, 0, all, 16, 12);
        System.arraycopy(sealed, 0, all, 28, sealed.length);
        return Base64.getEncoder().encodeToString(all);
    }

    /** The plain text, or null when it does not open with that key. */
    public static String open(String keyText, String sealed) {
        try {
            byte[] all = Base64.getDecoder().decode(sealed);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(keyText, Arrays.copyOf(all, 16)), new GCMParameterSpec(128, all, 16, 12));
            return new String(cipher.doFinal(all, 28, all.length - 28), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static SecretKeySpec key(String keyText, byte[] salt) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(keyText.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest.digest(salt), "AES");
    }

    public static byte[] hmac(String alg, byte[] key, byte[] message) throws Exception {
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(key, "RAW"));
        return mac.doFinal(message);
    }

    public static String hex(byte[] bytes) {
        return String.format("%0" + bytes.length * 2 + "X", new BigInteger(1, bytes));
    }

    public static byte[] unhex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /** OCRA (RFC 6287) for suites OCRA-1:HOTP-SHAx-d:Q(N|A|H)nn, the value the server expects. */
    public static String ocra(String seedHex, String suite, String question) throws Exception {
        String[] parts = suite.split(":");
        String[] crypto = parts[1].split("-");
        // Only the question goes into the data input. Suites with a counter, PIN hash, session or
        // timestamp input, which RFC 6287 also allows, are not handled, and charAt(1) reads the
        // question type only when the question field comes first.
        char type = parts[2].charAt(1);
        String q = type == 'N' ? new BigInteger(question).toString(16)
                : type == 'A' ? hex(question.getBytes(StandardCharsets.UTF_8)) : question;
        StringBuilder padded = new StringBuilder(q);
        while (padded.length() < 256) padded.append('0');
        byte[] suiteBytes = suite.getBytes(StandardCharsets.UTF_8);
        byte[] message = new byte[suiteBytes.length + 129];
        System.arraycopy(suiteBytes, 0, message, 0, suiteBytes.length);
        System.arraycopy(unhex(padded.toString()), 0, message, suiteBytes.length + 1, 128);
        byte[] h = hmac("Hmac" + crypto[1], unhex(seedHex), message);
        int offset = h[h.length - 1] & 0xf;
        long binary = ((h[offset] & 0x7fL) << 24) | ((h[offset + 1] & 0xffL) << 16) | ((h[offset + 2] & 0xffL) << 8) | (h[offset + 3] & 0xffL);
        int digits = Integer.parseInt(crypto[2]);
        return String.format("%0" + digits + "d", binary % BigInteger.TEN.pow(digits).longValue());
    }

    /** The QR code of a text, e.g. to hold in front of the camera. */
    public static BitMatrix qr(String text, int size) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    static BufferedImage png(String text, int size) throws Exception {
        BitMatrix matrix = qr(text, size);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        return image;
    }

    public static void main(String[] args) throws Exception {
        Issuer issuer = new Issuer(Paths.get(System.getProperty("issuer.file", "issuer-tokens.txt")));
        switch (args[0]) {
            case "add": issuer.add(args[1], args[2], args[3], args[4], args[5], args[6]); break;
            case "manual": System.out.println(issuer.manualQr(issuer.find(args[1]))); break;
            case "online": System.out.println(issuer.onlineQr(issuer.find(args[1]), args[2])); break;
            case "offline": System.out.println(issuer.offlineText(issuer.find(args[1]))); break;
            case "transaction":
                System.out.println(issuer.transactionQr(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]), args[4], args[5], args[6], args[7]));
                break;
            case "png": ImageIO.write(png(args[1], 400), "png", Paths.get(args[2]).toFile()); break;
            default: throw new IllegalArgumentException(args[0]);
        }
    }
}
