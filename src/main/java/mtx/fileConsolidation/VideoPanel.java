/*
 * Shows one sequence's name, the number of parts the chosen range covers and their approximate
 * size, beside two fields where the user types the first and last part numbers. The constructor
 * reads the available bounds from the first and last stored numbers of the FileConsolidation. It
 * starts the low bound at firstIndex and the high bound at the last number, builds both halves,
 * then wires the key listeners. Each key release updates the bounds, the count and the size label,
 * then fires a property change with a null name and null values. Listeners registered for all
 * properties receive it, and isIndexValid, getLowValue and getHighValue expose the range.
 */
package mtx.fileConsolidation;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class VideoPanel extends JPanel
{
    /**
     * Default serial version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * All label texts come from this bundle, loaded once for every panel.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("mtx.resources/MessagesBundle_en_CA");

    //Components Instancing
    private JPanel pnlName;
    private String name;

    private JLabel lblNumFile;
    private JLabel lblSize;

    private JPanel pnlRange;
    /**
     * minValue and maxValue are the fixed bounds of the stored parts; lowValue and highValue
     * follow the fields and may lie outside those bounds until isIndexValid is checked.
     */
    private int minValue;
    private int maxValue;
    private int highValue;
    private int lowValue;

    private JTextField txtFldMinValue;
    private JTextField txtFldMaxValue;

    private FileConsolidation videoManager;

    public VideoPanel(FileConsolidation consolidateVideo)
    {
        // get the name of the videos.
        name = consolidateVideo.getName();

        videoManager = consolidateVideo;

        // get minimum and maximum values of the videos.
        List<String> lstNum = consolidateVideo.getLstVideoNumber();
        // Example: parts 3 to 7 with clip005 chosen give min 3, max 7, low 5 and high 7, so three
        // files are counted.
        minValue = Integer.parseInt(lstNum.get(0));
        maxValue = Integer.parseInt(lstNum.get(lstNum.size()-1));
        lowValue = consolidateVideo.getFirstIndex();
        highValue = maxValue;

        // Initialize videoPanel
        this.initVideoPanel();

        defineListeners();
    }


    private void initVideoPanel()
    {
        JPanel panel = new JPanel();

        //Components Initialization
        pnlName = initNamePanel();      // First half of the windows
        pnlRange = initRangePanel();    // Second half of the windows

        panel.add(pnlName);
        panel.add(pnlRange);

        // Name panel on left, range panel on right
        SpringLayout layout = new SpringLayout();
        layout.putConstraint(SpringLayout.NORTH, pnlName, 0, SpringLayout.NORTH, panel);
        layout.putConstraint(SpringLayout.WEST, pnlName, 0, SpringLayout.WEST, panel);
        layout.putConstraint(SpringLayout.SOUTH, pnlName, 0, SpringLayout.SOUTH, panel);
        // The name panel's right edge is tied to the range panel's left edge, so it fills the left
        // half.
        layout.putConstraint(SpringLayout.EAST, pnlName, 0, SpringLayout.WEST, pnlRange);

        layout.putConstraint(SpringLayout.NORTH, pnlRange, 0, SpringLayout.NORTH, panel);
        layout.putConstraint(SpringLayout.EAST, pnlRange, 0, SpringLayout.EAST, panel);
        layout.putConstraint(SpringLayout.SOUTH, pnlRange, 0, SpringLayout.SOUTH, panel);
        // The range panel starts at the horizontal centre, so each half gets half the width.
        layout.putConstraint(SpringLayout.WEST, pnlRange, 0, SpringLayout.HORIZONTAL_CENTER, panel);

        ConsolidateJFrm.setLayoutAndSize(panel, layout, pnlRange, 0);

        add(panel);

        // The single inner panel is stacked along the page axis inside a black line border.
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
    }


    private JPanel initNamePanel()
    {
        JPanel pnlName = new JPanel();
        JLabel lblName = new JLabel(name);
        JLabel lblNumberOfFile = new JLabel(resourceBundle.getString("numberOfFilesSelected") + " : ");

        // Inclusive count: low 5 and high 7 give 3.
        lblNumFile = new JLabel(String.valueOf(highValue-lowValue+1));
        JLabel lblSizeFile = new JLabel(resourceBundle.getString("approxSize") + " : ~");
        // getFileSize sums only stored parts inside the bounds, so the label shows the overlap
        // when a bound lies outside.
        lblSize = new JLabel(String.format("%.2f", videoManager.getFileSize(lowValue, highValue)) + " MB");


        lblName.setFont(lblName.getFont().deriveFont(Font.BOLD));
        pnlName.add(lblName);
        pnlName.add(lblNumberOfFile);
        pnlName.add(lblNumFile);
        pnlName.add(lblSizeFile);
        pnlName.add(lblSize);

        SpringLayout layout = new SpringLayout();
        layout.putConstraint(SpringLayout.NORTH,lblName, 5, SpringLayout.NORTH, pnlName);
        layout.putConstraint(SpringLayout.WEST, lblName, 5, SpringLayout.WEST, pnlName);
        layout.putConstraint(SpringLayout.EAST, lblName, -5, SpringLayout.EAST, pnlName);

        layout.putConstraint(SpringLayout.NORTH, lblNumberOfFile, 5, SpringLayout.SOUTH, lblName);
        layout.putConstraint(SpringLayout.WEST, lblNumberOfFile, 5, SpringLayout.WEST, pnlName);

        layout.putConstraint(SpringLayout.NORTH, lblNumFile, 0, SpringLayout.NORTH, lblNumberOfFile);
        layout.putConstraint(SpringLayout.WEST, lblNumFile, 0, SpringLayout.EAST, lblNumberOfFile);
        layout.putConstraint(SpringLayout.EAST, lblNumFile, -5, SpringLayout.EAST, pnlName);

        layout.putConstraint(SpringLayout.NORTH, lblSizeFile, 5, SpringLayout.SOUTH, lblNumberOfFile);
        layout.putConstraint(SpringLayout.WEST, lblSizeFile, 5, SpringLayout.WEST, pnlName);
        // The size value is centred on its caption's row rather than top-aligned like the other
        // rows.
        layout.putConstraint(SpringLayout.VERTICAL_CENTER, lblSize, 0, SpringLayout.VERTICAL_CENTER, lblSizeFile);
        layout.putConstraint(SpringLayout.WEST, lblSize, 0, SpringLayout.EAST, lblSizeFile);
        layout.putConstraint(SpringLayout.EAST, lblSize, -5, SpringLayout.EAST, pnlName);

        ConsolidateJFrm.setLayoutAndSize(pnlName, layout, lblSize, 5);

        return pnlName;
    }


    private JPanel initRangePanel()
    {
        JPanel pnlRange = new JPanel();
        JLabel lblfromFile = new JLabel(resourceBundle.getString("fromVideo") + " #");
        JLabel lblToFile = new JLabel(resourceBundle.getString("to") + " #");

        // Five columns wide, prefilled with the starting bounds.
        txtFldMinValue = new JTextField(String.valueOf(lowValue),5);
        txtFldMaxValue = new JTextField(String.valueOf(highValue),5);

        JLabel lblAvailableFiles = new JLabel(resourceBundle.getString("availableFiles")+ ":   # "
                        + minValue + " " + resourceBundle.getString("to") + " # " + maxValue);

        pnlRange.add(txtFldMinValue);
        pnlRange.add(txtFldMaxValue);
        pnlRange.add(lblfromFile);
        pnlRange.add(lblToFile);
        pnlRange.add(lblAvailableFiles);

        SpringLayout layout = new SpringLayout();
        // The field row starts 5 pixels below the panel's vertical centre, while lblAvailableFiles
        // ends at that centre, so the available range sits just above the fields.
        layout.putConstraint(SpringLayout.NORTH, lblfromFile, 5, SpringLayout.VERTICAL_CENTER, pnlRange);
        layout.putConstraint(SpringLayout.WEST, lblfromFile, 0, SpringLayout.WEST, pnlRange);

        layout.putConstraint(SpringLayout.WEST, txtFldMinValue, 0, SpringLayout.EAST, lblfromFile);
        layout.putConstraint(SpringLayout.NORTH, txtFldMinValue, 5, SpringLayout.VERTICAL_CENTER, pnlRange);

        layout.putConstraint(SpringLayout.WEST, lblToFile, 5, SpringLayout.EAST, txtFldMinValue);
        layout.putConstraint(SpringLayout.NORTH, lblToFile, 5, SpringLayout.VERTICAL_CENTER, pnlRange);

        layout.putConstraint(SpringLayout.WEST, txtFldMaxValue, 0, SpringLayout.EAST, lblToFile);
        layout.putConstraint(SpringLayout.NORTH, txtFldMaxValue, 5, SpringLayout.VERTICAL_CENTER, pnlRange);

        layout.putConstraint(SpringLayout.SOUTH, lblAvailableFiles, 0, SpringLayout.VERTICAL_CENTER, pnlRange);
        layout.putConstraint(SpringLayout.WEST, lblAvailableFiles, 0, SpringLayout.WEST, pnlRange);

        ConsolidateJFrm.setLayoutAndSize(pnlRange, layout, txtFldMaxValue, 5);

        return pnlRange;
    }


    private void defineListeners()
    {
        txtFldMinValue.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyReleased(KeyEvent e)
            {
                if (!txtFldMinValue.getText().isEmpty())
                {
                    // A non-empty field always becomes the bound, even out of range; the count
                    // label changes only when the value lies between minValue and maxValue, and
                    // otherwise keeps its last value.
                    lowValue = Integer.parseInt(txtFldMinValue.getText());
                    if (lowValue >= minValue && lowValue <= maxValue)
                        lblNumFile.setText(String.valueOf(getNumberOfFile()));
                }
                else if (e.getKeyChar() == '\n')
                {
                    // Enter on an empty field resets the bound to the lowest available number and
                    // writes it back; an empty field without Enter leaves the bound unchanged.
                    lowValue = minValue;
                    txtFldMinValue.setText(String.valueOf(minValue));
                    lblNumFile.setText(String.valueOf(getNumberOfFile()));
                }
                // Refreshed on every release: low 12 with high 7 makes the getFileSize loop run
                // zero times and shows 0.00 MB.
                lblSize.setText(String.format("%.2f", videoManager.getFileSize(lowValue, highValue)) + " MB");

                firePropertyChange(null,null,null); // Notify validation process with dummy values
            }


            @Override
            public void keyTyped(KeyEvent e)
            {
                validateKey(e, txtFldMinValue);
            }
        });

        txtFldMaxValue.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyReleased(KeyEvent e)
            {
                if (!txtFldMaxValue.getText().isEmpty())
                {
                    highValue = Integer.parseInt(txtFldMaxValue.getText());
                    if (highValue >= minValue && highValue <= maxValue)
                        lblNumFile.setText(String.valueOf(getNumberOfFile()));
                }
                else if (e.getKeyChar() == '\n')
                {
                    // Enter on an empty high field restores the highest available number.
                    highValue = maxValue;
                    txtFldMaxValue.setText(String.valueOf(maxValue));
                    lblNumFile.setText(String.valueOf(getNumberOfFile()));
                }
                lblSize.setText(String.format("%.2f", videoManager.getFileSize(lowValue, highValue)) + " MB");

                firePropertyChange(null,null,null); // Notify validation process with dummy values
            }

            @Override
            public void keyTyped(KeyEvent e)
            {
                validateKey(e, txtFldMaxValue);
            }
        });
    }


    @Override
    public void setEnabled(boolean enabled)
    {
        // Stops edits to both fields, the max field by making it read-only and the min field by
        // disabling it, then applies the state to the panel itself.
        txtFldMaxValue.setEditable(enabled);
        txtFldMinValue.setEnabled(enabled);

        super.setEnabled(enabled);
    }


    // Only digits and backspace are accepted
    private void validateKey(KeyEvent e, JTextField txtFld)
    {
        // Any other typed character, including Enter, is consumed before it reaches the field,
        // while keyReleased still receives its own event for that key.
        char c = e.getKeyChar();

        if (!((c >= '0') && (c <= '9') || (c == KeyEvent.VK_BACK_SPACE)))
        {
            e.consume();
        }
    }


    public boolean isIndexValid()
    {
        // Example with min 3 and max 7: low 5 and high 7 pass, low 6 and high 5 fail, low 2 fails.
        return lowValue >= minValue && highValue <= maxValue && highValue >= lowValue;
    }


    private int getNumberOfFile()
    {
        return (highValue - lowValue)+1;
    }

    public int getHighValue()
    {
        return highValue;
    }

    public int getLowValue()
    {
        return lowValue;
    }
}
