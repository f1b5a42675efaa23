/*
 * Collects the parts of a numbered video sequence, or a single video, and derives the sizes,
 * output names and free-space check that the consolidation needs. fillVideo must run first. It
 * reads the selected file's name. When the three characters before a four-character extension
 * parse as a number, it scans the folder for the unbroken run of neighbouring numbers and stores
 * each part's number and size in MB in two parallel lists. getFileSize, getOutputName and
 * isEnoughSpace then answer for any index range, using those lists, srcFile, dstFile and the
 * overwrite flag. The ffmpeg and ffprobe paths point at executables in the working directory, with
 * ".exe" added on Windows.
 */
package mtx.fileConsolidation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mtx.utilityCode.OSValidator;

public class FileConsolidation
{
    private String name;                //FileNames without number
    /**
     * Part numbers as text without leading zeros, kept index-aligned with lstVideoSize; a single
     * file is stored under "00000", which parses to 0.
     */
    private List<String> lstVideoNumber;
    private List<Double> lstVideoSize;  //File sizes in MB

    /**
     * Number of the file passed to fillVideo, or 0 for a single file; VideoPanel starts its low
     * bound here.
     */
    private int firstIndex;
    private int lastIndex;
    private File srcFile;               //source file
    private File dstFile;
    private boolean overwriteMode;

    private String ffmpegPath  = System.getProperty("user.dir") + File.separator + "ffmpeg";
    private String ffprobePath = System.getProperty("user.dir") + File.separator + "ffprobe";

    public FileConsolidation()
    {
        lstVideoNumber = new ArrayList<>();
        lstVideoSize = new ArrayList<>();
        // An empty path resolves to the working directory when asked for its absolute path or
        // usable space, until setDstFile replaces it.
        dstFile = new File("");
        // With overwrite on by default, sequence outputs get the plain "name-LLL-HHH" name and
        // ConsolidationProcess deletes any existing file of that name first.
        overwriteMode = true;

        if (OSValidator.isWindows())
        {
            ffmpegPath  += ".exe";
            ffprobePath += ".exe";
        }
    }


    private void addVideo(String number, double size)
    {
        lstVideoNumber.add(number);
        lstVideoSize.add(size);
    }

    public double getAllFileSize()
    {
        double allFileSize = 0;

        for(double videoSize : lstVideoSize)
        {
            allFileSize += videoSize;
        }

        return allFileSize;
    }

    public double getFileSize(int firstIndex, int lastIndex)
    {
        // List positions are offsets from the first stored number, and only stored parts inside
        // the bounds are summed. Example: parts 5..9 sit at positions 0..4, getFileSize(6, 8) sums
        // positions 1..3 and getFileSize(8, 12) sums positions 3..4.
        int firstVideoNumber = Integer.valueOf(lstVideoNumber.get(0));
        double allFileSize = 0;

        for(int i = Math.max(firstIndex, firstVideoNumber); i <= Math.min(lastIndex, firstVideoNumber + lstVideoSize.size() - 1); i++)
        {
            allFileSize += lstVideoSize.get(i-firstVideoNumber);
        }
        return allFileSize;
    }


    /**
     * Clear video item
     */
    private void clearVideo()
    {
        name = null;
        lstVideoNumber.clear();
        lstVideoSize.clear();
    }


    public void fillVideo(File file)
    {
        // Clearing first makes a second call replace the earlier parts rather than append to them.
        clearVideo();

        if (isMonarchFile(file))
        {
            setName(parseName(file));
            firstIndex = Integer.valueOf(parseNumber(file));
            srcFile = file;
            getFolderFilesList(file);
        }
        else
        {
            setName(parseSingleName(file));
            firstIndex = 0;
            srcFile = file;

            // A single file becomes one part numbered 0, so getFileSize(0, 0) returns its size.
            addVideo("00000", parseSize(file));
        }

    }


    /**
     * Probes upward from the selected number until a name is missing, then downward the same way,
     * so only the contiguous run around the selection is kept. Example: with clip003 to clip007
     * present and clip005.mp4 selected, the probes stop at 8 and 2, giving min 3, max 7 and five
     * stored parts.
     */
    private void getFolderFilesList(File f)
    {
        int index = Integer.valueOf(parseNumber(f));
        String filePath = f.getParent() + File.separator + parseName(f)
                              + String.format("%03d", index) + "." + parseFileType(f);

        // To calculate max
        while (new File(filePath).exists())
        {
            index = index + 1;
            filePath = f.getParent() + File.separator + parseName(f)
                               + String.format("%03d", index) + "." + parseFileType(f);

        }

        int max = index - 1;

        // To calculate min
        index = Integer.valueOf(parseNumber(f));
        filePath = f.getParent() + File.separator + parseName(f)
                           + String.format("%03d", index) + "." + parseFileType(f);

        while (new File(filePath).exists())
        {
            index = index - 1;
            filePath = f.getParent() + File.separator + parseName(f)
                               + String.format("%03d", index) + "." + parseFileType(f);
        }

        int min = index + 1;

        // Add videos to the list
        for (int i = min; i<=max; i++)
        {
            File file = new File(f.getParent() + File.separator + parseName(f)
                                         + String.format("%03d", i) + "." + parseFileType(f));
            addVideo(parseNumber(file), parseSize(file));
        }
    }


    private String parseName(File file)
    {
        String name = file.getName();
        int length = name.length();

        // Drops the three digits and a four-character extension: "clip005.mp4" gives "clip".
        return name.substring(0, length - 7);
    }

    private String parseNumber(File file)
    {
        String filename = file.getName();

        int length = filename.length();
        String index = filename.substring(length - 7,length -4);

        // Parsing and reprinting strips leading zeros, so "005" is stored as "5", the form
        // getFileSize and VideoPanel parse back.
        return Integer.toString(Integer.parseInt(index));
    }

    public String parseFileType(File file)
    {
        String fileType = file.getName();

        // The greedy first group makes the match end at the last dot, so "a.b.mp4" yields "mp4"; a
        // name without a dot does not match and is returned whole.
        String pattern = "(.+)\\.(.+)";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(fileType);

        while(m.find())
        {
            fileType = m.group(2);
        }

        return fileType;
    }

    private String parseSingleName(File file)
    {
        String fileName = file.getName();

        String pattern = "(.+)\\.(.+)";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(fileName);

        while(m.find())
        {
            // Group 1 keeps everything before the last dot, so "my.clip.mov" gives "my.clip".
            fileName = m.group(1);
        }

        return fileName;
    }

    private double parseSize(File file)
    {
        // Bytes to binary megabytes, the unit of every stored size and range sum.
        return file.length()/1024.0/1024.0;
    }

    public boolean isMonarchFile(File file)
    {
        String filename = file.getName();

        int length = filename.length();
        // Shorter names cannot hold three digits plus a four-character extension.
        if (length < 7)
            return false;

        String index = filename.substring(length - 7,length -4);

        try
        {
            Integer.parseInt(index);
        }
        catch(NumberFormatException e)
        {
            return false;
        }

        return true;
    }


    public boolean isSupportedFile(File file)
    {
        String patternMP4 = "(.+)\\.mp4";
        String patternMOV = "(.+)\\.mov";

        return file.getName().matches(patternMP4) || file.getName().matches(patternMOV);
    }

    /**
     * Counts up from 1 until no "name-LLL-HHH_N" file exists in the destination; for a single
     * source the first free "name_N" replaces that result. Example: with "_1" and "_2" present,
     * this returns 3.
     */
    public int getOutputCopyIndex(int lowValue, int highValue)
    {
        int copyIndex = 1;

        while(new File(dstFile.getAbsolutePath() + File.separator + name + "-"
                               + String.format("%03d", lowValue) + "-"
                               + String.format("%03d", highValue) + "_" + copyIndex + "." + getFileType()).exists())
        {
            copyIndex++;
        }

        if (!isMonarchFile(srcFile))
            copyIndex = getSingleCopyIndex();

        return copyIndex;
    }

    private int getSingleCopyIndex()
    {
        int copyIndex = 1;

        while(new File(dstFile.getAbsolutePath() + File.separator + name + "_" + copyIndex + "." + getFileType()).exists())
        {
            copyIndex++;
        }

        return copyIndex;
    }


    public String getOutputName(int lowValue, int highValue)
    {
        String outputName = dstFile.getAbsolutePath() + File.separator + name + "-"
                                   + String.format("%03d", lowValue) + "-"
                                   + String.format("%03d", highValue);

        // Single sources always get "name_N" whatever the overwrite mode; sequences get
        // "name-LLL-HHH", plus "_N" only when overwrite mode is off.
        if (!isMonarchFile(srcFile))
            outputName = dstFile.getAbsolutePath() + File.separator + name + "_" + getOutputCopyIndex(lowValue, highValue);
        else if (!overwriteMode)
            outputName += "_" + getOutputCopyIndex(lowValue, highValue);

        outputName += "." + getFileType();

        return outputName;
    }


    /**
     * Requires room for twice the selected size, since the run writes temporary audio and video
     * copies under the destination besides the final file. Example: 1000 MB selected needs about
     * 2353 MB usable, because 2353 × 0.85 just exceeds 2000.
     */
    public boolean isEnoughSpace(int min, int max)
    {
        // Available space is multiplied by 0.85 to give 15% margin
        return (dstFile.getAbsoluteFile().getUsableSpace()/1024.0/1024.0 * 0.85) > (getFileSize(min, max) * 2) ;
    }


    public List<String> getLstVideoNumber()
    {
        // The live list that fillVideo clears and refills in place.
        return lstVideoNumber;
    }

    public void setLstVideoNumber(List<String> lstVideoNumber)
    {
        this.lstVideoNumber = lstVideoNumber;
    }

    public List<Double> getLstVideoSize()
    {
        return lstVideoSize;
    }

    public void setLstVideoSize(List<Double> lstVideoSize)
    {
        this.lstVideoSize = lstVideoSize;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getFirstIndex()
    {
        return firstIndex;
    }

    public void setFirstIndex(int startIndex)
    {
        this.firstIndex = startIndex;
    }

    public int getLastIndex()
    {
        return lastIndex;
    }

    public void setLastIndex(int lastIndex)
    {
        this.lastIndex = lastIndex;
    }


    public File getSrcFile()
    {
        return srcFile;
    }


    public void setSrcFile(File srcFile)
    {
        this.srcFile = srcFile;
    }


    public File getDstFile()
    {
        return dstFile;
    }


    public void setDstFile(File dstFile)
    {
        this.dstFile = dstFile;
    }


    public String getFileType()
    {
        // Recomputed from srcFile on each call, so fillVideo or setSrcFile must have set it first.
        return parseFileType(srcFile);
    }


    public boolean isOverwriteModeEnabled()
    {
        return overwriteMode;
    }


    public void setOverwriteModeEnabled(boolean overwriteMode)
    {
        this.overwriteMode = overwriteMode;
    }


    public String getFfmpegPath()
    {
        return ffmpegPath;
    }

    public String getFfprobePath()
    {
        return ffprobePath;
    }
}
