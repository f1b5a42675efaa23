package mtx.fileConsolidation;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import mtx.utilityCode.OSValidator;

/**
 * Runs the consolidation off the event thread: probe the frame rate, copy out the audio, copy out
 * the video as raw H.264, then mux both into the output file. Progress runs from 0 to 100. An
 * ffmpeg step that exits with an error ends the run as failed.
 */
public class ConsolidationProcess extends SwingWorker<Void, Void>
{
    private FileConsolidation videoManager;
    private int min;
    private int max;

    private String tempPath;
    private Process proc;
    private File temp;
    private PrintWriter writer;
    private String output;

    public ConsolidationProcess(FileConsolidation videoManager, int min, int max)
    {
        this.videoManager = videoManager;
        this.min = min;
        this.max= max;
    }

    @Override
    protected Void doInBackground() throws Exception
    {

        // Initialize progress property.
        int progress = 0;

        this.setProgress(progress);

        String ffmpegPath = videoManager.getFfmpegPath();

        // Create a temporary directory for the concat list and the video and audio files
        tempPath = videoManager.getDstFile() + File.separator + "temp" + File.separator;
        temp = new File(tempPath);
        // The temp folder is wiped and recreated so that audio.aac and video.h264 from an earlier
        // run are never picked up again.
        deleteDir(temp);

        temp.mkdir();

        // In overwrite mode the output name carries no copy suffix, so any earlier result is
        // removed first.
        if (videoManager.isOverwriteModeEnabled())
            new File(videoManager.getOutputName(min, max)).delete();

        double total_file_size = videoManager.getFileSize(min, max);

        writer = new PrintWriter(tempPath + "filelist.txt");
        double accumulated_size = 0.0;
        String input_ref_file = "";

        // Writes one concat-list line per part, min to max inclusive. For a non-numbered source
        // every line repeats the same path.
        for (int i = min; i <= max; i++)
        {
            String input;

            if (videoManager.isMonarchFile(videoManager.getSrcFile()))
            {
                input = videoManager.getSrcFile().getParent() + File.separator + videoManager.getName()
                        + String.format("%03d", i) + "." + videoManager.getFileType();
            }
            else
            {
                input = videoManager.getSrcFile().getAbsolutePath();
            }

            if (i==min)
                input_ref_file = input;

            writer.println(getWritingLine(input));
        }
        writer.close();


        // Average frame rate from the first file
        String ffprobePath = videoManager.getFfprobePath();
        String[] cmdToGetFrameRate = new String[]{ffprobePath, "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=avg_frame_rate", "-of", "default=noprint_wrappers=1:nokey=1", input_ref_file};
        // The frame rate of the first part is passed to the final mux with -r, because the raw
        // .h264 stream has no container timing of its own.
        proc = Runtime.getRuntime().exec(cmdToGetFrameRate);

        // Wait until ffprobe process ends
        while (isAlive(proc))
        {
            Thread.sleep(1);
        }

        BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        // Only the first output line is read. It is null if ffprobe printed nothing.
        String frame_rate = stdInput.readLine();


        // ffmpeg - extract the audio track
        String output_aac = tempPath + "audio.aac";
        String[] cmdToAAC = new String[]{ffmpegPath, "-v", "0", "-f", "concat", "-safe", "0", "-i", tempPath +  "filelist.txt" , "-vn", "-c","copy", output_aac};

        proc = Runtime.getRuntime().exec(cmdToAAC);

        while (isAlive(proc))
        {
            progress = (int) (((new File(output_aac).length() + accumulated_size)/(1024*1024))/(total_file_size * 0.01)*10); //from 0 to 10%
            this.setProgress(Math.min(progress,10));
            Thread.sleep(1);
        }
        if (proc.exitValue() != 0)
            throw new IOException("ffmpeg exited with " + proc.exitValue());

        String output_h264 = tempPath + "video.h264";
        // h264_mp4toannexb rewrites the stream into Annex B form, which a raw .h264 file needs.
        String[] cmdToH264 = new String[]{ffmpegPath, "-v", "0", "-f", "concat", "-safe", "0", "-i", tempPath +  "filelist.txt" , "-an", "-vcodec", "copy", "-vbsf", "h264_mp4toannexb", output_h264};

        proc = Runtime.getRuntime().exec(cmdToH264);

        accumulated_size = 0.0;
        while (isAlive(proc))
        {
            progress = 10 + (int) (((new File(output_h264).length() + accumulated_size)/(1024*1024))/total_file_size*40); //from 10 to 50%
            this.setProgress(Math.min(progress,50));
            Thread.sleep(1);
        }
        if (proc.exitValue() != 0)
            throw new IOException("ffmpeg exited with " + proc.exitValue());

        output = videoManager.getOutputName(min, max);
        // aac_adtstoasc converts the ADTS headers of the raw .aac file for the MP4 container.
        // +faststart moves the index to the front of the file.
        String[] cmdToFinal = new String[]{ffmpegPath, "-v", "0", "-r", frame_rate , "-i", output_h264, "-i", output_aac, "-vcodec", "copy", "-acodec", "copy", "-bsf:a", "aac_adtstoasc", "-movflags", "+faststart", output};

        proc = Runtime.getRuntime().exec(cmdToFinal);

        accumulated_size = 0.0;
        while (isAlive(proc))
        {
            // Once the estimate reaches 79, progress rises one point every 10 seconds, capped at
            // 99, until ffmpeg exits. progress++ sets the old value and then increments.
            if (progress<79)
            {
                progress = 50 + (int) (((new File(output).length() + accumulated_size)/(1024*1024))/total_file_size*30); //from 50 to 80%
                this.setProgress(Math.min(progress, 80));
                Thread.sleep(1);
            }
            else
            {
                this.setProgress(Math.min(progress++, 99));
                Thread.sleep(10000);
            }
        }
        if (proc.exitValue() != 0)
            throw new IOException("ffmpeg exited with " + proc.exitValue());

        this.setProgress(100);

        return null;
    }

    @Override
    protected void done()
    {
        // Runs on the event thread after the background work ends or is cancelled, which can be
        // before the writer or any process exists. Closing the writer a second time has no effect.
        if (writer != null)
            writer.close();

        // A cancelled run stops the running ffmpeg step, then waits until it ends
        try
        {
            if (proc != null)
            {
                if (isCancelled())
                    proc.destroy();
                proc.waitFor();
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // get() rethrows what ended the run early, such as a failed ffmpeg step
        boolean failed = false;
        if (!isCancelled())
        {
            try
            {
                get();
            }
            catch (InterruptedException | ExecutionException e)
            {
                e.printStackTrace();
                failed = true;
            }
        }

        // Delete output file if process is cancelled or failed, so that no partial output is left
        // and the frame reports a failed run as an error
        if ((isCancelled() || failed) && output != null)
        {
            deleteDir(new File(output));
        }

        deleteDir(temp);

        this.setProgress(100);
    }

    /**
     * Windows paths are quoted. Elsewhere each whitespace character becomes a backslash and a
     * space, e.g. "/a b/c001.mp4" gives "file /a\ b/c001.mp4".
     */
    private String getWritingLine(String fileName)
    {
        String line;

        if (OSValidator.isWindows())
            line = "file '" + fileName + "'";
        else
        {
            fileName = fileName.replaceAll("\\s", "\\\\ ");
            line = "file " + fileName;
        }

        return line;

    }

    /**
     * Deletes depth-first and stops with false at the first entry that cannot be deleted.
     */
    private boolean deleteDir(File dir)
    {
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success)
                {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * exitValue throws IllegalThreadStateException while the process is still running.
     */
    private boolean isAlive(Process p)
    {
        try
        {
            p.exitValue();
            return false;
        }
        catch(IllegalThreadStateException e)
        {
            return true;
        }
    }
}
