package com.melsano.blackpink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page of a live stream's server and delivers the figures as a LoadedTrack.
 * <p>
 * The page is the classic SHOUTcast one, "7.html", at the root of the server that serves the
 * stream: for the stream "http://host:8000/;stream.mp3" it is "http://host:8000/7.html". Its
 * body is a single comma-separated line, usually wrapped in HTML tags:
 * <pre>
 * &lt;html&gt;&lt;body&gt;currentlisteners,status,peak,max,unique,bitrate,songtitle&lt;/body&gt;&lt;/html&gt;
 * </pre>
 * The first six values are whole numbers (status is 1 when the stream is up, 0 when it is down;
 * bitrate is in kbit/s), the song title is the rest of the line and may itself hold commas.
 * <p>
 * Results arrive on the main thread. When the page cannot be read, the callback gets
 * onError(streamUri, -1); when it is read but not in this format, onError(streamUri, -3). Either
 * way onTrackInfo(LoadedTrack.none()) follows, so onTrackInfo is called once per run (not at all
 * when the task is cancelled).
 */
class MetadataLoadTask extends BackgroundTask<String> {

    /**
     * Receives the result of a MetadataLoadTask.
     */
    interface ResultCallback {

        /**
         * @param track the server's figures, or LoadedTrack.none() when they could not be read
         */
        void onTrackInfo(LoadedTrack track);

        /**
         * @param streamUri the stream uri whose status page could not be used
         * @param code -1 when the page could not be read, -3 when it was not in the expected format
         */
        void onError(String streamUri, int code);
    }

    private final ResultCallback callback;
    private String streamUri;

    MetadataLoadTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        // Only the first parameter is used; it is kept so that onPostExecute can report it.
        streamUri = params[0];
        String page;
        try {
            page = readPage(getStatusPageUrl(streamUri));
        } catch (IOException e) {
            e.printStackTrace();
            // Errors are returned as boxed ints; onPostExecute casts any result that is not a
            // LoadedTrack to Integer.
            return -1;
        }
        LoadedTrack track = parse(page);
        if (track == null) {
            return -3;
        }
        return track;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof LoadedTrack) {
            callback.onTrackInfo((LoadedTrack)result);
        }
        else {
            // onError comes first, then onTrackInfo with none(), so onTrackInfo runs on every
            // path.
            callback.onError(streamUri, (Integer)result);
            callback.onTrackInfo(LoadedTrack.none());
        }
    }

    /**
     * The "7.html" page at the root of the stream's server, keeping its scheme, host and port.
     */
    private static URL getStatusPageUrl(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    private static String readPage(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A SHOUTcast server answers 7.html with the stream itself unless the client says it
            // is a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            // Any answer other than 200, including other 2xx codes, becomes an IOException and so
            // the error -1.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // Decoded as UTF-8 whatever charset the server names.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses the page's comma-separated line; null when the page does not hold one.
     */
    private static LoadedTrack parse(String page) {
        // Tags are removed first, e.g. "<html><body>3,1,10,100,8,128,Song</body></html>" becomes
        // "3,1,10,100,8,128,Song".
        String line = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas in the title: "3,1,10,100,8,128,A, B" gives the title "A,
        // B".
        String[] values = line.split(",", 7);
        if (values.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            // A value in the first six that is not a whole number makes the page count as not in
            // the format (-3).
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new LoadedTrack(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], unescape(values[6].trim()));
    }

    /**
     * The page escapes the song title as HTML text.
     */
    private static String unescape(String text) {
        // "&amp;" is replaced last, so "&amp;lt;" turns into "&lt;" and not "<".
        return text.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
