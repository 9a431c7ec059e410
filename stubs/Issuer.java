package unnamed;

// Stand-in for the token issuer's activation and transaction server, which is not here.
// It makes the signed messages and codes the app reads, checks OTPs, and serves online
// activation and the server time over HTTP on localhost. It keeps no state: every key is derived
// from its private key (stubs/issuer.properties) and the request.
// Run it with stubs/issuer <op> ... (see the README).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.util.BigIntegers;

public final class Issuer {
    private final StringTable settings;
    private final BigInteger privateKey;

    /**
     * @param settings the app's settings file
     * @param keyFile the file with the issuer's "privateKey"
     */
    public Issuer(String settings, String keyFile) throws IOException {
        Properties app = load(settings);
        this.settings = new StringTable(app, "");
        this.privateKey = new BigInteger(load(keyFile).getProperty("privateKey"), 16);
    }

    public Issuer() throws IOException {
        this("src/main/resources/settings.properties", "stubs/issuer.properties");
    }

    private static Properties load(String file) throws IOException {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
        return properties;
    }

    private byte[] derive(String label, String value) {
        return Utils.hmac(BigIntegers.asUnsignedByteArray(24, privateKey), Utils.ascii(label + value));
    }

    /**
     * @return the licence key of a serial number
     */
    public byte[] licenceKey(String serial) {
        return Arrays.copyOf(derive("LK", serial), 16);
    }

    private String sign(String text) {
        ECDSASigner signer = new ECDSASigner();
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(privateKey, Utils.domain()), new SecureRandom()));
        BigInteger[] signature = signer.generateSignature(Utils.sha256(text.getBytes(StandardCharsets.UTF_8)));
        return text + "&SIG=" + Utils.toHex(BigIntegers.asUnsignedByteArray(24, signature[0])) + Utils.toHex(BigIntegers.asUnsignedByteArray(24, signature[1]));
    }

    /**
     * @return the licence message: the device template with the serial's licence key
     */
    public String licence(String serial) {
        byte[] data = Utils.fromHex(settings.get("activation.sv"));
        System.arraycopy(licenceKey(serial), 0, data, 4, 16);
        return sign("T=1&SN=" + serial + "&AD=" + Utils.toHex(data));
    }

    /**
     * @return the instance message for a device code, or null when the code was not made with the
     *         serial's licence
     */
    public String instance(String serial, String deviceCode, int sequence, String userId) {
        if (deviceCode.length() != 12 || !Utils.deviceCode(licenceKey(serial), Integer.parseInt(deviceCode.substring(0, 8))).equals(deviceCode)) {
            return null;
        }
        return sign("T=2&SN=" + serial + "&DC=" + deviceCode + "&SEQ=" + sequence + (userId == null ? "" : "&UID=" + userId));
    }

    /**
     * @param serial the serial number the message is meant for, or null
     */
    public String transaction(int application, String serial, String[] dtfs) {
        StringBuffer text = new StringBuffer("T=3&APP=").append(application);
        for (int i = 0; i < dtfs.length; i++) {
            text.append("&DTF").append(i + 1).append('=').append(dtfs[i]);
        }
        if (serial != null) {
            text.append("&SN=").append(serial);
        }
        return sign(text.toString());
    }

    /**
     * @param deviceCode the device code of a multi-device activation, or "-" for a licence key
     *            used as it is (offline, online and scanned activations)
     * @return the OTP of a time step
     */
    public String otp(String serial, String deviceCode, int application, long step, String[] dtfs) {
        byte[] secret = "-".equals(deviceCode) ? licenceKey(serial) : Utils.secret(licenceKey(serial), deviceCode);
        return Utils.otp(secret, application, step, dtfs, settings.getInt("app." + application + ".digits", 8));
    }

    /**
     * @return whether the OTP is right for the current time step or one next to it
     */
    public boolean verify(String serial, String deviceCode, int application, String otp, String[] dtfs) {
        long step = System.currentTimeMillis() / 1000 / Utils.TIME_STEP;
        for (long s = step - 1; s <= step + 1; s++) {
            if (otp(serial, deviceCode, application, s, dtfs).equals(otp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the offline activation code: the licence key as 39 digits, or as hex, and 2 check
     *         digits
     */
    public String activationCode(String serial, boolean alphanumeric) {
        byte[] key = licenceKey(serial);
        String code = alphanumeric ? Utils.toHex(key) : String.format("%039d", new BigInteger(1, key));
        return code + ActivationHelper.checkDigits(key, serial);
    }

    /**
     * @return the serial number, authorization code and activation password of a user
     */
    public String[] credentials(String identifier) {
        String prefix = settings.get("activation.serialPrefix", "");
        return new String[] { prefix + Utils.truncate(derive("SN", identifier), 7), Utils.truncate(derive("AC", identifier), 8),
            Utils.truncate(derive("AP", identifier), 6) };
    }

    /**
     * Serves GET /time (seconds since 1970) and POST /activation (identifier, authorizationcode,
     * activationpassword), which answers with the user's licence or error=&lt;key&gt;.
     */
    public HttpServer serve(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                int status = 200;
                String answer;
                if ("/time".equals(path)) {
                    answer = String.valueOf(System.currentTimeMillis() / 1000);
                } else if ("/activation".equals(path)) {
                    Hashtable form = new Hashtable();
                    String[] pairs = Utils.split(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&");
                    for (int i = 0; i < pairs.length; i++) {
                        String[] pair = Utils.split(pairs[i], "=");
                        form.put(pair[0], pair.length > 1 ? Utils.urlDecode(pair[1]) : "");
                    }
                    String[] expected = credentials(String.valueOf(form.get("identifier")));
                    status = 403;
                    if (!expected[1].equals(form.get("authorizationcode"))) {
                        answer = "error=AuthorizationCodeInvalid";
                    } else if (!expected[2].equals(form.get("activationpassword"))) {
                        answer = "error=ActivationPasswordInvalid";
                    } else {
                        status = 200;
                        answer = licence(expected[0]);
                    }
                } else {
                    status = 404;
                    answer = "error=HttpError";
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    private static String[] rest(String[] args, int from) {
        return Arrays.copyOfRange(args, Math.min(from, args.length), args.length);
    }

    public static void main(String[] args) throws Exception {
        String op = args.length == 0 ? "" : args[0];
        if ("keygen".equals(op)) {
            BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, Utils.domain().getN().subtract(BigInteger.ONE), new SecureRandom());
            System.out.println("privateKey=" + d.toString(16).toUpperCase());
            System.out.println("issuer.publicKey=" + Utils.toHex(Utils.domain().getG().multiply(d).normalize().getEncoded(true)));
            return;
        }
        Issuer issuer = new Issuer();
        if ("license".equals(op) || "licence".equals(op)) {
            System.out.println(issuer.licence(args[1]));
        } else if ("instance".equals(op)) {
            String message = issuer.instance(args[1], args[2], args.length > 3 ? Integer.parseInt(args[3]) : 0, args.length > 4 ? args[4] : null);
            if (message == null) {
                System.err.println("the device code was not made with this serial number's licence");
                System.exit(1);
            }
            System.out.println(message);
        } else if ("transaction".equals(op)) {
            String serial = args.length > 2 && args[args.length - 1].startsWith("SN=") ? args[args.length - 1].substring(3) : null;
            String[] dtfs = rest(args, 2);
            System.out.println(issuer.transaction(Integer.parseInt(args[1]), serial, serial == null ? dtfs : Arrays.copyOf(dtfs, dtfs.length - 1)));
        } else if ("verify".equals(op)) {
            boolean valid = issuer.verify(args[1], args[2], Integer.parseInt(args[3]), args[4], rest(args, 5));
            System.out.println(valid ? "OK" : "FAIL");
            System.exit(valid ? 0 : 1);
        } else if ("offline".equals(op)) {
            String prefix = issuer.settings.get("activation.serialPrefix", "");
            System.out.println("serial number suffix: " + args[1].substring(prefix.length()));
            System.out.println("activation code: " + issuer.activationCode(args[1], false));
            System.out.println("activation code (alphanumeric devices): " + issuer.activationCode(args[1], true));
        } else if ("online".equals(op)) {
            String[] credentials = issuer.credentials(args[1]);
            System.out.println("serial number: " + credentials[0]);
            System.out.println("authorization code: " + credentials[1]);
            System.out.println("activation password: " + credentials[2]);
        } else if ("serve".equals(op)) {
            issuer.serve(Integer.parseInt(args[1]));
            System.out.println("serving on http://127.0.0.1:" + args[1]);
        } else {
            System.err.println("usage: issuer keygen | license SERIAL | instance SERIAL DEVICECODE [SEQ [USERID]]"
                + " | transaction APP DTF1 [DTF2 ...] [SN=SERIAL] | verify SERIAL DEVICECODE|- APP OTP [DTF ...]"
                + " | offline SERIAL | online IDENTIFIER | serve PORT");
            System.exit(2);
        }
    }
}
