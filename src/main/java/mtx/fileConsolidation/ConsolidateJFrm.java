/*
 * A Swing window for picking a .mov or .mp4 source, choosing a destination folder and running a
 * consolidation over an index range picked in a VideoPanel. At first only the source row and an
 * About link are shown. A supported pick loads the file into the shared FileConsolidation, then
 * rebuilds the content pane with the video, destination, progress and button rows and wires fresh
 * listeners. A run is a ConsolidationProcess whose "progress" events come back to propertyChange.
 * That method moves the bar, and at 100 reports the outcome and unlocks the controls.
 */
package mtx.fileConsolidation;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import mtx.utilityCode.SmartJTextField;

public class ConsolidateJFrm extends JFrame implements PropertyChangeListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * Loaded once when the class loads; every visible text, dialog title and file-filter label is
	 * looked up here, so a missing key fails at that lookup.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("mtx.resources/MessagesBundle_en_CA");
	private JButton btnSrcBrowse;
	private JTextField txtFldSrcPath;
	private VideoPanel pnlVideo;
	/**
	 * The one instance kept across every rebuild of the content pane; it holds the loaded source,
	 * the destination folder and the overwrite mode that later runs use.
	 */
	private FileConsolidation videoManager = new FileConsolidation();
	/**
	 * Null until the first run starts; the closing handler treats null as "nothing running" and
	 * closes at once.
	 */
	private ConsolidationProcess process;
	/**
	 * The frame's one closing handler. The frame is not rebuilt with its content, so each source
	 * pick replaces this handler rather than adding one more.
	 */
	private WindowAdapter closingHandler;
	private JButton btnDstBrowse;
	private JButton btnOpenDstFolder;
	private JTextField txtFldDstPath;
	private JButton btnConsolidate;
	private JButton btnCancel;
	private JProgressBar pBar;
	private JCheckBox chbxSamePath;
	private JButton btnAbout;
	
	public ConsolidateJFrm()
	{
		super(resourceBundle.getString("frameTitle"));
		// Builds the small first view (source row and About link only); the 700x130 size below
		// fits that view.
		initLstVideoPanel(false);
		
		this.requestFocus();
		setSize(700, 130);
		setLocation(500, 150);
		setVisible(true);
		// Only holds until a file is picked; defineListeners(true) switches to DO_NOTHING_ON_CLOSE
		// and leaves closing to its own handler.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setResizable(false);
	}	
	
	

	/**
	 * Rebuilds the whole content pane for either view. Every call makes new buttons and text
	 * fields, so references to the old ones are dropped and defineListeners must run last to
	 * attach to the new instances. With isFileChose true, pnlVideo must already be set by
	 * fillConsolidatePanel, since it is added and listened to here.
	 */
	private void initLstVideoPanel(boolean isFileChose) 
	{
		JPanel pnlSource = initSourcePanel();
		// Clears the previous view so repeated picks do not stack panels in the pane.
		this.getContentPane().removeAll();
		this.add(pnlSource);

		SpringLayout layout = new SpringLayout();
		
		layout.putConstraint(SpringLayout.NORTH, pnlSource, 10, SpringLayout.NORTH, this.getContentPane());
		layout.putConstraint(SpringLayout.WEST, pnlSource, 10, SpringLayout.WEST, this.getContentPane());
		layout.putConstraint(SpringLayout.EAST, pnlSource, -10, SpringLayout.EAST, this.getContentPane());
		
		// The rows are chained from the bottom up: the bottom panel is pinned to the pane's
		// bottom, the bar sits above it, and destination above the bar. The video panel then
		// stretches between the source row and the destination row, so it takes whatever height is
		// left.
		if (isFileChose)
		{
			JPanel pnlDestination = initDestinationPanel();
			JPanel pnlBottom = initBottomPanel();
			pBar = new JProgressBar();
			// The frame grows from 130 to 370 pixels high to fit the extra rows.
			this.setSize(700, 370);

			this.add(pnlVideo);
			this.add(pnlDestination);
			this.add(pBar);
			this.add(pnlBottom);

			pnlVideo.setVisible(isFileChose);
			pnlDestination.setVisible(isFileChose);
			pBar.setVisible(isFileChose);
			pBar.setStringPainted(true);
			pnlBottom.setVisible(isFileChose);

			layout.putConstraint(SpringLayout.NORTH, pnlVideo, 10, SpringLayout.SOUTH, pnlSource);
			layout.putConstraint(SpringLayout.EAST, pnlVideo, -10, SpringLayout.EAST, this.getContentPane());
			layout.putConstraint(SpringLayout.WEST, pnlVideo, 10, SpringLayout.WEST, this.getContentPane());
			layout.putConstraint(SpringLayout.SOUTH, pnlVideo, -10, SpringLayout.NORTH, pnlDestination);

			layout.putConstraint(SpringLayout.SOUTH, pnlDestination, -10, SpringLayout.NORTH, pBar);
			layout.putConstraint(SpringLayout.EAST, pnlDestination, -10, SpringLayout.EAST, this.getContentPane());
			layout.putConstraint(SpringLayout.WEST, pnlDestination, 10, SpringLayout.WEST, this.getContentPane());

			layout.putConstraint(SpringLayout.SOUTH, pBar, -10, SpringLayout.NORTH, pnlBottom);
			layout.putConstraint(SpringLayout.EAST, pBar, -10, SpringLayout.EAST, this.getContentPane());
			layout.putConstraint(SpringLayout.WEST, pBar, 10, SpringLayout.WEST, this.getContentPane());

			layout.putConstraint(SpringLayout.SOUTH, pnlBottom, 0, SpringLayout.SOUTH, this.getContentPane());
			layout.putConstraint(SpringLayout.EAST, pnlBottom, 0, SpringLayout.EAST, this.getContentPane());
			layout.putConstraint(SpringLayout.WEST, pnlBottom, 0, SpringLayout.WEST, this.getContentPane());			
		}
		else
		{
			btnAbout = initBtnAbout();
			this.add(btnAbout);
			layout.putConstraint(SpringLayout.SOUTH, btnAbout, 0, SpringLayout.SOUTH, this.getContentPane());
			layout.putConstraint(SpringLayout.WEST, btnAbout, 0, SpringLayout.WEST, this.getContentPane());
		}
		
		this.setLayout(layout);

		defineListeners(isFileChose);
	}
	
	/**
	 * Builds the source row: a read-only path field that fills the width left of the Browse
	 * button, centred on it vertically. It also replaces btnSrcBrowse and txtFldSrcPath, which is
	 * why the chosen path is written only after a rebuild.
	 */
	private JPanel initSourcePanel() 
	{		
		JPanel pnlsource = new JPanel();
		this.btnSrcBrowse = new JButton(resourceBundle.getString("browse"));
		this.txtFldSrcPath = new SmartJTextField(resourceBundle.getString("choosePath"));
		this.txtFldSrcPath.setEditable(false);
		this.txtFldSrcPath.setBackground(Color.WHITE);
						
		pnlsource.setBorder(BorderFactory.createTitledBorder(resourceBundle.getString("pnlSrcTitle")));
		pnlsource.add(this.btnSrcBrowse);
		pnlsource.add(txtFldSrcPath);
		
		SpringLayout layout = new SpringLayout();
		
		layout.putConstraint(SpringLayout.VERTICAL_CENTER, txtFldSrcPath, 0, SpringLayout.VERTICAL_CENTER,  this.btnSrcBrowse);
		layout.putConstraint(SpringLayout.WEST, txtFldSrcPath, 10, SpringLayout.WEST, pnlsource);
		layout.putConstraint(SpringLayout.EAST, txtFldSrcPath, -10, SpringLayout.WEST, this.btnSrcBrowse);
		layout.putConstraint(SpringLayout.NORTH, this.btnSrcBrowse, 10, SpringLayout.NORTH, pnlsource);
		layout.putConstraint(SpringLayout.EAST, this.btnSrcBrowse, -10, SpringLayout.EAST, pnlsource);
		
		setLayoutAndSize(pnlsource, layout, btnSrcBrowse, 5);
		return pnlsource;		
	}

	/**
	 * Two rows: the "same as input" check box on top, then path field, Browse and Open-folder laid
	 * out right to left below it. Open-folder starts disabled and is enabled once a destination is
	 * set, either by Browse or by the check box.
	 */
	private JPanel initDestinationPanel()
	{
		JPanel pnlDestination = new JPanel();	
		this.btnDstBrowse = new JButton(resourceBundle.getString("browse"));
		this.txtFldDstPath = new SmartJTextField(resourceBundle.getString("choosePath"));	
		this.chbxSamePath = new JCheckBox(resourceBundle.getString("sameAsInput"));
		this.btnOpenDstFolder = new JButton(resourceBundle.getString("openDestinationFolder"));
		this.txtFldDstPath.setEditable(false);
		this.txtFldDstPath.setBackground(Color.WHITE);
		this.btnOpenDstFolder.setEnabled(false);
		
		pnlDestination.setBorder(BorderFactory.createTitledBorder(resourceBundle.getString("destinationFolder")));
		pnlDestination.add(chbxSamePath);
		pnlDestination.add(this.btnDstBrowse);
		pnlDestination.add(this.txtFldDstPath);
		pnlDestination.add(btnOpenDstFolder);
		
		SpringLayout layout = new SpringLayout();
		
		layout.putConstraint(SpringLayout.NORTH, chbxSamePath, 0, SpringLayout.NORTH, pnlDestination);
		layout.putConstraint(SpringLayout.WEST, txtFldDstPath, 10, SpringLayout.WEST, pnlDestination);
		layout.putConstraint(SpringLayout.NORTH, btnOpenDstFolder, 3, SpringLayout.SOUTH, chbxSamePath);
		
		layout.putConstraint(SpringLayout.VERTICAL_CENTER, txtFldDstPath, 0, SpringLayout.VERTICAL_CENTER,  this.btnDstBrowse);
		layout.putConstraint(SpringLayout.EAST, txtFldDstPath, -10, SpringLayout.WEST,  this.btnDstBrowse);
		layout.putConstraint(SpringLayout.NORTH, this.btnDstBrowse, 3, SpringLayout.SOUTH, chbxSamePath);
		layout.putConstraint(SpringLayout.EAST, this.btnDstBrowse, -10, SpringLayout.WEST, btnOpenDstFolder);
		layout.putConstraint(SpringLayout.EAST, btnOpenDstFolder, -10, SpringLayout.EAST, pnlDestination);
		
		setLayoutAndSize(pnlDestination, layout, btnDstBrowse, 5);
		return pnlDestination;
	}
	
	/**
	 * Consolidate and Cancel start disabled. Consolidate is enabled by choosing a destination,
	 * Cancel only while a run is going.
	 */
	private JPanel initBottomPanel() 
	{		
		JPanel bottomPanel = new JPanel();
		this.btnConsolidate = new JButton(resourceBundle.getString("consolidate"));
		this.btnCancel = new JButton(resourceBundle.getString("cancel"));
		this.btnAbout = initBtnAbout();
		
		this.btnCancel.setEnabled(false);
		this.btnConsolidate.setEnabled(false);
		
		bottomPanel.add(this.btnConsolidate);
		bottomPanel.add(this.btnCancel);
		bottomPanel.add(this.btnAbout);
		

		SpringLayout layout = new SpringLayout();
		
		layout.putConstraint(SpringLayout.NORTH, this.btnConsolidate, 0, SpringLayout.NORTH, bottomPanel);
		layout.putConstraint(SpringLayout.EAST, this.btnConsolidate, -10, SpringLayout.EAST, bottomPanel);
		layout.putConstraint(SpringLayout.EAST, this.btnCancel, -10, SpringLayout.WEST, this.btnConsolidate);
		layout.putConstraint(SpringLayout.SOUTH, this.btnAbout, 0, SpringLayout.SOUTH, bottomPanel);
		layout.putConstraint(SpringLayout.WEST, this.btnAbout, 0, SpringLayout.WEST, bottomPanel);
	
		setLayoutAndSize(bottomPanel, layout, btnConsolidate, 10);
		return bottomPanel;	
	}

	/**
	 * Draws the button as an underlined blue link: no border, fill or focus ring, and a hand
	 * cursor. The text is HTML, so its markup is taken as formatting.
	 */
	private JButton initBtnAbout()
	{
		JButton btnAbout = new JButton("<html><u><font size=\"2\" color=\"blue\">" 
				+ resourceBundle.getString("about") + "</u><html>");
		btnAbout.setFocusPainted(false);
		btnAbout.setOpaque(false);
		btnAbout.setContentAreaFilled(false);
		btnAbout.setBorderPainted(false);
		btnAbout.setCursor(new Cursor(Cursor.HAND_CURSOR));
		
		return btnAbout;
	}
	
	/**
	 * A layout for a specific {@code JComponent} with a bottom margin and resize it according to the disposition
	 * and size of its components.
	 * 
	 * @param container
	 * 		: The container
	 * @param layout
	 * 		: The {@code SpringLayout} to apply
	 * @param component
	 * 		: The component for which {@code container} is re-sizing
	 * @param southBorder
	 * 		: The margin below {@code component}
	 * 
	 * @return The size of the new configuration.
	 */
	public static Dimension setLayoutAndSize(Container container, SpringLayout layout, JComponent component, int southBorder)
	{
		int panelHeight = 0;
		int panelWidth;
		
		// Height	
		panelHeight = layout.getConstraint(SpringLayout.SOUTH, component).getValue() + southBorder;
		
		// Width
		panelWidth = component.getWidth();
		
		Dimension containerSize = new Dimension(panelWidth, panelHeight);
		
		layout.getConstraints(container).setHeight(Spring.constant(containerSize.height));
		container.setLayout(layout);
		return containerSize;
	}		
	
	/**
	 * Attaches handlers to the component instances made by the latest rebuild. Source Browse and
	 * About are wired in both views; the rest exist only after a file has been picked.
	 */
	private void defineListeners(boolean isFileChose)
	{
		this.btnSrcBrowse.addActionListener(new ActionListener()
		{			
			public void actionPerformed(ActionEvent event)
			{
				// The chooser opens at the path in the source field, so a second pick starts where
				// the first was.
				JFileChooser fileChooser = new JFileChooser(txtFldSrcPath.getText());
				fileChooser.setName(resourceBundle.getString("sourcePathSelection"));
				fileChooser.setDialogTitle(resourceBundle.getString("sourceFileSelection"));
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fileChooser.setMultiSelectionEnabled(false);
				FileFilter videoFilter = new FileNameExtensionFilter(resourceBundle.getString("videoFilesFilter"), "mov", "mp4");
				fileChooser.setAcceptAllFileFilterUsed(false);
				fileChooser.setFileFilter(videoFilter);
				fileChooser.showDialog(ConsolidateJFrm.this, resourceBundle.getString("select"));
				if (null != fileChooser.getSelectedFile())
				{
					File file = fileChooser.getSelectedFile();
					if (file.exists())
					{
						if(videoManager.isSupportedFile(file))
						{
							// Order matters: fillConsolidatePanel must create pnlVideo before the
							// rebuild adds it. The path is written after the rebuild because the
							// rebuild replaces the text field.
							fillConsolidatePanel(file);
							initLstVideoPanel(true);
							revalidate();
							txtFldSrcPath.setText(file.getAbsolutePath());
						}
						else
						{
							String message = resourceBundle.getString("unsupportedFile");
							JOptionPane.showMessageDialog(ConsolidateJFrm.this, message, 
									resourceBundle.getString("unsupportedFileTitle"), JOptionPane.ERROR_MESSAGE);
						}
					}
					else
					{
						String message = resourceBundle.getString("pathDoesNotExist");
						JOptionPane.showMessageDialog(ConsolidateJFrm.this, message, 
								resourceBundle.getString("invalidPath"), JOptionPane.ERROR_MESSAGE);
					}					
				}
			}
		});
		
		this.btnAbout.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				String message = resourceBundle.getString("aboutMessage");
				JOptionPane.showOptionDialog(null, message, resourceBundle.getString("about"),
						JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
						null, new Object[] {}, null);				
			}
		});
		
		if (isFileChose)
		{
			this.btnDstBrowse.addActionListener(new ActionListener()
			{			
				public void actionPerformed(ActionEvent event)
				{
					// Starts the chooser in the parent of the current output path, one level above
					// the file name shown there.
					String initPath = new File(txtFldDstPath.getText()).getParent();
					JFileChooser fileChooser = new JFileChooser(initPath);
					fileChooser.setName(resourceBundle.getString("destinationPathSelection"));
					fileChooser.setDialogTitle(resourceBundle.getString("destinationFolderSelection"));
					fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					fileChooser.setMultiSelectionEnabled(false);
					fileChooser.setApproveButtonText(resourceBundle.getString("select"));
					fileChooser.showOpenDialog(ConsolidateJFrm.this);
					if (null != fileChooser.getSelectedFile())
					{
						File file = fileChooser.getSelectedFile();
						if (file.exists())
						{
							// A folder that exists unlocks Consolidate and Open-folder and becomes
							// videoManager's destination.
							btnOpenDstFolder.setEnabled(true);
							btnConsolidate.setEnabled(true);							
							videoManager.setDstFile(file);
							revalidate();
							getContentPane().repaint();
						}
						else
						{
							String message = resourceBundle.getString("pathDoesNotExist");
							JOptionPane.showMessageDialog(ConsolidateJFrm.this, message, 
									resourceBundle.getString("invalidPath"), JOptionPane.ERROR_MESSAGE);
						}	
						// Runs in both branches, so after a missing folder the field shows the
						// name built from the destination videoManager already had.
						txtFldDstPath.setText(videoManager.getOutputName(pnlVideo.getLowValue(), pnlVideo.getHighValue()));
					}
				}
			});
			
			this.btnOpenDstFolder.addActionListener(new ActionListener()
			{			
				public void actionPerformed(ActionEvent event)
				{	
					Desktop desktop = Desktop.getDesktop();  
					
					// An empty field means no output name yet, so nothing opens; otherwise the
					// folder holding the output file is opened, and an IOException is only
					// printed.
					if(txtFldDstPath.getText().compareTo("") != 0)			 
					{
						try {
							desktop.open(new File(txtFldDstPath.getText()).getParentFile()); 
						} 
						catch (IOException e) {
							e.printStackTrace();	
						}					
					}	
					
					
				}
			});
			
			this.btnConsolidate.addActionListener(new ActionListener()
			{			
				public void actionPerformed(ActionEvent event)
				{
					//Assess if ffmpeg is present
					if(!new File(videoManager.getFfmpegPath()).exists())
					{
						String messageFfmpegNotPresent = resourceBundle.getString("ffmpegNotPresent") + "\n" + videoManager.getFfmpegPath();
						JOptionPane.showMessageDialog(ConsolidateJFrm.this, messageFfmpegNotPresent, 
								resourceBundle.getString("ffmpegNotPresentTitle"), JOptionPane.ERROR_MESSAGE);
					}
					
					//Assess if the space is enough
					else if(!videoManager.isEnoughSpace(pnlVideo.getLowValue(), pnlVideo.getHighValue()))
					{
						String messageSpaceError = resourceBundle.getString("spaceError");
						JOptionPane.showMessageDialog(ConsolidateJFrm.this, messageSpaceError, 
								resourceBundle.getString("spaceErrorTitle"), JOptionPane.ERROR_MESSAGE);
					}
					
					// Assess if the selected indexes are valid
					else if(!pnlVideo.isIndexValid())
					{
						String messageInvalid = resourceBundle.getString("invalidInterval");
						JOptionPane.showMessageDialog(ConsolidateJFrm.this, messageInvalid, 
								resourceBundle.getString("invalidIndex"), JOptionPane.ERROR_MESSAGE);						
					}
					
					// Output name
					else
					{
						// When no output file exists the run goes ahead and the overwrite mode is
						// left as it was.
						int inputChoice = JOptionPane.YES_OPTION;
						if (new File(txtFldDstPath.getText()).exists())
						{
							String message = resourceBundle.getString("outputExists");
							inputChoice = JOptionPane.showConfirmDialog(ConsolidateJFrm.this, message, resourceBundle.getString("outputExistsTitle"), JOptionPane.YES_NO_CANCEL_OPTION);					
							videoManager.setOverwriteModeEnabled(inputChoice == JOptionPane.YES_OPTION);						
						}
						
						// A "no" answer still starts the run, with overwrite mode turned off just
						// above; CANCEL_OPTION, or closing the question, stops it.
						if (inputChoice != JOptionPane.CANCEL_OPTION && inputChoice != JOptionPane.CLOSED_OPTION)
						{	
							// The low and high indices are read now, so slider moves during the
							// run do not change it.
							process = new ConsolidationProcess(videoManager, pnlVideo.getLowValue(), pnlVideo.getHighValue());
							process.addPropertyChangeListener(ConsolidateJFrm.this);
							
							// Source, destination, range and check box stay locked until the
							// end-of-run dialog in propertyChange is answered.
							btnConsolidate.setEnabled(false);
							btnDstBrowse.setEnabled(false);
							btnSrcBrowse.setEnabled(false);
							chbxSamePath.setEnabled(false);
							pnlVideo.setEnabled(false);
							btnCancel.setEnabled(true);						
							process.execute();
						}
					}									
				}
			});
			
			this.btnCancel.addActionListener(new ActionListener()
			{			
				public void actionPerformed(ActionEvent event)
				{
					// The wait cursor stays on after a "yes" until propertyChange restores it at
					// progress 100; a "no" restores it here.
					ConsolidateJFrm.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));	
					String message = resourceBundle.getString("cancelMessage");	
					int messageInput = JOptionPane.showOptionDialog(null, message,
							resourceBundle.getString("cancelMessageTitle"),
							JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);

					// OK_OPTION has the same value as YES_OPTION, so the Yes button is what
					// cancels the run.
					if(messageInput == JOptionPane.OK_OPTION)
					{
						btnCancel.setEnabled(false);
						ConsolidateJFrm.this.revalidate();
						process.cancel(true);					
					}	
					else
					{
						ConsolidateJFrm.this.setCursor(Cursor.getDefaultCursor());	
					}					
				}
			});
			
			this.chbxSamePath.addActionListener(new ActionListener()
			{			
				public void actionPerformed(ActionEvent event)
				{
					// Ticking disables manual choice. Unticking only re-enables it and keeps
					// whatever destination videoManager already holds.
					ConsolidateJFrm.this.txtFldDstPath.setEnabled(!chbxSamePath.isSelected());
					ConsolidateJFrm.this.btnDstBrowse.setEnabled(!chbxSamePath.isSelected());
					
					if(chbxSamePath.isSelected())
					{
						ConsolidateJFrm.this.btnConsolidate.setEnabled(true);
						ConsolidateJFrm.this.btnOpenDstFolder.setEnabled(true);
						// The destination becomes the folder of the source file, taken from the
						// source path field.
						videoManager.setDstFile(new File(txtFldSrcPath.getText()).getParentFile());
						txtFldDstPath.setText(videoManager.getOutputName(pnlVideo.getLowValue(), pnlVideo.getHighValue()));
					}
				}
			});
			
			setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			// Removing the previous handler before adding the new one keeps a single closing
			// handler after several source picks; removing null on the first pick does nothing.
			removeWindowListener(closingHandler);
			closingHandler = new WindowAdapter()
			{
				@Override
				public void windowClosing(WindowEvent e)
				{
					// With no run, or a finished one, the window is disposed without a question.
					if (null == process || process.isDone())
					{
						e.getWindow().dispose();
					}
					else
					{
						String message = resourceBundle.getString("closingConsolidationMessage");
						int messageInput = JOptionPane.showOptionDialog(null, message,
								resourceBundle.getString("closingConsolidationMessageTitle"),
								JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);

						// As with Cancel, OK_OPTION equals YES_OPTION, so Yes cancels the run and
						// then closes the window.
						if(messageInput == JOptionPane.OK_OPTION)
						{
							setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							revalidate();
							process.cancel(true);
							e.getWindow().dispose();
						}
						else
						{
							setCursor(Cursor.getDefaultCursor());	
						}
					}
				}
			};
			addWindowListener(closingHandler);
			
			this.pnlVideo.addPropertyChangeListener(new PropertyChangeListener()
			{			
				public void propertyChange(PropertyChangeEvent evt)
				{
					// The output name follows range changes only when the range is valid and the
					// field is not empty.
					if(pnlVideo.isIndexValid() && !txtFldDstPath.getText().equals(""))
					{
						txtFldDstPath.setText(videoManager.getOutputName(pnlVideo.getLowValue(), pnlVideo.getHighValue()));
					}
					
				}
			});
		}
			
	}

	/**
	 * Receives the running process's property events and acts only on "progress", which is read as
	 * a percentage for the bar. All end-of-run work is tied to the value 100, including the
	 * overwrite mode going back to on for the next run.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if ("progress".equals(evt.getPropertyName()))
		{		
			int progress = (Integer) evt.getNewValue();
						
			pBar.setValue(progress);
			
			if (progress==100)
			{	
				this.setCursor(Cursor.getDefaultCursor());
				videoManager.setOverwriteModeEnabled(true);
				String [] optionOK = {"OK"};
				int messageInput;
				
				// The outcome is chosen in order. A cancelled process reports cancellation;
				// otherwise a missing or zero-length output file counts as an error; anything else
				// is a success.
				if(process.isCancelled())
				{
					String message = resourceBundle.getString("cancelledMessage");	
					messageInput = JOptionPane.showOptionDialog(null, message,
								resourceBundle.getString("cancelledMessageTitle"),
								JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, optionOK, optionOK[0]);
				}
				else if(!new File(txtFldDstPath.getText()).exists() || new File(txtFldDstPath.getText()).length() == 0)
				{
					String message = resourceBundle.getString("consolidationError");
					messageInput = JOptionPane.showOptionDialog(null, message,
							resourceBundle.getString("consolidationErrorTitle"),
							JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, optionOK, optionOK[0]);
				}
				else
				{
					String message = resourceBundle.getString("completedMessage");
					messageInput = JOptionPane.showOptionDialog(null, message,
							resourceBundle.getString("completedMessageTitle"),
							JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, optionOK, optionOK[0]);
				}

				// The single OK button is index 0, which equals YES_OPTION; that button, or closing
				// the message, re-enables the controls and resets the bar.
				if(messageInput == JOptionPane.YES_OPTION || messageInput == JOptionPane.CLOSED_OPTION)
				{				
					btnConsolidate.setEnabled(true);
					btnDstBrowse.setEnabled(!chbxSamePath.isSelected());
					btnSrcBrowse.setEnabled(true);
					chbxSamePath.setEnabled(true);
					pnlVideo.setEnabled(true);
					btnCancel.setEnabled(false);
					pBar.setValue(0);
				}				
			}			
			this.revalidate();
		}
	}

	/**
	 * Loads the file into the shared videoManager first, then builds a new VideoPanel from it,
	 * replacing the previous one.
	 */
	private void fillConsolidatePanel(File file)
	{
		videoManager.fillVideo(file);
		pnlVideo = new VideoPanel(videoManager);
	}

	public static void main(String[] args)
	{	
	    try 
	    {
	    	// Set System L&F
	    	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());	
	    } 
	    catch (Exception ex) 
	    {
	    	System.out.println("Failed to set look and feel on UIManager : " + ex.getMessage());
	    }
       
	    // The constructor shows the frame itself, so no reference needs to be kept here.
	    new ConsolidateJFrm();
	}


}
