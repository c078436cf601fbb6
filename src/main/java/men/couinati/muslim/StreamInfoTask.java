/*
 * Overrides the base read for HTTP streams. It opens the source url and asks for inline metadata,
 * collects any of five icy headers into newline-separated text, and reads the current title from
 * the stream itself. The result keeps the base task's layout, with only the title and Shoutcast
 * slots filled. The connection is dropped whether or not reading succeeds.
 */
package men.couinati.muslim;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Reads a live stream's Shoutcast (ICY) data and its current title
class StreamInfoTask extends InfoTask {
    static final String[] ICY_HEADERS = {"icy-name", "icy-genre", "icy-description", "icy-br", "icy-url"};
    static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    StreamInfoTask(StreamInfoCallback callback) {
        super(callback);
    }

    @Override
    String[] read(Object source) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL((String) source).openConnection();
        try {
            // Ask for the metadata blocks
            connection.setRequestProperty("Icy-MetaData", "1");
            DataInputStream in = new DataInputStream(connection.getInputStream());

            // Shoutcast data from the response headers, one line each
            StringBuilder shoutcast = new StringBuilder();
            for (String header : ICY_HEADERS) {
                String value = connection.getHeaderField(header);
                if (value != null) {
                    if (shoutcast.length() > 0) {
                        shoutcast.append('\n');
                    }
                    shoutcast.append(value);
                }
            }

            // Title from the first metadata block, which follows icy-metaint bytes of audio
            String title = null;
            String metaInt = connection.getHeaderField("icy-metaint");
            if (metaInt != null) {
                // Reading icy-metaint bytes skips the audio before the first block. The next byte
                // gives the block length in 16-byte units, so a length byte of 2 means a 32-byte
                // block, and 0 means an empty block with no title.
                in.readFully(new byte[Integer.parseInt(metaInt.trim())]);
                byte[] block = new byte[in.readUnsignedByte() * 16];
                in.readFully(block);
                Matcher matcher = STREAM_TITLE.matcher(new String(block, StandardCharsets.UTF_8));
                if (matcher.find()) {
                    title = matcher.group(1);
                }
            }
            return new String[] {title, null, null, null, shoutcast.toString()};
        } finally {
            connection.disconnect();
        }
    }
}
