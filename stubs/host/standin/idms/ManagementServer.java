package standin.idms;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.keystore.AndroidKeyStoreProvider;

/**
 * Stands in for the management server (iDMS) that RegistrationService talks to: an HTTP server on
 * loopback (base URL http://127.0.0.1:PORT/iDMS/, which the app reaches through AppConstants.baseUrl
 * or -Drd.baseUrl). Each signed POST (register, key rotation, certificate verify/update, software
 * update) must carry ts, sKey and hmac; sKey is opened with the key of the native signing stand-in
 * (stubs/native/rdhash.c) and hmac checked over "slNo@ts", else respStatus N. Key rotation issues an
 * X.509 certificate for the posted public key, signed by this server's own CA key. Certificate
 * details (GET /p, /pp) name the auth certificate it serves from stubs/assets under files/, with
 * its SHA-256 (chkSum) and expiry yyyyMMdd (ci). refused makes endpoints answer N, as a server
 * refusing the device would; offerUpdate puts a software update on offer, offerCertUpdate a new auth
 * certificate.
 */
public final class ManagementServer {
    static final String[] ACTIONS = {"KEY_ROTATION", "NO_ACTION_NECESSARY", "SOFTWARE_UPDATE", "UPDATE_STATUS", "UIDAI_CERT_UPDATE"};
    public final String baseUrl;
    /** Endpoint paths got, in order, e.g. "device/register", "cert/details/p", "files/...". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Path prefixes answered with respStatus N. */
    public final Set<String> refused = Collections.synchronizedSet(new HashSet<>());
    /** Device certificates issued, by serial. */
    public final Map<String, X509Certificate> issued = Collections.synchronizedMap(new HashMap<>());
    final Map<String, String> deviceCodes = Collections.synchronizedMap(new HashMap<>());
    final HttpServer http;
    final File files;
    final KeyPair ca;
    String updateVersion;
    byte[] update;
    /** The prod auth certificate served, replaced by offerCertUpdate. */
    String prodCert = "uidai_auth_prod.cer";
    boolean certUpdate;
    final Set<String> certUpdated = Collections.synchronizedSet(new HashSet<>());

    ManagementServer(File files) throws Exception {
        this.files = files;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        ca = generator.generateKeyPair();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/iDMS/", this::handle);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/iDMS/";
        http.start();
    }

    /** Starts a server serving the auth certificates of stubs/assets (relative to the working folder). */
    public static ManagementServer start() throws Exception {
        return new ManagementServer(new File("stubs/assets"));
    }

    public void stop() {
        http.stop(0);
    }

    /** Offers version (served as files/update.apk) to devices running another version. */
    public void offerUpdate(String version, byte[] apk) {
        updateVersion = version;
        update = apk;
    }

    /** Makes the auth certificate of that name (under files/) the prod one, offered to each device once through UIDAI_CERT_UPDATE. */
    public void offerCertUpdate(String name) {
        prodCert = name;
        certUpdate = true;
    }

    void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath().substring("/iDMS/".length());
        requests.add(path);
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] reply;
        String type = "application/json";
        try {
            if (path.startsWith("files/")) {
                String name = path.substring(6);
                reply = name.equals("update.apk") && update != null ? update : Files.readAllBytes(new File(files, new File(name).getName()).toPath());
                type = "application/octet-stream";
            } else {
                boolean get = exchange.getRequestMethod().equals("GET");
                reply = answer(path, get ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject())
                        .toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (java.nio.file.NoSuchFileException e) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        } catch (Exception e) {
            reply = refusal(String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    JsonObject answer(String path, JsonObject request) throws Exception {
        synchronized (refused) {
            for (String prefix : refused) {
                if (path.startsWith(prefix)) return refusal("Request refused for this device");
            }
        }
        if (path.startsWith("cert/details/")) {
            String kind = path.substring(13);
            if (!kind.equals("p") && !kind.equals("pp")) return refusal("Unknown certificate type " + kind);
            return certificate(kind.equals("p") ? prodCert : "uidai_auth_preprod.cer", 1);
        }
        String error = checkSignature(request);
        if (error != null) return refusal(error);
        JsonObject device = request.getAsJsonObject("device");
        String serial = device.get("slNo").getAsString();
        switch (path) {
            case "device/register":
            case "cert/verify":
                return accepted(next(device));
            case "cert/update":
                certUpdated.add(serial);
                return certificate(prodCert, 3);
            case "software/update":
                if (!updateOffered(device)) return accepted(1);
                JsonObject offer = accepted(2);
                offer.addProperty("path", baseUrl + "files/update.apk");
                offer.addProperty("checksum", sha256(update));
                offer.addProperty("chkSum", sha256(update));
                return offer;
            case "device/keyRotation":
                if (!request.has("pKey")) return refusal("pKey (the device public key) is required");
                X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.getDecoder().decode(request.get("pKey").getAsString()));
                PublicKey key = KeyFactory.getInstance("RSA").generatePublic(spec);
                long now = System.currentTimeMillis();
                X509Certificate cert = AndroidKeyStoreProvider.issue(key, "CN=" + serial, ca.getPrivate(), "CN=iDMS stand-in CA",
                        new BigInteger(63, new SecureRandom()), new Date(now - 86400000L), new Date(now + 730 * 86400000L));
                issued.put(serial, cert);
                JsonObject rotated = accepted(next(device));
                rotated.addProperty("SPKey", Base64.getEncoder().encodeToString(cert.getEncoded()));
                JsonObject dc = new JsonObject();
                dc.addProperty("dc", deviceCodes.computeIfAbsent(serial, s -> UUID.randomUUID().toString()));
                rotated.add("device", dc);
                return rotated;
            default:
                return refusal("Unknown request " + path);
        }
    }

    /** null when ts, sKey and hmac are there and hmac is HMAC-SHA256 of "slNo@ts" under the sKey's session key. */
    static String checkSignature(JsonObject request) throws Exception {
        for (String field : new String[]{"ts", "sKey", "hmac"}) {
            if (request == null || !request.has(field) || request.get(field).getAsString().isEmpty()) {
                return "Invalid request: ts, sKey and hmac are required";
            }
        }
        byte[] secret = "rdhash stand-in secret\0".getBytes(StandardCharsets.US_ASCII);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES"));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(aes.doFinal(Base64.getDecoder().decode(request.get("sKey").getAsString())), "HmacSHA256"));
        String signed = request.getAsJsonObject("device").get("slNo").getAsString() + "@" + request.get("ts").getAsString();
        byte[] expected = mac.doFinal(signed.getBytes(StandardCharsets.UTF_8));
        return MessageDigest.isEqual(expected, Base64.getDecoder().decode(request.get("hmac").getAsString())) ? null : "Request signature check failed";
    }

    boolean updateOffered(JsonObject device) {
        return update != null && !updateVersion.equals(device.has("rdVer") ? device.get("rdVer").getAsString() : null);
    }

    /**
     * Index in ACTIONS: a software update on offer, else a certificate update the device hasn't
     * had, else key rotation for a device issued no key, else nothing.
     */
    int next(JsonObject device) {
        String serial = device.get("slNo").getAsString();
        if (updateOffered(device)) return 2;
        if (certUpdate && !certUpdated.contains(serial)) return 4;
        return issued.containsKey(serial) ? 1 : 0;
    }

    JsonObject certificate(String name, int action) throws Exception {
        File file = new File(files, name);
        X509Certificate cert;
        try (FileInputStream in = new FileInputStream(file)) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        JsonObject reply = accepted(action);
        reply.addProperty("path", baseUrl + "files/" + name);
        reply.addProperty("chkSum", sha256(Files.readAllBytes(file.toPath())));
        reply.addProperty("ci", new SimpleDateFormat("yyyyMMdd", Locale.US).format(cert.getNotAfter()));
        return reply;
    }

    static JsonObject accepted(int action) {
        JsonObject reply = new JsonObject();
        reply.addProperty("respStatus", "Y");
        JsonArray next = new JsonArray();
        next.add(ACTIONS[action]);
        reply.add("nextAction", next);
        return reply;
    }

    static JsonObject refusal(String description) {
        JsonObject reply = new JsonObject();
        reply.addProperty("respStatus", "N");
        reply.addProperty("respDesc", description);
        return reply;
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
