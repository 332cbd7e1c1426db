/*
 * Holds one finished script and sends it in a single HTTP POST, turning the outcome into one of
 * three results. Status 200 gives the reply body, any other status gives KlishttpdScriptError
 * carrying the error body, and a failed exchange gives KlishttpdScriptExecutionException. The
 * package-private constructor limits creation to KlishttpdURLConnection and
 * KlishttpdScriptBuilder, and timeouts must be set before execute.
 */
package taltalor.et.klish;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Command lines sent to klishttpd as the body of one POST request.
 */
public class KlishttpdScript {

    private final URL url;
    private final String script;
    /** Milliseconds; 0, the default, waits without limit. */
    private int connectionTimeout;
    /**
     * Milliseconds, with the same default as connectionTimeout; limits each wait for reply data.
     */
    private int readingTimeout;

    KlishttpdScript(URL url, String script) {
        this.url = url;
        this.script = script;
    }

    public void setConnectionTimeout(int timeout) {
        connectionTimeout = timeout;
    }

    public void setReadingTimeout(int timeout) {
        readingTimeout = timeout;
    }

    /**
     * @return what the CLI printed
     * @throws KlishttpdScriptError the CLI refused a line; the message is its reply
     * @throws KlishttpdScriptExecutionException klishttpd did not answer
     */
    public KlishttpdScriptResult execute()
            throws KlishttpdScriptError, KlishttpdScriptExecutionException {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(readingTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // getOutputStream connects, so the connect timeout applies here; closing the stream
            // ends the body before getResponseCode waits for the reply under the read timeout.
            OutputStream out = connection.getOutputStream();
            out.write(script.getBytes("UTF-8"));
            out.close();

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // KlishttpdScriptError is not an IOException, so it passes the catch below
                // unchanged.
                throw new KlishttpdScriptError(read(connection.getErrorStream()));
            }
            return new KlishttpdScriptResult(read(connection.getInputStream()));
        } catch (IOException e) {
            throw new KlishttpdScriptExecutionException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        // \A matches only at the start of input, so the whole stream becomes one token; an empty
        // stream has no token and gives empty text.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        in.close();
        return text;
    }
}
