/*
 * Stand-in for the bank's device-binding server, used by runs and tests, serving on 127.0.0.1 only.
 * Requests are {"iv","key","serviceName","body"} envelopes whose body is AES/GCM encrypted with the
 * partner's key from stubs/bank/partners.properties; every answer is computed from the request and
 * from this instance's in-memory registrations and bindings.
 */
package stubs.bank;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class BankServer {
    private static final String PATH = "/system/v2/sdk/mobile/";
    private static final String CONFIG = "stubs/bank/partners.properties";
    private static final Set<String> SETTINGS = Set.of("virtualMobileNumber", "smsStatusCheckFreq", "outwardSmsWaitTime");
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private record Pending(String simId, String deviceId, String mobile, String packageName) {}

    private record Binding(String deviceId, String simId, String mobile, String packageName) {}

    private final Properties config = loadConfig();
    private final Map<String, Pending> pending = new HashMap<>();
    /** Registration reference numbers by partner reference, for status polls that arrive after the binding. */
    private final Map<String, String> registered = new HashMap<>();
    private final Set<Binding> bindings = new HashSet<>();
    private final HttpServer server;
    private ExecutorService executor;

    public BankServer(int port) {
        try {
            InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext(PATH, this::handle);
    }

    public BankServer start() {
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public static void main(String[] args) {
        BankServer bank = new BankServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089).start();
        System.out.println("Bank device-binding stub listening on http://127.0.0.1:" + bank.port() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String op = exchange.getRequestURI().getPath().substring(PATH.length());
            if (!Set.of("outward-sms-initiation", "check-sms-status", "get-token", "de-register").contains(op)) {
                send(exchange, 404, "Unknown endpoint " + op, null);
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "Only POST is supported", null);
            } else {
                JsonObject envelope = parseObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
                if (envelope == null || str(envelope, "key") == null || str(envelope, "iv") == null || str(envelope, "body") == null) {
                    send(exchange, 400, "Malformed request envelope", null);
                } else {
                    send(exchange, 200, null, answer(op, envelope));
                }
            }
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e), null);
        } finally {
            exchange.close();
        }
    }

    private JsonObject answer(String op, JsonObject envelope) {
        String partner = str(envelope, "key");
        String aesKey = SETTINGS.contains(partner) ? null : config.getProperty(partner);
        if (aesKey == null) return result("P001", "Invalid partner key");
        JsonObject request = decrypt(aesKey.trim(), str(envelope, "iv"), str(envelope, "body"));
        if (request == null) return result("DB117", "Unable to decrypt request");
        synchronized (this) {
            return switch (op) {
                case "outward-sms-initiation" -> initiate(request);
                case "check-sms-status" -> checkStatus(request);
                case "get-token" -> getToken(request);
                default -> deRegister(request);
            };
        }
    }

    private JsonObject initiate(JsonObject r) {
        String ref = str(r, "partnerReferenceNumber"), simId = str(r, "simId"), mobile = mobile(str(r, "requestedMobileNumber"));
        if (blank(ref) || blank(simId) || blank(mobile)) {
            return result("P006", "partnerReferenceNumber, simId and requestedMobileNumber are required");
        }
        registered.remove(ref);
        pending.put(ref, new Pending(simId.trim(), str(r, "deviceId"), mobile, str(r, "applicationPackageName")));
        JsonObject res = result("00", "SMS initiation successful");
        res.addProperty("smsContent", "YPP BIND " + code(12));
        res.addProperty("virtualMobileNumber", config.getProperty("virtualMobileNumber", "9000000001").trim());
        res.addProperty("smsStatusCheckFreq", config.getProperty("smsStatusCheckFreq", "1").trim());
        res.addProperty("outwardSmsWaitTime", config.getProperty("outwardSmsWaitTime", "10").trim());
        return res;
    }

    private JsonObject checkStatus(JsonObject r) {
        String ref = str(r, "partnerReferenceNumber");
        Pending p = ref == null ? null : pending.get(ref);
        // The app polls on a timer without waiting for answers, so a poll may follow the one that bound.
        if (p == null && !registered.containsKey(ref)) return result("DB115", "No registration initiated");
        if (p != null && !"true".equalsIgnoreCase(str(r, "isSmsSent"))) return result("P006", "SMS not yet received");
        if (p != null) {
            pending.remove(ref);
            bindings.removeIf(b -> b.simId().equals(p.simId())); // a SIM is bound to one device at a time
            bindings.add(new Binding(p.deviceId(), p.simId(), p.mobile(), p.packageName()));
            registered.put(ref, "RRN" + digits(12));
        }
        JsonObject res = result("00", "Device registered");
        res.addProperty("status", "REGISTERED");
        res.addProperty("registration_reference_number", registered.get(ref));
        return res;
    }

    private JsonObject getToken(JsonObject r) {
        String deviceId = str(r, "deviceId"), mobile = mobile(str(r, "mobileNumber"));
        List<String> sims = sims(str(r, "simId"));
        boolean bound = bindings.stream().anyMatch(b -> Objects.equals(b.deviceId(), deviceId)
                && b.mobile().equals(mobile) && sims.contains(b.simId()));
        if (!bound) return result("DB113", "Device not registered");
        byte[] token = new byte[16];
        RANDOM.nextBytes(token);
        JsonObject res = result("00", "Token generated");
        res.addProperty("deviceToken", HexFormat.of().formatHex(token));
        res.addProperty("yppReferenceNumber", "YPP" + digits(12));
        return res;
    }

    private JsonObject deRegister(JsonObject r) {
        String deviceId = str(r, "deviceId"), mobile = mobile(str(r, "mobileNumber"));
        List<String> sims = sims(str(r, "simId"));
        boolean removed = bindings.removeIf(b -> Objects.equals(b.deviceId(), deviceId)
                && sims.contains(b.simId()) && (blank(mobile) || b.mobile().equals(mobile)));
        return removed ? result("00", "De-registered") : result("DB114", "Device not registered");
    }

    private static JsonObject decrypt(String aesKey, String iv, String body) {
        try {
            Base64.Decoder b64 = Base64.getDecoder();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(b64.decode(aesKey), "AES"), new GCMParameterSpec(128, b64.decode(iv)));
            return parseObject(new String(cipher.doFinal(b64.decode(body)), UTF_8));
        } catch (GeneralSecurityException | RuntimeException e) { // bad base64, too short for the tag, wrong key
            return null;
        }
    }

    private static void send(HttpExchange exchange, int status, String exception, JsonObject result) throws IOException {
        JsonObject out = new JsonObject();
        out.add("exception", exception == null ? JsonNull.INSTANCE : GSON.toJsonTree(exception));
        out.add("pagination", JsonNull.INSTANCE);
        out.add("result", result == null ? JsonNull.INSTANCE : result);
        byte[] bytes = GSON.toJson(out).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static JsonObject result(String status, String message) {
        JsonObject res = new JsonObject();
        res.addProperty("api_status", status);
        res.addProperty("api_status_message", message);
        return res;
    }

    private static JsonObject parseObject(String json) {
        try {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /** Compares numbers by their last 10 digits, so "+91 98765 43210" and "9876543210" match. */
    private static String mobile(String s) {
        String d = s == null ? "" : s.replaceAll("\\D", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    private static List<String> sims(String list) {
        List<String> out = new ArrayList<>();
        if (list != null) Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(out::add);
        return out;
    }

    private static String code(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
        return sb.toString();
    }

    private static String digits(int length) {
        StringBuilder sb = new StringBuilder().append(1 + RANDOM.nextInt(9));
        while (sb.length() < length) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }

    private static Properties loadConfig() {
        try (InputStream in = BankServer.class.getClassLoader().getResourceAsStream(CONFIG)) {
            if (in == null) throw new IllegalStateException("Missing classpath resource " + CONFIG);
            Properties p = new Properties();
            p.load(in);
            return p;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
