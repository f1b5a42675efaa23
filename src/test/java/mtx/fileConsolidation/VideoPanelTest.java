/*
 * Checks VideoPanel on its own over three 1 MB parts with part 2 picked. Keys are typed into the
 * range fields through their listeners, then the count and size labels and isIndexValid are read.
 */
package mtx.fileConsolidation;

import static mtx.fileConsolidation.SwingHelper.field;
import static mtx.fileConsolidation.SwingHelper.onEdt;
import static mtx.fileConsolidation.SwingHelper.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VideoPanelTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VideoPanel panel;
    private JTextField from;
    private JTextField to;

    /** Parts 1 to 3 of 1 MB each, with part 2 picked. */
    @Before
    public void pickSecondOfThreeParts() throws Exception
    {
        for (int i = 1; i <= 3; i++)
        {
            FileConsolidationTest.part(folder.getRoot(), "clip00" + i + ".mp4", 1);
        }
        FileConsolidation videos = new FileConsolidation();
        videos.fillVideo(new File(folder.getRoot(), "clip002.mp4"));
        // The panel is built on the event thread, as Swing components require.
        onEdt(() -> panel = new VideoPanel(videos));
        from = field(panel, "txtFldMinValue");
        to = field(panel, "txtFldMaxValue");
    }

    @Test
    public void fieldsTakeDigitsOnlyAndEnterInEmptyFieldRestoresBound() throws Exception
    {
        // Letters are dropped and only 1 is kept; the range 1 to 3 then counts 3 parts, 3 x 1 MB =
        // 3.00 MB.
        type(from, "a1x");
        assertEquals("1", from.getText());
        assertEquals("3", ((JLabel) field(panel, "lblNumFile")).getText());
        assertEquals(String.format("%.2f", 3.0) + " MB", ((JLabel) field(panel, "lblSize")).getText());

        // Enter in a cleared field restores a bound: the first available number in from and the
        // last one in to.
        type(from, "\n");
        type(to, "\n");
        assertEquals("1", from.getText());
        assertEquals("3", to.getText());
        assertTrue(panel.isIndexValid());
    }

    @Test
    public void rangeStaysInsideAvailablePartsAndInOrder() throws Exception
    {
        // 0 lies below the first available part, 1.
        type(from, "0");
        assertFalse(panel.isIndexValid());
        type(from, "3");
        // A start of 3 after an end of 2 puts the range out of order.
        type(to, "2");
        assertFalse(panel.isIndexValid());
        // 4 is past the last available part, 3.
        type(to, "4");
        assertFalse(panel.isIndexValid());
        type(to, "3");
        assertTrue(panel.isIndexValid());
    }
}
