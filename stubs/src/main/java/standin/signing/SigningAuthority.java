/*
 * Stand-in for the signing authority's server, which is not rebuilt: it refuses every request, so
 * no debug token and no authority signature is ever made.
 */
package standin.signing;

import java.io.IOException;

public final class SigningAuthority {

    private SigningAuthority() {
    }

    /** Sends a request to the signing authority; the stand-in always refuses it. */
    public static void request(String what) throws IOException {
        throw new IOException("The signing authority refused the request: " + what);
    }
}
