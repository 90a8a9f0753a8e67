/*
 * Tests the Swing temperature-logger client by building it, serving reading files through
 * TemperatureLoggerServer on port 5588, pressing Acquire Logs, and then checking the text area,
 * the status field and the painted graph. Each test gets a fresh client from setUp. The serve
 * helper writes the temporary readings file and starts one server lazily; that server rereads the
 * file on every connection, so a later serve call changes what the next click downloads, and
 * tearDown closes it. The find and one helpers walk the component tree to reach widgets by class,
 * and redRows renders the graph off screen and scans it for red pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the applet as main() joins it, against the logger board's stand-in in stubs/.
 */
public class TINITemperatureLoggerClientTest
{
    /**
     * Spacing between consecutive readings in milliseconds, so entries are one hour apart.
     */
    private static final long HOUR = 3600000L;
    /**
     * Fixed base timestamp, so expected Date strings are built from the same values the server
     * sends.
     */
    private static final long T0 = 1796976000000L;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private TINITemperatureLoggerClient client;
    private File readingsFile;
    /**
     * Stays null until the first serve call, then lives for the rest of the test so port 5588 is
     * bound only once.
     */
    private TemperatureLoggerServer server;

    @Before
    public void setUp() throws IOException
    {
        client = new TINITemperatureLoggerClient();
        // The tests search the content pane directly without putting it in a frame, so init must
        // have built the widgets first.
        client.init();
        readingsFile = folder.newFile("readings.txt");
    }

    @After
    public void tearDown() throws IOException
    {
        // Null when the test never served readings, as in the no-logger test.
        if (server != null)
            server.close();
    }

    /** Writes the readings file, one "timestamp temperature" line each, and serves it. */
    private void serve(String readings) throws IOException
    {
        Files.writeString(readingsFile.toPath(), readings);
        // Later calls only rewrite the file, because a second ServerSocket on port 5588 would fail
        // to bind while the first is open.
        if (server == null) {
            server = new TemperatureLoggerServer(readingsFile);
            server.start();
        }
    }

    /**
     * Depth-first search that also descends into every nested Container, returning matches in tree
     * order.
     */
    private static Vector find(Container container, Class type)
    {
        Vector found = new Vector();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c))
                found.addElement(c);
            if (c instanceof Container)
                found.addAll(find((Container)c, type));
        }
        return found;
    }

    private Object one(Class type)
    {
        Vector found = find(client.getContentPane(), type);
        // Exactly one match is required, so a missing or duplicated widget fails the test with the
        // class name as the message.
        assertEquals(type.getName(), 1, found.size());
        return found.firstElement();
    }

    private void clickAcquire()
    {
        // Matches the button by its label rather than its position.
        for (Object button : find(client.getContentPane(), JButton.class)) {
            if ("Acquire Logs".equals(((JButton)button).getText())) {
                ((JButton)button).doClick();
                return;
            }
        }
        throw new AssertionError("no Acquire Logs button");
    }

    private String text() { return ((JTextArea)one(JTextArea.class)).getText(); }
    private String status() { return ((JTextField)one(JTextField.class)).getText(); }

    /** Paints the graph panel at 300 x 300 and returns the rows of red pixels: [0] topmost, [1] lowest. */
    private int[] redRows()
    {
        Component graph = (Component)one(TINITemperatureLoggerClient.GraphPanel.class);
        // The pane is never laid out by a frame here, so the size is set by hand to give paint a
        // fixed 300 x 300 area.
        graph.setSize(300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        graph.paint(image.getGraphics());
        // A value of -1 means no red pixel was found. Because the scan runs row by row from the
        // top, rows[1] ends as the lowest red row.
        int[] rows = { -1, -1 };
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                if (image.getRGB(x, y) == Color.RED.getRGB()) {
                    if (rows[0] < 0) rows[0] = y;
                    rows[1] = y;
                }
        return rows;
    }

    @Test
    public void mainOpensTheFrame() throws Exception
    {
        // main returns no reference, so the frame is found among all frames by visibility and
        // exact title.
        TINITemperatureLoggerClient.main(new String[0]);
        JFrame frame = null;
        for (Frame f : Frame.getFrames())
            if (f.isVisible() && "TINI Temperature Logger Client - Version 1.1".equals(f.getTitle()))
                frame = (JFrame)f;
        assertNotNull(frame);
        try {
            assertEquals(600, frame.getWidth());
            assertEquals(400, frame.getHeight());
            // Reassigns client so that the later one() and find() calls search the frame's applet
            // instead of the one from setUp.
            client = (TINITemperatureLoggerClient)frame.getContentPane().getComponent(0);
            assertEquals("TINI Temperature Logger Client - Version 1.1", ((JLabel)one(JLabel.class)).getText());
            JScrollPane log = (JScrollPane)find(client.getContentPane(), JScrollPane.class).firstElement();
            // The scroll pane's border is a compound border whose outer part is another compound
            // border, and the TitledBorder is the outer part of that.
            CompoundBorder titled = (CompoundBorder)((CompoundBorder)log.getBorder()).getOutsideBorder();
            assertEquals("Temperature Log", ((TitledBorder)titled.getOutsideBorder()).getTitle());
            assertTrue(log.getViewport().getView() instanceof JTextArea);
            assertTrue(((Component)one(TINITemperatureLoggerClient.GraphPanel.class)).isShowing());
            assertTrue(((Component)one(JTextField.class)).isShowing());
        } finally {
            // Disposing in finally keeps a failed assertion from leaving the window open.
            frame.dispose();
        }
    }

    @Test
    public void acquireListsTheReadings() throws IOException
    {
        // The server drops the blank line, so the client gets three readings numbered 0 to 2.
        serve(T0 + " 21.5\n\n" + (T0 + HOUR) + " 22.25\n" + (T0 + 2 * HOUR) + " 20.0\n");
        clickAcquire();
        assertEquals("Entry 0:" + new Date(T0) + ", TEMP=21.5\n"
                + "Entry 1:" + new Date(T0 + HOUR) + ", TEMP=22.25\n"
                + "Entry 2:" + new Date(T0 + 2 * HOUR) + ", TEMP=20.0\n"
                + "Total readings=3\n", text());
        assertEquals("Logs acquired from localhost", status());
    }

    /**
     * The timeout makes a hang on the silent socket fail the test instead of stalling it.
     */
    @Test(timeout = 30000)
    public void acquireWithNoLoggerDoesNotClaimSuccess() throws IOException
    {
        // Nothing listens on 5588 yet, so this connection is refused.
        clickAcquire();
        assertFalse(status(), status().startsWith("Logs acquired"));
        // A logger that takes the connection and never answers fails the download, not the window.
        try (ServerSocket silent = new ServerSocket(5588)) {
            clickAcquire();
            assertEquals("Download from localhost failed", status());
        }
    }

    @Test
    public void emptyDownloadReplacesThePreviousTotal() throws IOException
    {
        serve(T0 + " 21.5\n" + (T0 + HOUR) + " 22.0\n" + (T0 + 2 * HOUR) + " 23.0\n" + (T0 + 3 * HOUR) + " 22.5\n");
        clickAcquire();
        // Rewrites the same file; the running server reads it again on the next connection.
        serve("");
        clickAcquire();
        // No entries from the earlier four-reading download may remain, and the total must read 0.
        assertEquals("Total readings=0\n", text());
    }

    @Test
    public void plotDrawsTheLineInsideTheAxes() throws IOException
    {
        // Before any download, the graph paints no red at all.
        assertEquals(-1, redRows()[0]);
        serve(T0 + " 21.5\n" + (T0 + HOUR) + " 24.0\n" + (T0 + 2 * HOUR) + " 20.5\n");
        clickAcquire();
        int[] rows = redRows();
        assertTrue(rows[0] >= 0);
        // The x-axis lies 5% of the height above the bottom: 300 - 15.
        assertTrue("red below the x-axis at row " + rows[1], rows[1] <= 285);
    }

    @Test
    public void subZeroReadingsStayAboveTheXAxis() throws IOException
    {
        // Mixes negative and positive values; the lowest red row must still be at or above row
        // 285.
        serve(T0 + " -3.7\n" + (T0 + HOUR) + " -1.2\n" + (T0 + 2 * HOUR) + " 2.4\n" + (T0 + 3 * HOUR) + " 0.5\n");
        clickAcquire();
        int[] rows = redRows();
        assertTrue(rows[0] >= 0);
        assertTrue("red below the x-axis at row " + rows[1], rows[1] <= 285);
    }
}
