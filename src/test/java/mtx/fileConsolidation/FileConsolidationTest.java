/*
 * Checks how FileConsolidation finds a run of numbered parts, sums their sizes and names the
 * output, without ffmpeg. Parts are empty files of a set length, so only names and sizes count.
 */
package mtx.fileConsolidation;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileConsolidationTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A part of the given size in MB; only its name and length matter here. */
    static File part(File folder, String name, int megabytes) throws IOException
    {
        File file = new File(folder, name);
        try (RandomAccessFile content = new RandomAccessFile(file, "rw"))
        {
            // setLength extends the file without writing content; the 1024L factors keep the
            // product a long, and 0 MB makes an empty file that only takes a name.
            content.setLength(megabytes * 1024L * 1024L);
        }
        return file;
    }

    @Test
    public void runAroundPickedNumberEndsAtFirstGapAndSizesSumItsParts() throws IOException
    {
        part(folder.getRoot(), "clip002.mp4", 2);
        part(folder.getRoot(), "clip003.mp4", 3);
        File picked = part(folder.getRoot(), "clip004.mp4", 4);
        // Number 5 is missing, so the run ends at 4 and clip006 is left out.
        part(folder.getRoot(), "clip006.mp4", 6);

        FileConsolidation videos = new FileConsolidation();
        videos.fillVideo(picked);

        assertEquals("clip", videos.getName());
        // The first index is the picked number 4, not the start of the run.
        assertEquals(4, videos.getFirstIndex());
        assertEquals(Arrays.asList("2", "3", "4"), videos.getLstVideoNumber());
        // Parts 3 and 4 sum to 3 + 4 = 7 MB.
        assertEquals(7.0, videos.getFileSize(3, 4), 1e-9);
        // Bounds beyond the run count only its own parts.
        assertEquals(9.0, videos.getFileSize(1, 9), 1e-9);
    }

    @Test
    public void outputNamesFollowRangeOverwriteModeAndFreeCopies() throws IOException
    {
        FileConsolidation videos = new FileConsolidation();
        videos.fillVideo(part(folder.getRoot(), "clip001.mov", 1));
        videos.setDstFile(folder.getRoot());
        String base = folder.getRoot() + File.separator + "clip-001-001";

        assertEquals(base + ".mov", videos.getOutputName(1, 1));
        videos.setOverwriteModeEnabled(false);
        // With overwrite off a suffix is added even though no file has the plain name, and
        // numbering starts at _1.
        assertEquals(base + "_1.mov", videos.getOutputName(1, 1));
        part(folder.getRoot(), "clip-001-001_1.mov", 0);
        // _1 is now taken, so the next free number, _2, is used.
        assertEquals(base + "_2.mov", videos.getOutputName(1, 1));

        videos.fillVideo(part(folder.getRoot(), "movie.mp4", 1));
        part(folder.getRoot(), "movie_1.mp4", 0);
        // A single video keeps its own name with no range; movie_1 is taken, so _2 follows.
        assertEquals(folder.getRoot() + File.separator + "movie_2.mp4", videos.getOutputName(0, 0));
    }
}
