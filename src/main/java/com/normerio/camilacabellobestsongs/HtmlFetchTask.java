/*
 * Reads a Shoutcast server's status line over HTTP on a background thread and turns its six
 * numbers and song title into a ShoutcastInfo. doInBackground derives the page address from the
 * stream address, checks the status code, reads the body in the charset the header names, and
 * hands the text to parse. The failing uri and the reason are kept in fields between the
 * background step and the main-thread step. onPostExecute then reports either to this class's
 * Listener or, when the task was built with a MetadataTask listener, through the base class.
 */
package com.normerio.camilacabellobestsongs;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's Shoutcast status page: for http://host:port/stream that is
 * http://host:port/7.html, whose body reads
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE (the song
 * title is everything after the sixth comma). The result is a ShoutcastInfo, or null on failure.
 */
class HtmlFetchTask extends MetadataTask<String>
{
    /** No answer: a bad address, or a network or IO failure. */
    static final int FAIL_IO = -1;
    /** The server answered with an HTTP error status. */
    static final int FAIL_HTTP_STATUS = -2;
    /** The page is not a 7.html status line. */
    static final int FAIL_PARSE = -3;

    /**
     * Both timeouts bound the background thread, so a silent server cannot hold the connect or
     * read calls indefinitely.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;
    private static final int READ_TIMEOUT_MILLIS = 5000;
    /**
     * The cap is checked before each 4096-byte read, so a page can reach 64 KiB plus up to 4095
     * bytes before reading stops. Anything longer is cut.
     */
    private static final int MAX_PAGE_BYTES = 64 * 1024;
    // Shoutcast servers send 7.html only to clients that look like browsers.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    /**
     * Told on the main thread the parsed status, or the failing stream uri and why it failed
     * (FAIL_IO, FAIL_HTTP_STATUS or FAIL_PARSE).
     */
    interface Listener
    {
        void onHtmlFetch(ShoutcastInfo info);

        void onHtmlFetchFailed(String html, int failWhy);
    }

    private final Listener htmlListener;
    /**
     * Written by doInBackground and read by onPostExecute, which AsyncTask runs after it.
     */
    private String failedUri;
    private int failWhy;

    /**
     * Reports through MetadataTask's onPostExecute: the ShoutcastInfo on success, or
     * onMetadataFailed without the reason on any failure.
     */
    HtmlFetchTask(MetadataTask.Listener listener)
    {
        super(listener);
        htmlListener = null;
    }

    /**
     * The base class gets no listener, so onPostExecute below routes every result to this
     * Listener, with the failure reason.
     */
    HtmlFetchTask(Listener listener)
    {
        super(null);
        htmlListener = listener;
    }

    /**
     * The listener hears the status, or ShoutcastInfo.none() when it could not be read.
     */
    HtmlFetchTask(final ShoutcastInfoListener listener)
    {
        // Adapts the ShoutcastInfoListener to the base listener, so a failure reaches it as
        // ShoutcastInfo.none() rather than as a separate call.
        this(new MetadataTask.Listener()
        {
            @Override
            public void onMetadataLoaded(Object result)
            {
                listener.onShoutcastInfo((ShoutcastInfo)result);
            }

            @Override
            public void onMetadataFailed()
            {
                listener.onShoutcastInfo(ShoutcastInfo.none());
            }
        });
    }

    @Override
    protected Object doInBackground(String... params)
    {
        // A missing first parameter leaves uri null. new URL(null) then throws
        // MalformedURLException, which is reported as FAIL_IO.
        String uri = params != null && params.length > 0 ? params[0] : null;
        failedUri = uri;
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection)pageUrl.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // getResponseCode sends the request. Any code outside 200 to 299, such as 404 or 503,
            // counts as FAIL_HTTP_STATUS.
            int code = connection.getResponseCode();
            if(code < 200 || code >= 300) {
                failWhy = FAIL_HTTP_STATUS;
                return null;
            }
            String page = read(connection.getInputStream(), charsetOf(connection.getContentType()));
            // A task cancelled during the read returns here. AsyncTask then calls onCancelled, not
            // onPostExecute, so nothing is reported.
            if(isCancelled()) {
                return null;
            }
            ShoutcastInfo info = parse(page);
            if(info == null) {
                failWhy = FAIL_PARSE;
            }
            return info;
        } catch(IOException | RuntimeException e) {
            e.printStackTrace();
            // RuntimeException is caught too, so, for example, a ClassCastException for a uri that
            // is not http or https ends as FAIL_IO instead of ending the background thread.
            failWhy = FAIL_IO;
            return null;
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result)
    {
        if(htmlListener == null) {
            super.onPostExecute(result);
        } else if(result != null) {
            htmlListener.onHtmlFetch((ShoutcastInfo)result);
        } else {
            htmlListener.onHtmlFetchFailed(failedUri, failWhy);
        }
    }

    /**
     * The status line between the body tags (or the whole page without them), or null when it
     * does not hold six numbers and a title.
     */
    static ShoutcastInfo parse(String page)
    {
        if(page == null) {
            return null;
        }
        String text = page;
        String lower = page.toLowerCase(Locale.US);
        // Example: "<html><body>12,1,30,100,9,128,A, B &amp; C</body></html>" gives the text
        // between the tags. A "<body" with no closing '>' gives null, and without "</body" the
        // text runs to the end of the page.
        int bodyStart = lower.indexOf("<body");
        if(bodyStart >= 0) {
            int tagEnd = lower.indexOf('>', bodyStart);
            if(tagEnd < 0) {
                return null;
            }
            int bodyEnd = lower.indexOf("</body", tagEnd);
            text = page.substring(tagEnd + 1, bodyEnd >= 0 ? bodyEnd : page.length());
        }
        // The limit of 7 keeps commas in the title, so the example above splits into six numbers
        // and "A, B &amp; C". An empty page splits into a single part and fails here.
        String[] parts = text.trim().split(",", 7);
        if(parts.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for(int i = 0; i < 6; i++) {
                // Spaces around a field are allowed. A non-number, or a value beyond int range,
                // throws NumberFormatException and gives FAIL_PARSE.
                numbers[i] = Integer.parseInt(parts[i].trim());
            }
        } catch(NumberFormatException e) {
            return null;
        }
        // The title is HTML text: entities such as &amp; are decoded.
        String songTitle = Html.fromHtml(parts[6]).toString().trim();
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                songTitle);
    }

    private static String charsetOf(String contentType)
    {
        if(contentType != null) {
            // Example: "text/html; charset="ISO-8859-1"" gives ISO-8859-1, and a missing header or
            // parameter gives UTF-8. An unknown charset name makes toString throw
            // UnsupportedEncodingException, which doInBackground reports as FAIL_IO.
            for(String part : contentType.split(";")) {
                part = part.trim();
                if(part.toLowerCase(Locale.US).startsWith("charset=")) {
                    return part.substring(8).replace("\"", "").trim();
                }
            }
        }
        return "UTF-8";
    }

    private String read(InputStream in, String charset) throws IOException
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Cancellation and the size cap are checked before each read, so a cancelled task
            // stops within one buffer.
            while(!isCancelled() && out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(charset);
        } finally {
            // The stream is closed on every path, including a read timeout.
            in.close();
        }
    }
}
