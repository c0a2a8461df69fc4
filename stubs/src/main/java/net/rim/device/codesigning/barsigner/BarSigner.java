/*
 * Stand-in for the SDK's package signer, called through main(String[]):
 * [-keystore file] [-storepass pass] [-cskpass pass] <package.bar> <alias | RDK>.
 * "RDK" asks the signing authority's server for its signature; that server's stand-in always
 * refuses. Any other alias signs the package for real with that key of the developer's own
 * keystore (default ~/.keystore): META-INF/<ALIAS>.SF holds the SHA-512 digest of the package
 * manifest (which itself holds the digest of every asset), <ALIAS>.SIG the signature of the .SF
 * and <ALIAS>.CER the signer's certificate.
 */
package net.rim.device.codesigning.barsigner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import standin.signing.SigningAuthority;

public class BarSigner {
    static final String MANIFEST = "META-INF/MANIFEST.MF";

    public static void main(String[] args) {
        File keystore = new File(System.getProperty("user.home"), ".keystore");
        String storepass = null;
        String cskpass = null;
        List<String> rest = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i].toLowerCase(Locale.ENGLISH);
            if (arg.equals("-keystore") && i + 1 < args.length) {
                keystore = new File(args[++i]);
            } else if (arg.equals("-storepass") && i + 1 < args.length) {
                storepass = args[++i];
            } else if (arg.equals("-cskpass") && i + 1 < args.length) {
                cskpass = args[++i];
            } else {
                rest.add(args[i]);
            }
        }
        if (rest.size() != 2) {
            System.err.println("Usage: BarSigner [-keystore <file>] [-storepass <pass>] [-cskpass <pass>] <package.bar> <alias|RDK>");
            System.exit(2);
        }
        File bar = new File(rest.get(0));
        try {
            if (rest.get(1).equals("RDK")) {
                SigningAuthority.request("signature of " + bar.getName());
            }
            if (storepass == null) {
                throw new GeneralSecurityException("the keystore password is required (-storepass)");
            }
            sign(bar, keystore, storepass.toCharArray(), rest.get(1), (cskpass != null ? cskpass : storepass).toCharArray());
            System.out.println("Signed " + bar + " with " + rest.get(1));
        } catch (IOException | GeneralSecurityException e) {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }

    public static void sign(File bar, File keystore, char[] storepass, String alias, char[] keypass)
            throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance(keystore, storepass);
        Key key = ks.getKey(alias, keypass);
        if (!(key instanceof PrivateKey)) {
            throw new GeneralSecurityException("no private key " + alias + " in " + keystore);
        }
        String base = "META-INF/" + alias.toUpperCase(Locale.ENGLISH);
        File tmp = File.createTempFile("sign", ".bar", bar.getAbsoluteFile().getParentFile());
        try (ZipFile zip = new ZipFile(bar); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
            ZipEntry manifest = zip.getEntry(MANIFEST);
            if (manifest == null) {
                throw new IOException(bar + " is no package: it has no " + MANIFEST);
            }
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(read(zip.getInputStream(manifest)));
            byte[] sf = ("Signature-Version: 1.0\nCreated-By: BarSigner\nSHA-512-Digest-Manifest: "
                    + Base64.getEncoder().encodeToString(digest) + "\n").getBytes(StandardCharsets.UTF_8);
            String algorithm = key.getAlgorithm().equals("EC") ? "ECDSA" : key.getAlgorithm();
            Signature signature = Signature.getInstance("SHA512with" + algorithm);
            signature.initSign((PrivateKey) key);
            signature.update(sf);
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                if (!entry.getName().startsWith(base + ".")) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    out.write(read(zip.getInputStream(entry)));
                }
            }
            put(out, base + ".SF", sf);
            put(out, base + ".SIG", signature.sign());
            put(out, base + ".CER", ks.getCertificate(alias).getEncoded());
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            tmp.delete();
            throw e;
        }
        Files.move(tmp.toPath(), bar.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void put(ZipOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            is.transferTo(bytes);
            return bytes.toByteArray();
        }
    }
}
