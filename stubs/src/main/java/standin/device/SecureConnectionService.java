/*
 * Stand-in for the device's secure-connection service (port 4455), which is not rebuilt. It answers
 * the frames the host's secure-connection library sends (big-endian: length, version, code, 2 bytes
 * each): hello, challenge (encrypted with the host's RSA key; item 2 of the blob is the AES session
 * key), decrypted challenge, password challenge, password hash, SSH key, start services,
 * keep-alive, close. It checks the hash against the password the device was started with (none
 * when empty) and writes the SSH key the host sends to <device dir>/.ssh/authorized_keys.
 */
package standin.device;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecureConnectionService implements Device.Service {

    private static final int VERSION = 2;
    static final int ALGORITHM_SHA512 = 2;
    static final int ITERATIONS = 1000;
    private static final String WRONG_PASSWORD = "The device password you provided is incorrect.";

    private final String host;
    private final int port;
    private final SecureRandom random = new SecureRandom();
    private Device device;
    private ServerSocket server;
    private Thread accept;

    public SecureConnectionService(int port) {
        this("127.0.0.1", port);
    }

    /** On another loopback address (tests), beside a device already on 127.0.0.1:4455. */
    public SecureConnectionService(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public String name() {
        return "secure connection on " + host + ":" + getPort();
    }

    /** The port listened on (the one chosen by the system when created with 0). */
    public int getPort() {
        return server == null ? port : server.getLocalPort();
    }

    @Override
    public void start(Device device) throws IOException {
        this.device = device;
        server = new ServerSocket(port, 5, InetAddress.getByName(host));
        accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "secure-connection");
        accept.start();
    }

    /** Stops listening; open connections end at their next frame, unanswered. */
    public void stop() throws IOException, InterruptedException {
        server.close();
        accept.join(); // the socket is released once accept has returned
    }

    /** One connection: the session's state is what this host has proven so far. */
    private void serve(Socket socket) {
        byte[] key = null;
        byte[] blob = null;
        byte[] salt = null;
        byte[] challenge = null;
        PublicKey hostKey = null;
        boolean authorized = false;
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                int length = in.readUnsignedShort();
                int version = in.readUnsignedShort();
                int code = in.readUnsignedShort();
                byte[] payload = new byte[Math.max(0, length - 6)];
                in.readFully(payload);
                if (server.isClosed()) {
                    return;
                }
                ByteBuffer body = ByteBuffer.wrap(payload);
                if (version != VERSION) {
                    out.write(feedback(10, "Version mismatch, target version " + VERSION));
                    return;
                }
                switch (code) {
                case 1: // hello
                case 6: // keep-alive
                    out.write(feedback(0, ""));
                    break;
                case 3: // challenge request with the host's public key
                    byte[] encoded = new byte[body.getShort() & 0xFFFF];
                    body.get(encoded);
                    if (encoded.length == 0) {
                        out.write(feedback(2, "No encryption key"));
                        break;
                    }
                    hostKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
                    key = randomBytes(16);
                    blob = ByteBuffer.allocate(6 + 16 + 8 + 16).putShort((short) 16).put(randomBytes(16))
                            .putShort((short) 8).putLong(System.currentTimeMillis()).putShort((short) 16).put(key).array();
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.ENCRYPT_MODE, hostKey);
                    out.write(frame(4, rsa.doFinal(blob)));
                    break;
                case 5: // decrypted challenge and its signature
                    ByteBuffer answer = ByteBuffer.wrap(decrypt(key, payload));
                    byte[] decrypted = new byte[answer.getShort() & 0xFFFF];
                    byte[] signed = new byte[answer.getShort() & 0xFFFF];
                    answer.get(decrypted).get(signed);
                    Signature verifier = Signature.getInstance("SHA256withRSA");
                    verifier.initVerify(hostKey);
                    verifier.update(decrypted);
                    if (!Arrays.equals(blob, decrypted) || !verifier.verify(signed)) {
                        out.write(feedback(2, "Challenge failure"));
                    } else if (device.password == null || device.password.isEmpty()) {
                        authorized = true;
                        out.write(feedback(17, ""));
                    } else {
                        out.write(feedback(0, ""));
                    }
                    break;
                case 8: // password challenge request
                    salt = randomBytes(8);
                    challenge = randomBytes(16);
                    out.write(frame(9, ByteBuffer.allocate(12 + 8 + 16).putInt(ALGORITHM_SHA512).putInt(ITERATIONS)
                            .putShort((short) 8).putShort((short) 16).put(salt).put(challenge).array()));
                    break;
                case 10: // password hash
                    byte[] expected = hash(device.password.getBytes(StandardCharsets.UTF_8), salt, challenge);
                    authorized = MessageDigest.isEqual(expected, decrypt(key, payload));
                    out.write(authorized ? feedback(0, "") : feedback(2, WRONG_PASSWORD));
                    break;
                case 7: // SSH public key
                case 11: // start services
                    if (!authorized) {
                        out.write(feedback(1, "Not authenticated"));
                        break;
                    }
                    if (code == 7) {
                        File ssh = new File(device.dir, ".ssh");
                        ssh.mkdirs();
                        Files.write(new File(ssh, "authorized_keys").toPath(), decrypt(key, payload));
                    }
                    out.write(feedback(0, ""));
                    break;
                case 12: // close
                    out.write(feedback(0, ""));
                    return;
                default:
                    out.write(feedback(1, "Unexpected command " + code));
                }
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            // the host went away or sent what this session can't read: drop the connection
        }
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] frame(int code, byte[] payload) {
        return ByteBuffer.allocate(6 + payload.length).putShort((short) (6 + payload.length)).putShort((short) VERSION)
                .putShort((short) code).put(payload).array();
    }

    private static byte[] feedback(int feedbackCode, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return frame(2, ByteBuffer.allocate(4 + bytes.length).putShort((short) feedbackCode).putShort((short) bytes.length)
                .put(bytes).array());
    }

    /** The host encrypts with the session key: a 16 byte IV, then AES/CBC/PKCS5Padding. */
    private static byte[] decrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
        return aes.doFinal(data, 16, data.length - 16);
    }

    /**
     * The password hash the device expects, as upper-case hex: SHA-512 rounds over the password,
     * then over the challenge followed by that hash.
     */
    static byte[] hash(byte[] password, byte[] salt, byte[] challenge) throws GeneralSecurityException {
        byte[] first = rounds(salt, password);
        byte[] hash = rounds(salt, ByteBuffer.allocate(challenge.length + first.length).put(challenge).put(first).array());
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Each round hashes its number (4 bytes, little-endian), the salt and the previous result. */
    private static byte[] rounds(byte[] salt, byte[] data) throws GeneralSecurityException {
        MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
        for (int i = 0; i < ITERATIONS; i++) {
            sha512.update(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(i).array());
            sha512.update(salt);
            data = sha512.digest(data);
        }
        return data;
    }
}
