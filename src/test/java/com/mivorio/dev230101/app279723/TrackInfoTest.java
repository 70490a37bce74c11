/*
 * Tests the track-info dialog and the readers behind it against an `HttpServer` started on a free
 * local port for each test. `/7.html` serves `statusPage`, and `/live` serves an ICY stream.
 * `showTrackInfo` opens the dialog through the context menu, waits on the main looper for the
 * background work, then closes it. `wavTags` writes a RIFF file for `AssetInfoTask`. The task
 * classes are also called directly through `doInBackground`, which runs synchronously on the test
 * thread.
 */
package com.mivorio.dev230101.app279723;

import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TrackInfoTest {

    private static final String NL = System.lineSeparator();

    private HttpServer server;
    private String base;
    /**
     * Fields in order: current listeners, status, peak, max, unique, bitrate, title. The title's
     * own comma shows that fields after the sixth are joined back together. `volatile` because
     * tests change it while the server's handler thread reads it.
     */
    private volatile String statusPage = "<html><body>12,1,30,100,9,128,Band, The - Song</body></html>";

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; `base` records the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            // A null page makes `/7.html` answer 404 like any unknown path.
            if (path.equals("/7.html") && statusPage != null) {
                body = statusPage.getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/live")) {
                // Metadata only for a client that asks for it, after every 16 bytes of audio.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Exactly `icy-metaint` bytes of audio must come before the metadata block.
                stream.write(new byte[16]);
                if ("1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"))) {
                    exchange.getResponseHeaders().add("icy-metaint", "16");
                    byte[] meta = "StreamTitle='Rock 'n' Roll';StreamUrl='';".getBytes(StandardCharsets.UTF_8);
                    // The length byte counts 16-byte blocks, padded with zeros: the 41-byte text
                    // gives 41/16+1 = 3 blocks, padded by 16-9 = 7 to 48 bytes. The apostrophes
                    // inside the title mean a reader must end it at the closing `';`, not at the
                    // next quote.
                    stream.write(meta.length / 16 + 1);
                    stream.write(meta);
                    stream.write(new byte[16 - meta.length % 16]);
                }
                // Without `Icy-MetaData: 1` the client gets 80 plain bytes and no `icy-metaint`
                // header, so there is nothing to read a title from.
                stream.write(new byte[64]);
                exchange.getResponseHeaders().add("icy-br", "64");
                body = stream.toByteArray();
            } else {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void trackInfoShowsTheRowsOfEachKindOfItem() throws Exception {
        Audio30774 activity = (Audio30774) AppStart.launch(new ServiceHost());
        // The activity's private playlist, read by reflection so test items can be appended to it.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        int closedPort;
        // Binding a free port and closing it again leaves a port where nothing listens, so
        // fetching from it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        // These are appended after the bundled sounds, which puts them at positions 4, 5 and 6.
        // The file's path differs from the status page's, so the status page must be found by host
        // alone.
        playlist.items.add(new AudioItem("Radio", "", base + "/music/song.mp3", AudioItem.TrackType.AUDIO));
        playlist.items.add(new AudioItem("Live", "", base + "/live", AudioItem.TrackType.STREAM));
        playlist.items.add(new AudioItem("Gone", "", "http://127.0.0.1:" + closedPort + "/a.mp3", AudioItem.TrackType.AUDIO));

        // A bundled sound without tags: its title and description.
        View view = showTrackInfo(activity, 0);
        assertEquals("Bell", text(view, R.id.title_text));
        assertEquals("A bell ringing out at 880 Hz", text(view, R.id.description_text));
        assertEquals(View.VISIBLE, view.findViewById(R.id.description_heading).getVisibility());
        for (int id : new int[] { R.id.artist_heading, R.id.album_text, R.id.year_line, R.id.shoutcast_heading, R.id.shoutcast_text })
            assertEquals(View.GONE, view.findViewById(id).getVisibility());

        // A remote file whose server has a status page.
        view = showTrackInfo(activity, 4);
        // The server's title is appended to the item's own title after a blank line.
        assertEquals("Radio" + NL + NL + "Band, The - Song", text(view, R.id.title_text));
        // Status 1 reads as online, and unique listeners follow the current count in brackets.
        assertEquals("Server is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(view, R.id.shoutcast_text));
        assertEquals(View.GONE, view.findViewById(R.id.description_heading).getVisibility());

        // A live stream: its ICY title.
        view = showTrackInfo(activity, 5);
        assertEquals("Live" + NL + NL + "Rock 'n' Roll", text(view, R.id.title_text));
        // The bitrate here comes from the `icy-br` response header, as the stream sends no status
        // page.
        assertTrue(text(view, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));

        // An unreachable server: the title alone.
        view = showTrackInfo(activity, 6);
        assertEquals("Gone", text(view, R.id.title_text));
        assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.description_text).getVisibility());
    }

    @Test
    public void statusPageFieldsAreReadInTheirOrderAndABadPageGivesEmpty() {
        // Run directly, with no callback; any path on the host reaches the status page.
        ShoutcastInfoTask task = new ShoutcastInfoTask(null);
        statusPage = "<html><body> 3,0,7,50,2,96,A, B, C </body></html>";
        ShoutcastInfo info = task.doInBackground(base + "/any/path.mp3");
        // Status 0 is still parsed, and spaces around the body's text are trimmed while the commas
        // inside the title are kept.
        assertEquals("3 0 7 50 2 96 A, B, C", info.currentListeners + " " + info.status + " " + info.peakListeners + " "
                + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getStreamTitle());

        // Too few fields, a non-number field and a 404 each give the one shared empty instance,
        // hence `assertSame`.
        statusPage = "<html><body>3,1,7</body></html>";
        assertSame(ShoutcastInfo.getEmpty(), task.doInBackground(base));
        statusPage = "<html><body>3,1,7,x,2,96,Song</body></html>";
        assertSame(ShoutcastInfo.getEmpty(), task.doInBackground(base));
        statusPage = null;
        assertSame(ShoutcastInfo.getEmpty(), task.doInBackground(base));
    }

    @Test
    public void icyStreamTitleIsReadAfterMetaintBytesAndAStreamWithoutMetadataGivesEmpty() {
        ShoutcastInfo info = new StreamInfoTask(null).doInBackground(base + "/live");
        assertEquals("Rock 'n' Roll", info.getStreamTitle());
        assertEquals(1, info.status);
        assertEquals(64, info.bitrate);

        // A stream without `icy-metaint` in its response gives the shared empty instance.
        assertSame(ShoutcastInfo.getEmpty(), new StreamInfoTask(null).doInBackground(base + "/7.html"));
    }

    @Test
    public void wavInfoChunkGivesArtistAndTitle() throws Exception {
        // The title reads as artist, then name, whatever order the tags come in, and the trailing
        // NUL is dropped.
        assertEquals("Mivorio - Bell", wavTags(chunk("INAM", "Bell\0"), chunk("IART", "Mivorio\0")).getStreamTitle());
        assertEquals("Bell Tone", wavTags(chunk("INAM", "Bell Tone\0")).getStreamTitle());
        // Without an `INAM` tag, other tags alone give the shared empty instance.
        assertSame(ShoutcastInfo.getEmpty(), wavTags(chunk("ICMT", "no name\0")));
    }

    private static View showTrackInfo(Audio30774 activity, int position) throws Exception {
        // The item id is the playlist position; group 6 selects the track-info action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // The info comes from background threads, so the main looper is idled every 10 ms, for up
        // to about 10 seconds, until the activity reports the dialog is showing.
        for (int i = 0; i < 1000 && !activity.showingTrackInfo; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Taken before the dialog is dismissed, so the rows can be checked after it closes.
        View view = activity.trackInfoView;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Robolectric's showDialog prepares a dialog only when it creates it, the platform at
        // every show: removing it has the next show create and prepare it afresh.
        activity.removeDialog(2);
        return view;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static byte[] chunk(String id, String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // Chunk layout: 4-byte id, little-endian data size, data, then one zero pad byte when the
        // size is odd. The size field leaves the pad out: "abc" gives 8+3+1 = 12 bytes with size
        // 3.
        ByteBuffer chunk = ByteBuffer.allocate(8 + data.length + data.length % 2).order(ByteOrder.LITTLE_ENDIAN);
        return chunk.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(data.length).put(data).array();
    }

    /** A WAVE file with an odd-sized data chunk, then a LIST/INFO chunk of the given tags. */
    private static ShoutcastInfo wavTags(byte[]... tags) throws Exception {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write("INFO".getBytes(StandardCharsets.US_ASCII));
        for (byte[] tag : tags)
            info.write(tag);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("WAVE".getBytes(StandardCharsets.US_ASCII));
        // Its pad byte means a reader that does not skip to even offsets will miss the LIST chunk.
        body.write(chunk("data", "abc"));
        // The LIST size counts the "INFO" id and every tag chunk after it.
        body.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put("LIST".getBytes(StandardCharsets.US_ASCII)).putInt(info.size()).array());
        body.write(info.toByteArray());
        File file = File.createTempFile("tags", ".wav");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The RIFF size counts everything after this 8-byte header, starting at "WAVE".
            out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(body.size()).array());
            body.writeTo(out);
        }
        // The descriptor spans the whole file from offset 0.
        return new AssetInfoTask(null).doInBackground(new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length()));
    }
}
