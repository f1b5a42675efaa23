/*
 * Runs the consolidation window end to end, as a user would. Short test videos are recorded once
 * with ffmpeg for the whole class. Each test starts the program through its main and works its
 * buttons, file choosers and text fields through SwingHelper, answering each option dialog the
 * window opens. Checks read the window's private fields by name and compare shown texts with the
 * en_CA message bundle, so renaming such a field or bundle key breaks them. Every window is
 * disposed after each test, so each start finds only its own frame.
 */
package mtx.fileConsolidation;

import static mtx.fileConsolidation.SwingHelper.all;
import static mtx.fileConsolidation.SwingHelper.answer;
import static mtx.fileConsolidation.SwingHelper.awaitDialog;
import static mtx.fileConsolidation.SwingHelper.dismiss;
import static mtx.fileConsolidation.SwingHelper.field;
import static mtx.fileConsolidation.SwingHelper.find;
import static mtx.fileConsolidation.SwingHelper.onEdt;
import static mtx.fileConsolidation.SwingHelper.type;
import static mtx.fileConsolidation.SwingHelper.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the window as a user would, under a display, with the real ffmpeg and ffprobe in the
 * working directory.
 */
public class ConsolidateJFrmTest
{
    /**
     * Expected texts are read from this bundle, so the assertions hold only while the window shows
     * these same strings.
     */
    private static final ResourceBundle TEXT = ResourceBundle.getBundle("mtx.resources/MessagesBundle_en_CA");

    /**
     * As a class rule this folder lives across all tests, so the recordings made in recordParts
     * are shared rather than made again for each test.
     */
    @ClassRule
    public static TemporaryFolder media = new TemporaryFolder();

    /**
     * A fresh destination for each test, so output names such as cam-002-003.mp4 start out free.
     */
    @Rule
    public TemporaryFolder dst = new TemporaryFolder();

    /** cam001 to cam003, 2 s each, in a folder whose name holds a space. */
    private static File parts;
    /** long001 to long100, one 60 s recording linked a hundred times: a run that lasts seconds. */
    private static File longParts;

    /**
     * Set by start() in each test; click and the field reads go through it.
     */
    private ConsolidateJFrm frame;

    @BeforeClass
    public static void recordParts() throws Exception
    {
        parts = media.newFolder("recorded parts");
        // The three digits after the prefix are what the window reads as the part number, as the
        // checks for "cam" and "2" show.
        for (int i = 1; i <= 3; i++)
        {
            record(new File(parts, "cam00" + i + ".mp4"), 2);
        }
        longParts = media.newFolder("long");
        File first = new File(longParts, "long001.mp4");
        record(first, 60);
        for (int i = 2; i <= 100; i++)
        {
            // Hard links make ninety-nine more parts that share the first recording's bytes, so a
            // long run costs one file; %03d gives long002 to long100. The file system must support
            // links.
            Files.createLink(new File(longParts, String.format("long%03d.mp4", i)).toPath(), first.toPath());
        }
    }

    /**
     * Generates a test-pattern video (64x48 at 60 fps) and a sine tone with lavfi, cuts them at
     * the given seconds and encodes H.264 with AAC; any nonzero ffmpeg exit fails the setup, and
     * inheritIO sends its errors to the console.
     */
    private static void record(File part, int seconds) throws Exception
    {
        Process ffmpeg = new ProcessBuilder(new FileConsolidation().getFfmpegPath(), "-v", "error",
                "-f", "lavfi", "-i", "testsrc=size=64x48:rate=60", "-f", "lavfi", "-i", "sine",
                "-t", String.valueOf(seconds), "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-b:a", "32k", part.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
    }

    /**
     * Asks ffprobe for the container duration alone as a bare number (csv=p=0). readAllBytes reads
     * until ffprobe closes its output, and the text is parsed as seconds.
     */
    private static double duration(File video) throws Exception
    {
        Process ffprobe = new ProcessBuilder(new FileConsolidation().getFfprobePath(), "-v", "error",
                "-show_entries", "format=duration", "-of", "csv=p=0", video.getPath()).start();
        return Double.parseDouble(new String(ffprobe.getInputStream().readAllBytes()).trim());
    }

    @After
    public void closeWindows() throws Exception
    {
        // Disposal runs on the event thread and has ended before the next start; a test also calls
        // this mid-way to drop its first window.
        onEdt(() ->
        {
            for (Window window : Window.getWindows())
            {
                window.dispose();
            }
        });
    }

    /** Starts the program as its main does and returns its window. */
    private static ConsolidateJFrm start() throws Exception
    {
        ConsolidateJFrm.main(new String[0]);
        // Frame.getFrames still lists frames disposed by earlier tests, so only a displayable
        // ConsolidateJFrm is taken.
        for (Frame shown : Frame.getFrames())
        {
            if (shown instanceof ConsolidateJFrm && shown.isDisplayable())
            {
                return (ConsolidateJFrm) shown;
            }
        }
        throw new AssertionError("no window");
    }

    /** Clicks without waiting, for a click that opens a modal dialog. */
    private void click(String button) throws Exception
    {
        AbstractButton clicked = field(frame, button);
        // A doClick run through onEdt would block until the modal dialog closed, and the test
        // could never answer it.
        SwingUtilities.invokeLater(clicked::doClick);
    }

    /** Browse with the given button, then picks this file in the chooser it opens. */
    private void choose(String browseButton, File file) throws Exception
    {
        click(browseButton);
        JFileChooser chooser = awaitDialog(JFileChooser.class);
        onEdt(() ->
        {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        // The empty task waits until events already queued by the approval have run on the event
        // thread.
        onEdt(() -> { });
    }

    private VideoPanel pick(File source) throws Exception
    {
        choose("btnSrcBrowse", source);
        // Null when the source was refused and no video panel was made.
        return field(frame, "pnlVideo");
    }

    private String destination()
    {
        return ((JTextField) field(frame, "txtFldDstPath")).getText();
    }

    private static List<String> labels(Component c)
    {
        // all walks the tree in order, so this holds the text of every nested JLabel too.
        return all(c, JLabel.class).stream().map(JLabel::getText).collect(Collectors.toList());
    }

    @Test
    public void startShowsSourcePanelWithHintAndAboutLink() throws Exception
    {
        frame = start();
        JButton browse = field(frame, "btnSrcBrowse");
        // The hint is a JLabel placed inside the path field, found by walking the field's
        // children.
        JLabel hint = find((JTextField) field(frame, "txtFldSrcPath"), JLabel.class);
        JButton about = field(frame, "btnAbout");

        assertEquals(TEXT.getString("frameTitle"), frame.getTitle());
        assertEquals(TEXT.getString("pnlSrcTitle"), ((TitledBorder) ((JComponent) browse.getParent()).getBorder()).getTitle());
        assertTrue(browse.isShowing() && hint.isShowing() && about.isShowing());
        assertEquals(TEXT.getString("browse"), browse.getText());
        assertEquals(TEXT.getString("choosePath"), hint.getText());
        // Compared with contains, since the button's text holds more than the bundle string.
        assertTrue(about.getText().contains(TEXT.getString("about")));
    }

    @Test
    public void aboutLinkShowsAboutMessage() throws Exception
    {
        frame = start();
        click("btnAbout");
        // answer(0) presses the first option and returns the dialog's message.
        assertEquals(TEXT.getString("aboutMessage"), answer(0));
    }

    @Test
    public void numberedPartShowsItsRunFromPickedNumberToLastPart() throws Exception
    {
        frame = start();
        File picked = new File(parts, "cam002.mp4");
        VideoPanel video = pick(picked);

        assertEquals(picked.getAbsolutePath(), ((JTextField) field(frame, "txtFldSrcPath")).getText());
        // Only parts 2 and 3 count, the run from the picked number to the last part. Bytes are
        // divided by 1024 twice and shown with two decimals: 1,572,864 bytes gives 1.50 MB.
        double megabytes = (picked.length() + new File(parts, "cam003.mp4").length()) / 1024.0 / 1024.0;
        List<String> texts = labels(video);
        assertTrue(texts.contains("cam"));
        assertTrue(texts.contains("2"));
        assertTrue(texts.contains(String.format("%.2f", megabytes) + " MB"));
        // The available numbers still span 1 to 3, though the range starts at the picked 2.
        assertTrue(texts.contains(TEXT.getString("availableFiles") + ":   # 1 " + TEXT.getString("to") + " # 3"));
        assertEquals("2", ((JTextField) field(video, "txtFldMinValue")).getText());
        assertEquals("3", ((JTextField) field(video, "txtFldMaxValue")).getText());
    }

    @Test
    public void missingOrUnsupportedSourceIsRefusedAndSingleVideoGetsOnePart() throws Exception
    {
        frame = start();
        // No part 9 was recorded, so this path does not exist.
        pick(new File(parts, "cam009.mp4"));
        assertEquals(TEXT.getString("pathDoesNotExist"), answer(0));
        File notes = media.newFile("notes.txt");
        // An existing file with an unsupported extension is refused too.
        pick(notes);
        assertEquals(TEXT.getString("unsupportedFile"), answer(0));
        assertNull(field(frame, "pnlVideo"));

        // A name without a trailing number is taken as one video, numbered 0 to 0.
        File movie = new File(dst.getRoot(), "movie.mp4");
        Files.copy(new File(parts, "cam001.mp4").toPath(), movie.toPath());
        VideoPanel video = pick(movie);
        assertTrue(labels(video).contains(TEXT.getString("availableFiles") + ":   # 0 " + TEXT.getString("to") + " # 0"));
        // Writing to the source folder, where movie.mp4 already exists, gives movie_1.mp4; polled,
        // since the field may update later.
        click("chbxSamePath");
        until(() -> new File(dst.getRoot(), "movie_1.mp4").getPath().equals(destination()));
    }

    @Test
    public void destinationShowsOutputThatFollowsTheRange() throws Exception
    {
        frame = start();
        VideoPanel video = pick(new File(parts, "cam001.mp4"));
        choose("btnDstBrowse", dst.getRoot());

        // The output is the prefix, then the first and last numbers as three digits joined by '-',
        // with the source extension: range 1 to 3 gives cam-001-003.mp4.
        assertEquals(new File(dst.getRoot(), "cam-001-003.mp4").getPath(), destination());
        assertTrue(((JButton) field(frame, "btnOpenDstFolder")).isEnabled());
        assertTrue(((JButton) field(frame, "btnConsolidate")).isEnabled());

        // type goes through the key listeners, so the panel reacts as to typing: from 2 counts two
        // parts and renames the output cam-002-003.
        type(field(video, "txtFldMinValue"), "2");
        assertEquals("2", ((JLabel) field(video, "lblNumFile")).getText());
        assertEquals(new File(dst.getRoot(), "cam-002-003.mp4").getPath(), destination());
    }

    /** Picks cam001, a destination folder that is then deleted and the range 1 to 9, then Consolidate. */
    private void consolidateIntoDeletedFolderUpToPartNine(File gone) throws Exception
    {
        // The folder is chosen while it exists and deleted afterwards; the range 1 to 9 runs past
        // the three parts.
        assertTrue(gone.mkdir());
        VideoPanel video = pick(new File(parts, "cam001.mp4"));
        choose("btnDstBrowse", gone);
        assertTrue(gone.delete());
        type(field(video, "txtFldMaxValue"), "9");
        click("btnConsolidate");
    }

    @Test
    public void consolidateChecksFfmpegThenSpaceThenRange() throws Exception
    {
        File emptyDir = media.newFolder();
        String workingDir = System.getProperty("user.dir");
        // With user.dir set to an empty folder, the window started here looks for ffmpeg there, as
        // the message checked below shows. It is restored in finally so that later starts find the
        // real ffmpeg.
        System.setProperty("user.dir", emptyDir.getPath());
        try
        {
            frame = start();
        }
        finally
        {
            System.setProperty("user.dir", workingDir);
        }
        File gone = new File(dst.getRoot(), "gone");
        consolidateIntoDeletedFolderUpToPartNine(gone);
        // The message ends with the path that was searched.
        assertEquals(TEXT.getString("ffmpegNotPresent") + "\n" + new File(emptyDir, "ffmpeg").getPath(), answer(0));
        closeWindows();

        frame = start();
        consolidateIntoDeletedFolderUpToPartNine(gone);
        // With ffmpeg found, the deleted destination folder gives the space error first.
        assertEquals(TEXT.getString("spaceError"), answer(0));

        // Recreating the folder leaves only the range, 1 to 9 past part 3, to be refused.
        assertTrue(gone.mkdir());
        click("btnConsolidate");
        assertEquals(TEXT.getString("invalidInterval"), answer(0));
    }

    @Test
    public void consolidateJoinsChosenPartsAndAsksBeforeOverwriting() throws Exception
    {
        frame = start();
        pick(new File(parts, "cam002.mp4"));
        choose("btnDstBrowse", dst.getRoot());
        click("btnConsolidate");
        // Waits for the completion message; the bar is full while it shows.
        awaitDialog(JOptionPane.class);
        JProgressBar bar = field(frame, "pBar");
        assertEquals(100, bar.getValue());
        // The close box ends the message as OK does: the bar is reset and the controls come back.
        assertEquals(TEXT.getString("completedMessage"), dismiss());
        until(() -> bar.getValue() == 0);
        double parts23 = duration(new File(parts, "cam002.mp4")) + duration(new File(parts, "cam003.mp4"));
        // The output must last as long as parts 2 and 3 together, within 0.2 s.
        assertEquals(parts23, duration(new File(dst.getRoot(), "cam-002-003.mp4")), 0.2);

        // The run object is kept so the next check can tell whether a new run began.
        Object firstRun = field(frame, "process");
        click("btnConsolidate");
        // The output now exists, so the window asks first; Cancel drops the request.
        assertEquals(TEXT.getString("outputExists"), answer(JOptionPane.CANCEL_OPTION));
        onEdt(() -> { });
        // After queued events have run, the field still holds the first run, so no new run
        // started.
        assertSame(firstRun, field(frame, "process"));

        click("btnConsolidate");
        // No keeps the existing output; the run writes a copy with the _1 suffix instead.
        answer(JOptionPane.NO_OPTION);
        assertEquals(TEXT.getString("completedMessage"), answer(0));
        assertEquals(parts23, duration(new File(dst.getRoot(), "cam-002-003_1.mp4")), 0.2);
    }

    /** Picks the hundred long parts this many times, then starts a run over them, which lasts seconds. */
    private void startLongRun(int picks) throws Exception
    {
        // More than one pick is used by the closing test, which checks that repeated picks still
        // lead to a single closing question.
        frame = start();
        for (int i = 0; i < picks; i++)
        {
            // Picking part 1 makes the run cover parts 1 to 100, written as long-001-100.mp4.
            pick(new File(longParts, "long001.mp4"));
        }
        choose("btnDstBrowse", dst.getRoot());
        click("btnConsolidate");
    }

    @Test
    public void cancelDuringFinalMuxLeavesNoTempFolderNorOutput() throws Exception
    {
        startLongRun(1);
        JProgressBar bar = field(frame, "pBar");
        until(() -> bar.getValue() > 50);
        click("btnCancel");
        // Yes confirms the cancel, and the next dialog reports it.
        assertEquals(TEXT.getString("cancelMessage"), answer(JOptionPane.YES_OPTION));
        assertEquals(TEXT.getString("cancelledMessage"), answer(0));
        // The running ffmpeg step is stopped, not waited out.
        ConsolidationProcess run = field(frame, "process");
        // exitValue throws while the process is still running, so this also checks that ffmpeg has
        // ended; a nonzero value shows it did not finish on its own.
        assertNotEquals(0, ((Process) field(run, "proc")).exitValue());
        // Neither the working folder in the destination nor a partial output is left behind.
        assertFalse(new File(dst.getRoot(), "temp").exists());
        assertFalse(new File(dst.getRoot(), "long-001-100.mp4").exists());
    }

    @Test
    public void closingIdleWindowClosesAndClosingDuringRunStopsIt() throws Exception
    {
        frame = start();
        pick(new File(parts, "cam001.mp4"));
        // With no run, closing disposes the window without a question; onEdt returns once the
        // event is handled.
        onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        assertFalse(frame.isDisplayable());

        startLongRun(2);
        // Cancel becomes enabled once the run is under way.
        until(() -> ((JButton) field(frame, "btnCancel")).isEnabled());
        // Sent with invokeLater because the closing question is modal.
        SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        // No keeps both the window and the run.
        assertEquals(TEXT.getString("closingConsolidationMessage"), answer(JOptionPane.NO_OPTION));
        // One handler for the frame, however many picks: none asks again.
        onEdt(() -> { });
        assertFalse(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()));
        assertFalse(((ConsolidationProcess) field(frame, "process")).isDone());
        SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        // Yes cancels the run, the cancellation is reported and the window closes.
        assertEquals(TEXT.getString("closingConsolidationMessage"), answer(JOptionPane.YES_OPTION));
        assertEquals(TEXT.getString("cancelledMessage"), answer(0));
        assertFalse(frame.isDisplayable());
        assertFalse(new File(dst.getRoot(), "temp").exists());
    }
}
