/*
 * A Swing window that edits the compressor settings stored as XML under the user's home folder and
 * starts a background compression run. At startup the config is loaded into the static mainConfig
 * before the frame is built, because the constructor reads each field's starting value from it.
 * Text-field and checkbox edits go through inputChangeEvent or checkBoxStateChange, which write
 * into mainConfig and rewrite the whole XML file only when a value really changes. The Start
 * button's text doubles as the run state ("Start", "Stop", "Wait"). Stop and stopThread clear
 * compress.canProceed, and clearThread restores "Start" and copies compress.errorBuff into the
 * log.
 */
package rj.ui.compress;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import rj.server.config.ServerConfig;

public class MainFrame extends JFrame {
	private static final long serialVersionUID = -3820722112342812822L;
	/**
	 * Log area shared by save messages, stack traces and the run's error buffer; each Start
	 * empties it.
	 */
	protected JTextArea jTextArea;
	/**
	 * A single static config shared by every listener; it must be assigned before a MainFrame is
	 * constructed.
	 */
	protected static ServerConfig mainConfig;
	/**
	 * Thread that runs the current Compress; the Stop button interrupts it.
	 */
	Thread newThread = null;
	protected JButton btnStart;
	/**
	 * Status line above the log; stopThread appends an error marker to it and Clear resets it.
	 */
	protected JLabel fileCount;
	/**
	 * Null until the first Start, then replaced by a fresh Compress on each Start.
	 */
	private Compress compress;

	/**
	 * Any failure, such as a missing file or unreadable XML, is swallowed and yields a default
	 * ServerConfig, so startup never fails on a bad config. The file is RCubeCompressor/config.xml
	 * under the user's home folder.
	 */
	private static ServerConfig LoadMainConfig() {
		try {
			Serializer serializer = new Persister();
			return serializer.read(ServerConfig.class,
					new File(System.getProperty("user.home")+File.separator+"RCubeCompressor"+File.separator+"config.xml"));
		} catch (Exception err) {
		}
		return new ServerConfig();
	}

	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// The config is loaded first because the MainFrame constructor calls
					// mainConfig.getContent for every field.
					mainConfig = LoadMainConfig();
					MainFrame f = new MainFrame();
					f.setTitle("RCube Compressor");
					f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					f.setLocationRelativeTo(null);
					f.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Besides turning the stack trace into text, this calls stopThread, so reporting any error
	 * here also asks a running job to halt.
	 */
	public String Error2String(Exception ex) {
		stopThread();
		StringWriter errors = new StringWriter();
		ex.printStackTrace(new PrintWriter(errors));
		return errors.toString();
	}

	/**
	 * Serializes the whole mainConfig back to the same config.xml that LoadMainConfig reads,
	 * logging the path before writing; on failure the trace is appended to the log.
	 */
	private void updateFieldChange() {
		try {
			jTextArea.append("\r\nSaving Changes :" + System.getProperty("user.home")+File.separator+"RCubeCompressor"+File.separator+"config.xml");
			Serializer serializer = new Persister();
			serializer.write(mainConfig, new File(System.getProperty("user.home")+File.separator+"RCubeCompressor"+File.separator+"config.xml"));
		} catch (Exception e) {
			jTextArea.append(Error2String(e));
			jTextArea.append("\r\nSaving Changes :" + System.getProperty("user.home")+File.separator+"RCubeCompressor"+File.separator+"config.xml");
		}
	}

	/**
	 * The dialog opens at whatever path the field currently holds; only an approved, non-null
	 * selection changes anything.
	 */
	private void showFileChooser(JTextField inField, int modelType, FileFilter filter, String mainKey, String subKey) {
		JFileChooser fc = new JFileChooser(new File(inField.getText()));
		fc.setFileSelectionMode(modelType);
		if (filter != null) {
			fc.addChoosableFileFilter(filter);
			// With a filter given, the "All Files" choice is removed so only that extension can be
			// picked.
			fc.setAcceptAllFileFilterUsed(false);
		}
		int option = fc.showOpenDialog(MainFrame.this);
		File selFile = fc.getSelectedFile();
		if (option == JFileChooser.APPROVE_OPTION && selFile != null) {
			// The config is updated directly here because setText does not fire the focus listener
			// that saves typed edits.
			inputChangeEvent(mainKey, subKey, selFile.getAbsolutePath());
			inField.setText(selFile.getAbsolutePath());
		}
	}

	/**
	 * Compares trimmed values so whitespace-only edits cause no write; e.g. a stored "C:\in" and a
	 * typed " C:\in " trim to equal strings, so nothing is saved.
	 */
	private void inputChangeEvent(String mainKey, String subKey, String newValue) {
		if (!mainConfig.getContent(mainKey, subKey).equals(newValue.trim())) {
			mainConfig.getContent(mainKey).saveValue(subKey, newValue.trim());
			updateFieldChange();
		}
	}

	/**
	 * Stores a selected box as "1" and a cleared one as "0". The equality checks matter because a
	 * JCheckBox ChangeListener also fires on rollover and press, and without them each mouse
	 * movement would rewrite the file.
	 */
	private void checkBoxStateChange(String mainKey, String subKey, boolean newValue) {
		if (newValue && !mainConfig.getContent(mainKey, subKey).equals("1")) {
			mainConfig.getContent(mainKey).saveValue(subKey, "1");
			updateFieldChange();
		} else if (!newValue && !mainConfig.getContent(mainKey, subKey).equals("0")) {
			mainConfig.getContent(mainKey).saveValue(subKey, "0");
			updateFieldChange();
		}
	}

	/**
	 * Any stored value other than "1" shows as unchecked. The selection is set before the listener
	 * is attached, so this initial sync triggers no save.
	 */
	private void setCheckBoxState(String mainKey, String subKey, JCheckBox field) {
		if (mainConfig.getContent(mainKey, subKey).equals("1"))
			field.setSelected(true);
		else
			field.setSelected(false);
		field.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				checkBoxStateChange(mainKey, subKey, field.isSelected());
			}
		});
	}

	/**
	 * Saves typed text when the field loses focus; inputChangeEvent skips the write if the value
	 * is unchanged.
	 */
	private void addJTextFieldChangeEvent(JTextField field, String mainKey, String subKey) {
		field.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				inputChangeEvent(mainKey, subKey, field.getText());
			}

			@Override
			public void focusGained(FocusEvent e) {
			}
		});
	}

	/**
	 * Acts only while a run is active (button reads "Stop"), so an error raised when idle or
	 * already stopping leaves the label and status untouched.
	 */
	protected void stopThread() {
		if (compress != null && btnStart.getText().equals("Stop")) {
			btnStart.setText("Wait");
			fileCount.setText(fileCount.getText() + " >>> Error");
			compress.canProceed = false;
		}
	}

	/**
	 * Requires compress to be non-null, i.e. a run has been started at least once; the trailing
	 * blank lines separate runs in the log.
	 */
	protected void clearThread() {
		btnStart.setText("Start");
		jTextArea.append(compress.errorBuff.toString());
		jTextArea.append("\n \n\n \n");
	}

	public MainFrame() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 600, 690);
		// Relative to the working directory; the icon is set only when the file exists there.
		String iconPath = "applib\\ic_logo.png";
		File icon = new File(iconPath);
		if (icon.exists()) {
			ImageIcon imgicon = new ImageIcon(iconPath);
			setIconImage(imgicon.getImage());
		}
		SpringLayout springLayout = new SpringLayout();
		getContentPane().setLayout(springLayout);

		JPanel inputPanel = new JPanel();
		inputPanel.setBackground(new Color(230, 230, 250));
		springLayout.putConstraint(SpringLayout.NORTH, inputPanel, 0, SpringLayout.NORTH, getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, inputPanel, 0, SpringLayout.WEST, getContentPane());
		// The input panel is pinned to the top and full width with a fixed height of 219 pixels.
		springLayout.putConstraint(SpringLayout.SOUTH, inputPanel, 219, SpringLayout.NORTH, getContentPane());
		springLayout.putConstraint(SpringLayout.EAST, inputPanel, 0, SpringLayout.EAST, getContentPane());
		getContentPane().add(inputPanel);
		// Each path field and its Browse button share column 2 of their row, so "flowx" places the
		// button to the right of the growing field.
		inputPanel.setLayout(new MigLayout("", "[][][grow]", "[][][]"));

		JLabel lblNewLabel = new JLabel("Input Path");
		inputPanel.add(lblNewLabel, "cell 0 0");

		JTextField inputFilePath = new JTextField(mainConfig.getContent("INPUTFILE", "INDIR"));
		inputPanel.add(inputFilePath, "flowx,cell 2 0,growx");
		inputFilePath.setColumns(10);

		JButton inputBtn = new JButton("Browse");
		inputPanel.add(inputBtn, "cell 2 0");
		inputBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showFileChooser(inputFilePath, JFileChooser.FILES_AND_DIRECTORIES, null, "INPUTFILE", "INDIR");
			}
		});

		JLabel lblNewLabel_1 = new JLabel("Output Path");
		inputPanel.add(lblNewLabel_1, "cell 0 1");

		JTextField outFilePath = new JTextField(mainConfig.getContent("INPUTFILE", "OUTDIR"));
		inputPanel.add(outFilePath, "flowx,cell 2 1,growx");
		outFilePath.setColumns(10);

		JButton outButn = new JButton("Browse");
		inputPanel.add(outButn, "cell 2 1");
		outButn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showFileChooser(outFilePath, JFileChooser.FILES_AND_DIRECTORIES, null, "INPUTFILE", "OUTDIR");
			}
		});

		JLabel lblNewLabel_2 = new JLabel("YUI Compressor");
		inputPanel.add(lblNewLabel_2, "cell 0 2");

		JTextField jarPath = new JTextField(mainConfig.getContent("INPUTFILE", "YUIJAR"));
		inputPanel.add(jarPath, "flowx,cell 2 2,growx");
		jarPath.setColumns(10);

		JButton jarBtn = new JButton("Browse");
		inputPanel.add(jarBtn, "cell 2 2");
		jarBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showFileChooser(jarPath, JFileChooser.FILES_ONLY, new FileNameExtensionFilter("Jar File", "jar"), "INPUTFILE", "YUIJAR");
			}
		});

		JLabel lblNewLabel_31 = new JLabel("HTML Compressor");
		inputPanel.add(lblNewLabel_31, "cell 0 3");

		JTextField htmlJarPath = new JTextField(mainConfig.getContent("INPUTFILE", "HTMLJAR"));
		inputPanel.add(htmlJarPath, "flowx,cell 2 3,growx");
		htmlJarPath.setColumns(10);

		JButton htmlJarBtn = new JButton("Browse");
		inputPanel.add(htmlJarBtn, "cell 2 3");
		htmlJarBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showFileChooser(htmlJarPath, JFileChooser.FILES_ONLY, new FileNameExtensionFilter("Jar File", "jar"), "INPUTFILE", "HTMLJAR");
			}
		});

		JLabel lblNewLabel_32 = new JLabel("Pre Execute Batch File");
		inputPanel.add(lblNewLabel_32, "cell 0 4");

		JTextField runBatchFile = new JTextField(mainConfig.getContent("INPUTFILE", "PREBAT"));
		inputPanel.add(runBatchFile, "flowx,cell 2 4,growx");
		htmlJarPath.setColumns(10);

		JButton runBatchBtn = new JButton("Browse");
		inputPanel.add(runBatchBtn, "cell 2 4");
		runBatchBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showFileChooser(runBatchFile, JFileChooser.FILES_ONLY, new FileNameExtensionFilter("Windows Batch", "bat"), "INPUTFILE", "PREBAT");
			}
		});

		JLabel lblNewLabel_33 = new JLabel("Ignore File(s)");
		inputPanel.add(lblNewLabel_33, "cell 0 5");

		JTextField ignoreFile = new JTextField(mainConfig.getContent("INPUTFILE", "IGNFIL"));
		inputPanel.add(ignoreFile, "flowx,cell 2 5,growx");
		htmlJarPath.setColumns(10);

		JButton ignoreFileBtn = new JButton("Browse");
		inputPanel.add(ignoreFileBtn, "cell 2 5");
		ignoreFileBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showFileChooser(ignoreFile, JFileChooser.FILES_ONLY, new FileNameExtensionFilter("Text File", "txt"), "INPUTFILE", "IGNFIL");
			}
		});

		JLabel lblNewLabel_34 = new JLabel("Post Execute Batch File");
		inputPanel.add(lblNewLabel_34, "cell 0 6");

		JTextField runPBatchFile = new JTextField(mainConfig.getContent("INPUTFILE", "POSTBAT"));
		inputPanel.add(runPBatchFile, "flowx,cell 2 6,growx");
		htmlJarPath.setColumns(10);

		JButton runBatchPBtn = new JButton("Browse");
		inputPanel.add(runBatchPBtn, "cell 2 6");
		runBatchPBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showFileChooser(runPBatchFile, JFileChooser.FILES_ONLY, new FileNameExtensionFilter("Windows Batch", "bat"), "INPUTFILE", "POSTBAT");
			}
		});

		JPanel optPanel = new JPanel();
		springLayout.putConstraint(SpringLayout.NORTH, optPanel, 15, SpringLayout.SOUTH, inputPanel);
		// Starts 15 pixels below the input panel and ends 57 below it, giving a 42-pixel options
		// strip.
		springLayout.putConstraint(SpringLayout.SOUTH, optPanel, 57, SpringLayout.SOUTH, inputPanel);
		optPanel.setBackground(new Color(248, 248, 255));
		springLayout.putConstraint(SpringLayout.WEST, optPanel, 0, SpringLayout.WEST, getContentPane());
		springLayout.putConstraint(SpringLayout.EAST, optPanel, 454, SpringLayout.EAST, getContentPane());
		getContentPane().add(optPanel);
		optPanel.setLayout(new MigLayout("", "[][][][][][][][][][grow]", "[][][][][][]"));

		JCheckBox recursiveCBX = new JCheckBox("Include Sub Folder");
		recursiveCBX.setBackground(new Color(248, 248, 255));
		// These hard-coded defaults are overwritten by setCheckBoxState at the end of the
		// constructor.
		recursiveCBX.setSelected(true);
		optPanel.add(recursiveCBX, "cell 0 0");

		JCheckBox jsCBX = new JCheckBox("JS");
		jsCBX.setSelected(true);
		jsCBX.setBackground(new Color(248, 248, 255));
		optPanel.add(jsCBX, "cell 1 0");

		JCheckBox cssCBX = new JCheckBox("CSS");
		cssCBX.setSelected(true);
		cssCBX.setBackground(new Color(248, 248, 255));
		optPanel.add(cssCBX, "cell 2 0");

		JCheckBox htmlCBX = new JCheckBox("HTML");
		htmlCBX.setSelected(true);
		htmlCBX.setBackground(new Color(248, 248, 255));
		optPanel.add(htmlCBX, "cell 3 0");

		JCheckBox imgCBX = new JCheckBox("Images ");
		imgCBX.setBackground(new Color(248, 248, 255));
		optPanel.add(imgCBX, "cell 4 0");

		btnStart = new JButton("Start");
		optPanel.add(btnStart, "cell 6 0");

		MainFrame myFrame = this;
		// "Start" launches a run and "Stop" requests one to end. In "Wait" clicks are ignored
		// until clearThread sets the text back to "Start".
		btnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (btnStart.getText().equals("Start")) {
					btnStart.setText("Stop");
					jTextArea.setText("");
					compress = new Compress(myFrame);
					newThread = new Thread(compress);
					newThread.start();
				} else if (btnStart.getText().equals("Stop")) {
					compress.canProceed = false;
					btnStart.setText("Wait");
					newThread.interrupt();
				}
			}
		});

		JLabel lblNewLabel_4 = new JLabel("    ");
		optPanel.add(lblNewLabel_4, "cell 7 0");

		JButton btnClear = new JButton("Clear");
		optPanel.add(btnClear, "cell 8 0");

		btnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jTextArea.setText("");
				// Only the display is reset; a run in progress and the saved config are
				// unaffected.
				fileCount.setText(" Status:");
			}
		});

		JLabel lblNewLabel_3 = new JLabel("    ");
		optPanel.add(lblNewLabel_3, "flowx,cell 9 0,growx");

		JPanel panel = new JPanel();
		panel.setBackground(Color.WHITE);
		// Log panel fills the space from 6 pixels below the options strip to the bottom edge.
		springLayout.putConstraint(SpringLayout.NORTH, panel, 6, SpringLayout.SOUTH, optPanel);
		springLayout.putConstraint(SpringLayout.SOUTH, panel, 0, SpringLayout.SOUTH, getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, panel, 0, SpringLayout.WEST, getContentPane());
		springLayout.putConstraint(SpringLayout.EAST, panel, 0, SpringLayout.EAST, inputPanel);
		getContentPane().add(panel);
		panel.setLayout(new BorderLayout(0, 0));
		
				jTextArea = new JTextArea();
				
						JScrollPane scrollPane = new JScrollPane(jTextArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
								ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
						scrollPane.setOpaque(true);
						scrollPane.getViewport().setBackground(Color.white);
						panel.add(scrollPane);
						
								fileCount = new JLabel(" Status:");
								panel.add(fileCount, BorderLayout.NORTH);

		// Typed edits are saved on focus loss only for these three fields; the other path fields
		// reach the config through their Browse dialogs.
		addJTextFieldChangeEvent(inputFilePath, "INPUTFILE", "INDIR");
		addJTextFieldChangeEvent(outFilePath, "INPUTFILE", "OUTDIR");
		addJTextFieldChangeEvent(jarPath, "INPUTFILE", "YUIJAR");

		// The "Include Sub Folder" box maps to the ALL key and the type boxes to JS, CSS, HTML and
		// IMG under INPUTOPT.
		setCheckBoxState("INPUTOPT", "ALL", recursiveCBX);
		setCheckBoxState("INPUTOPT", "JS", jsCBX);
		setCheckBoxState("INPUTOPT", "CSS", cssCBX);
		setCheckBoxState("INPUTOPT", "HTML", htmlCBX);
		setCheckBoxState("INPUTOPT", "IMG", imgCBX);
	}

}
