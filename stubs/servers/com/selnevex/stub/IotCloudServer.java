/*
 * Stand-in for the IoT account server that iotlib's IOTAccountRequestManager posts to (the maker's
 * cloud can't be had): the 13 POST paths with their {"code","message","result"} envelope, on a JDK
 * HttpServer at 127.0.0.1. Passwords arrive RSA-encrypted with the public half of a key pair made
 * here and are decrypted with its private half; confirmation and reset codes are "mailed" into
 * codes. /device/register issues a client certificate signed by the test CA, which IotBroker's TLS
 * listener trusts, with a PKCS#1 private key and an AWS-style endpoint.
 */
package com.selnevex.stub;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zentalia.lpvr.avslib.utility.AvsUtil;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

public class IotCloudServer {
    /** The endpoint registration hands out; stubs/data/iot-hosts maps it to 127.0.0.1. */
    public static final String ENDPOINT = "local.iot.us-east-1.amazonaws.com";
    public static final String CLIENT_ID = "selnevex-local";
    /** The test CA, one per JVM: it signs the device certificates and IotBroker's own. */
    public static final KeyPair CA_KEYS = rsa(2048);
    public static final X509Certificate CA = sign("Selnevex test CA", CA_KEYS.getPublic());

    private final HttpServer http;
    private final KeyPair passwordKeys = rsa(1024);
    private final Map<String, Member> members = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** Saved places by "username locationType", and the last live position by username. */
    public final Map<String, JsonObject> places = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> livePositions = new ConcurrentHashMap<>();
    /** The last code mailed to each username. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Every request as "path Authorization body", oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private static class Member {
        String password;
        String email;
        boolean confirmed;
    }

    private static class Refusal extends Exception {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public IotCloudServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Points the app's IoT settings at this server (read when LPAWSIOTManager is made). */
    public void pointAt(Context context) {
        // Unlike the real cloud at a fixed address, each IotCloudServer gets a new loopback port
        // and a new password key pair, so the preferences written here fit only this instance.
        // Passwords the app encrypts under an earlier instance's key fail to decrypt with 400.
        AvsUtil.getPreferences(context).edit()
                .putString("iot_base_url", "http://127.0.0.1:" + http.getAddress().getPort())
                .putString("iot_client_id", CLIENT_ID)
                .putString("iot_public_key", Base64.getEncoder().encodeToString(passwordKeys.getPublic().getEncoded()))
                .commit();
    }

    public void stop() {
        http.stop(0);
    }

    /** The password as sent: Base64 of one RSA/ECB/PKCS1Padding block under the public key. */
    public String decrypt(String sent) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, passwordKeys.getPrivate());
        return new String(cipher.doFinal(Base64.getDecoder().decode(sent)), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(path + " " + auth + " " + body);
        JsonObject out = new JsonObject();
        try {
            if (!"POST".equals(exchange.getRequestMethod())
                    || !CLIENT_ID.equals(exchange.getRequestHeaders().getFirst("clientId"))) {
                throw new Refusal("403", "Unknown client");
            }
            JsonElement parsed = body.isEmpty() ? null : JsonParser.parseString(body);
            JsonObject result = answer(path, parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject(), auth);
            out.addProperty("code", "0");
            out.addProperty("message", "success");
            out.add("result", result);
        } catch (Refusal r) {
            out.addProperty("code", r.code);
            out.addProperty("message", r.getMessage());
        } catch (Exception e) {
            out.addProperty("code", "500");
            out.addProperty("message", String.valueOf(e));
        }
        LoginWithAmazon.send(exchange, 200, "application/json", out.toString());
    }

    private JsonObject answer(String path, JsonObject in, String auth) throws Exception {
        JsonObject result = new JsonObject();
        String username = text(in, "username");
        switch (path) {
            case "/security/signup": {
                if (username.isEmpty() || members.containsKey(username)) {
                    throw new Refusal("409", "An account with the given username already exists.");
                }
                Member m = new Member();
                m.password = password(text(in, "password"));
                m.email = text(in, "email");
                members.put(username, m);
                mail(username);
                result.addProperty("username", username);
                result.addProperty("userStatus", "UNCONFIRMED");
                return result;
            }
            case "/security/confirm":
                checkCode(username, text(in, "code"));
                member(username).confirmed = true;
                return result;
            case "/security/resendConfirmCode":
                result.addProperty("content", member(username).email);
                mail(username);
                return result;
            case "/security/login": {
                Member m = member(username);
                if (!m.password.equals(password(text(in, "password")))) {
                    throw new Refusal("401", "Incorrect username or password.");
                }
                if (!m.confirmed) {
                    throw new Refusal("403", "User is not confirmed.");
                }
                String refresh = UUID.randomUUID().toString();
                refreshTokens.put(refresh, username);
                result.addProperty("RefreshToken", refresh);
                result.addProperty("IdToken", UUID.randomUUID().toString());
                result.addProperty("AccessToken", issueAccessToken(username));
                return result;
            }
            case "/security/refreshToken":
                if (!username.equals(refreshTokens.get(text(in, "refreshToken")))) {
                    throw new Refusal("401", "Invalid Refresh Token");
                }
                result.addProperty("AccessToken", issueAccessToken(username));
                return result;
            case "/security/lookupMember":
                for (Map.Entry<String, Member> e : members.entrySet()) {
                    String asked = text(in, "email");
                    if (e.getKey().equals(asked) || e.getValue().email.equals(asked)) {
                        result.addProperty("username", e.getKey());
                        result.addProperty("email", e.getValue().email);
                        result.addProperty("email_verified", String.valueOf(e.getValue().confirmed));
                        result.addProperty("userStatus", e.getValue().confirmed ? "CONFIRMED" : "UNCONFIRMED");
                        return result;
                    }
                }
                throw new Refusal("404", "User does not exist.");
            case "/security/forgetPassword":
                result.addProperty("content", member(username).email);
                mail(username);
                return result;
            case "/security/confirmForgotPassword":
                checkCode(username, text(in, "code"));
                member(username).password = password(text(in, "newPassword"));
                return result;
            case "/security/logout": {
                String member = signedIn(auth);
                accessTokens.values().removeIf(member::equals);
                refreshTokens.values().removeIf(member::equals);
                return result;
            }
            case "/device/register":
                return register(signedIn(auth), text(in, "deviceUid"));
            case "/member/location/save":
            case "/member/location/live/save": {
                JsonObject saved = in.deepCopy();
                saved.addProperty("updatedDate", new Date().toString());
                if (path.contains("live")) {
                    livePositions.put(signedIn(auth), saved);
                } else {
                    places.put(signedIn(auth) + " " + text(in, "locationType"), saved);
                }
                return saved;
            }
            case "/member/location/get": {
                JsonObject saved = places.get(signedIn(auth) + " " + text(in, "locationType"));
                if (saved == null) {
                    throw new Refusal("404", "No location saved");
                }
                return saved;
            }
            default:
                throw new Refusal("404", "No such path " + path);
        }
    }

    private JsonObject register(String username, String deviceUid) throws Exception {
        if (deviceUid.isEmpty()) {
            throw new Refusal("400", "deviceUid missing");
        }
        KeyPair keys = rsa(2048);
        X509Certificate cert = sign(deviceUid, keys.getPublic());
        JsonObject result = new JsonObject();
        result.addProperty("deviceUid", deviceUid);
        result.addProperty("clientRestEndpoint", ENDPOINT);
        result.addProperty("certificateUid", String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()))));
        result.addProperty("certificatePem", pem("CERTIFICATE", cert.getEncoded()));
        result.addProperty("privateKey", pem("RSA PRIVATE KEY",
                PrivateKeyInfo.getInstance(keys.getPrivate().getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded()));
        return result;
    }

    private String issueAccessToken(String username) {
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, username);
        return token;
    }

    private String signedIn(String auth) throws Refusal {
        String username = auth == null ? null : accessTokens.get(auth);
        if (username == null) {
            throw new Refusal("401", "Access Token has been revoked");
        }
        return username;
    }

    private Member member(String username) throws Refusal {
        Member m = members.get(username);
        if (m == null) {
            throw new Refusal("404", "User does not exist.");
        }
        return m;
    }

    private void mail(String username) {
        codes.put(username, String.format("%06d", new SecureRandom().nextInt(1000000)));
    }

    private void checkCode(String username, String code) throws Refusal {
        member(username);
        if (!code.equals(codes.get(username))) {
            throw new Refusal("400", "Invalid verification code provided, please try again.");
        }
        codes.remove(username);
    }

    private String password(String sent) throws Refusal {
        try {
            return decrypt(sent);
        } catch (Exception e) {
            throw new Refusal("400", "Password can't be decrypted");
        }
    }

    private static String text(JsonObject in, String name) {
        return in.has(name) && !in.get(name).isJsonNull() ? in.get(name).getAsString() : "";
    }

    public static KeyPair rsa(int bits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A one-day certificate for CN=cn, signed by the test CA. */
    public static X509Certificate sign(String cn, PublicKey key) {
        // The certificate chains only to this JVM's test CA, valid from an hour ago to a day
        // ahead, so only IotBroker or another peer given that CA accepts it.
        try {
            long now = System.currentTimeMillis();
            AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
            V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
            tbs.setSerialNumber(new ASN1Integer(new BigInteger(63, new SecureRandom())));
            tbs.setIssuer(new X500Name("CN=Selnevex test CA"));
            tbs.setSubject(new X500Name("CN=" + cn));
            tbs.setStartDate(new Time(new Date(now - 3600000L)));
            tbs.setEndDate(new Time(new Date(now + 86400000L)));
            tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
            tbs.setSignature(algorithm);
            TBSCertificate unsigned = tbs.generateTBSCertificate();
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(CA_KEYS.getPrivate());
            signature.update(unsigned.getEncoded());
            byte[] der = new DERSequence(new ASN1Encodable[]{unsigned, algorithm, new DERBitString(signature.sign())}).getEncoded();
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }
}
