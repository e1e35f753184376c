/*
 * Configures and drives a C2000 flash programmer, either through an SWT window or, with the -s
 * option, from the command line. main parses single-letter options and, for the window, calls run.
 * run loads saved settings from a properties file in the home folder, reads the target definitions
 * from targets.xml into targetMap, builds the widgets and passes the chosen target, keys, sector
 * mask and hex file to a C2000Programmer. The default* fields hold the current choices; the widget
 * listeners and the properties file share them, and saveProperties writes them back after the
 * window closes. Console mode reads one target directly from targets.xml.
 */
package meldatro.tools;

import meldatro.link.SerialPortManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Target-configuration with parameters/data
 * stored in targets.xml file.
 * Runs also in console-only mode.
 * Can be bootloaded.
 */

public class C2000ProgApp {
	
	// maximum number of flash sectors
	// of supported DSPs
	static final int MAX_FLASH_SECTORS = 10;
	
	/**
	 * Created by loadProperties and reused by saveProperties, so loadProperties must run first;
	 * keys other than the ones set here survive a load/save round trip.
	 */
	private Properties props;
	/**
	 * The default* fields are the live settings: loaded from the properties file, changed by the
	 * widget listeners and saved again on exit.
	 */
	private String defaultCom;
	private String defaultDSP;
	/**
	 * Bit k set means flash sector k is to be erased; stored in the file as hex, so a mask of 31
	 * is written as "1f".
	 */
	private int defaultSectors;
	private boolean defaultAppendCRC;
	private boolean defaultAutoSector;
	/**
	 * Always eight text fields once run has built the window; only the first getNumOfKeys() of
	 * them are enabled and read.
	 */
	private Text keyEdit[];
	private Button sectButton[];
	private Button appendCRC;
	private Button autoSector;
	private Combo portCombo;
	private Combo targetCombo;
	private String[] targetOptions;
	/**
	 * Maps each target's <name> text to the ProgrammingInfo read from its element; a later entry
	 * with the same name replaces an earlier one.
	 */
	private Map targetMap;
	/**
	 * Shared by the Program button and the Bootload menu item, so a bootload clears its
	 * programming info before setting its own values.
	 */
	private C2000Programmer progr;
	
	
	/**
	 * Opens up the targets.xml file.
	 * Stores the readed target specs
	 * internaly in {@link #targetMap}.
	 * @param addrBase URL of the directory containing targets.xml.
	 * @return true on success.
	 */
	public boolean loadTargets(URL addrBase) {
		SAXBuilder builder;
		Element properties;
		Element current;
		String name;
		List elementList;
		URL addr;
		
		// Both collections are reset first, so a failed or empty load leaves an empty target list
		// rather than stale entries.
		builder = new SAXBuilder();
		targetMap = new HashMap();
		targetOptions = new String[0];
		try {
			// The file name is appended to the URL text, so addrBase must not already end with a
			// slash to avoid a doubled separator.
			addr = new URL(addrBase.toString() + "/targets.xml");
			properties = builder.build(addr.openStream()).getRootElement();
			elementList = properties.getChildren();
			for (int k=0; k<elementList.size(); k++) {
				 current = (Element) elementList.get(k);
				 // A NumberFormatException while reading one target only skips that target; the
				 // remaining elements are still read.
				 try {
				 	name = current.getChild("name").getText();
					C2000Programmer.ProgrammingInfo progInfo = (new C2000Programmer()).new ProgrammingInfo();
					progInfo.readXML(current, addrBase);
					targetMap.put(name, progInfo);
				 } catch (NumberFormatException e) {
					ApplicationOutput.println("NumberFormatException");
				 }
			}
			
			if (targetMap.size() == 0) {
				return false;
			} else {
				// The key set is copied into an array and sorted without regard to case, giving
				// the order shown in the target combo; e.g. "f2810" sorts before "F2812".
				targetOptions = new String[targetMap.size()];
				int k = 0;
				for (Iterator i = targetMap.keySet().iterator(); i.hasNext(); ) {
					targetOptions[k] = (String) i.next();
					k++;
				}
				Arrays.sort(targetOptions, String.CASE_INSENSITIVE_ORDER);
				return true;
			}
		} catch (JDOMException e) {
			System.out.println("JDOM Exception loading targets!");
			System.exit(1);
		} catch (IOException e) {
			System.out.println("IOException loading targets!");
			System.exit(1);
		}
		return false;
	}

	/**
	 * Load runtime-properties from a file.
	 * Stored in the user's home directory.
	 */
	public void loadProperties() {
		String sec = null;
		String appCRC = null;
		String autoSec = null;
	
	
		props = new Properties();
		// A missing file lands in the FileNotFoundException branch, which must stay before the
		// IOException branch because it is a subclass; either way the defaults below still apply.
		try {
			// The file is in the user's home folder; every save and load uses this same name.
			FileInputStream in = new FileInputStream(System.getProperty("user.home") + File.separator + "C2000Prog.properties");
			try {
				props.load(in);
			} finally {
				in.close();
			}
			defaultCom = props.getProperty("portName");
			defaultDSP = props.getProperty("DSPName");
			sec = props.getProperty("sectors");
			appCRC = props.getProperty("appendCRC");
			autoSec = props.getProperty("autoSector");
			ApplicationOutput.println("Read: user.dir " + props.getProperty("user.dir"));
			// The saved working directory is restored as the user.dir system property; a file that
			// lacks this key keeps the current one.
			System.setProperty("user.dir", props.getProperty("user.dir", System.getProperty("user.dir")));
			ApplicationOutput.println("Current: user.dir " + System.getProperty("user.dir"));
		} catch (FileNotFoundException e) {
			System.err.println(e);
		} catch (IOException e) {
		      System.err.println(e);
		}
		// After a missing file or a missing key, every default is non-null: empty strings for port
		// and DSP, zero for the mask and false for both options.
		if (defaultDSP == null) defaultDSP = "";
		if (defaultCom == null) defaultCom = "";
		if (sec == null) {
			defaultSectors = 0;
		} else {
			try {
				// The mask is parsed as hex to match saveProperties; "1f" gives 31, selecting
				// sectors 0 to 4, and unparsable text falls back to 0.
				defaultSectors = Integer.parseInt(sec, 16);
			} catch (NumberFormatException e) {
				defaultSectors = 0;
			}
		}
		if (appCRC == null) {
			defaultAppendCRC = false;
		} else {
			// Only the exact lowercase text "true" enables an option; "TRUE" or "yes" count as
			// false.
			defaultAppendCRC = appCRC.equals("true");
		}
		if (autoSec == null) {
			defaultAutoSector = false;
		} else {
			defaultAutoSector = autoSec.equals("true");
		}
	}

	/**
	 * Save runtime-properties in a file.
	 * Stored in the user's home directory.
	 */
	public void saveProperties() {
		FileOutputStream out = null;
		Properties props;
	      
		// Writes into the instance properties, so this needs loadProperties to have created them
		// first, as run does.
		props = this.props;
		if (defaultCom != null) props.put("portName", defaultCom);
		if (defaultDSP != null) props.put("DSPName", defaultDSP);
		// Stored as hex so that loadProperties can read it back with radix 16; e.g. 5 (sectors 0
		// and 2) is written as "5".
		props.put("sectors", Integer.toHexString(defaultSectors));
		if (defaultAppendCRC) {
			props.put("appendCRC", "true");
		} else {
			props.put("appendCRC", "false");
		}
		if (defaultAutoSector) {
			props.put("autoSector", "true");
		} else {
			props.put("autoSector", "false");
		}
		ApplicationOutput.println("Current: user.dir " + System.getProperty("user.dir"));
		// The current working directory is stored, so the next loadProperties restores it as the
		// user.dir system property.
		props.put("user.dir", System.getProperty("user.dir"));
		try {
			out = new FileOutputStream(System.getProperty("user.home") + File.separator + "C2000Prog.properties");
			try {
				// A failure while writing is only printed to standard error; the settings are then
				// lost for the next start.
				props.save(out, "C2000Prog poperties");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			System.err.println(e);
		}
	}

	/**
	 * Enables as many key fields as the selected target uses.
	 */
	public void updateKeyMask() {
		String text;
		C2000Programmer.TargetSpecs specs;
		int numKeys;
		
		text = targetCombo.getText();
		// An unknown or empty target name gives null, which leaves numKeys at 0 and disables all
		// eight fields.
		specs = (C2000Programmer.TargetSpecs) targetMap.get(text);
		numKeys = 0;
		if (specs != null) numKeys = specs.getNumOfKeys();
		// Fields are only enabled or disabled; their text is kept, so values typed for an earlier
		// target reappear when the field is enabled again.
		for (int k=0; k<8; k++) {
			if (k<numKeys) {
				keyEdit[k].setEnabled(true);
			} else {
				keyEdit[k].setEnabled(false);
			}
		}
	}

	/**
	 * Enables the checksum option if the selected target supports it.
	 */
	public void updateCRCGen() {
		String text;
		C2000Programmer.TargetSpecs specs;
		
		text = targetCombo.getText();
		specs = (C2000Programmer.TargetSpecs) targetMap.get(text);
		// The checkbox is disabled for an unknown target or one without CRC configuration, but its
		// selection and defaultAppendCRC are left as they are.
		if (specs == null) {
			appendCRC.setEnabled(false);
		} else if (specs.isCRCConfigured()) {
			appendCRC.setEnabled(true);
		} else {
			appendCRC.setEnabled(false);
		}
	}


	/**
	 * Enables the checkboxes for sectors the selected target has, and only while smart sector
	 * selection is off. For every other box it clears both the checkbox and its bit in
	 * defaultSectors, so with a four-sector target a mask of 0x3F becomes 0x0F, and turning smart
	 * selection on drops the mask to 0.
	 */
	public void updateSectorMask() {
		String text;
		C2000Programmer.TargetSpecs specs;
		int sectNum;
		
		sectNum = 0;
		text = targetCombo.getText();
		specs = (C2000Programmer.TargetSpecs) targetMap.get(text);
		if (specs != null) sectNum = specs.getNumOfSectors();
		
		for (int k=0; k<MAX_FLASH_SECTORS; k++) {
			if (k<sectNum &&
				!defaultAutoSector) {
				sectButton[k].setEnabled(true);
			} else {
				sectButton[k].setEnabled(false);
				// A cleared box leaves the mask too, so only the boxes shown checked are erased.
				sectButton[k].setSelection(false);
				defaultSectors &= ~(1<<k);
			}
		}
	}
	
	
	/**
	 * Brings the three target-dependent widget groups in line with the current target; the calls
	 * don't depend on each other, but all widgets must already exist.
	 */
	public void updateAllWidgets() {
		updateKeyMask();
		updateSectorMask();
		updateCRCGen();
	}
	
	
	/**
	 * Builds and runs the graphical user interface.
	 * @param baseURL root directory (contains the doc folder)
	 * @param targetsURL directory containing targets.xml
	 */
	public void run(final URL baseURL, URL targetsURL) {
		// Shared by the program dialog and the bootload dialog so that both offer only .hex files.
		String hexFilter[] = {"*.hex"};
		progr = new C2000Programmer();
		// Properties are loaded before the widgets are built because the saved port, target, mask
		// and options choose the widgets' initial state.
		loadProperties();
		loadTargets(targetsURL);

		final Display display = new Display();
		final Shell shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("TI C2000 (TM) Programmer");

		Menu menuBar = new Menu(shell, SWT.BAR);
		MenuItem cascadeItem = new MenuItem(menuBar, SWT.CASCADE);
		cascadeItem.setText("Special");
		Menu submenu = new Menu(menuBar);

		cascadeItem.setMenu(submenu);
		MenuItem bootloader = new MenuItem(submenu, SWT.NONE);
		bootloader.setText("Bootload 28x");
		// Bootloads a chosen hex file on a 28x device at a fixed 38400 baud, with the same file as
		// both boot and load file. Clearing the programming info first keeps settings of a
		// previously programmed target out of this run.
		bootloader.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog dlg = new FileDialog(shell, SWT.OPEN);
				dlg.setFilterExtensions(hexFilter);
				String fn = dlg.open();
				if (fn != null) {
					File file = new File(fn);
					if (file.exists()) {
						progr.clearProgrammingInfo();
						progr.getProgrammingInfo().setBootBaud(38400);
						progr.getProgrammingInfo().setBootFileURL(string2URL(fn));
						progr.getProgrammingInfo().setLoadFileURL(string2URL(fn));
						progr.getProgrammingInfo().setBootloaderClass("meldatro.tools.BootLoader28xx");
						// The port shown in the combo also becomes the saved default.
						defaultCom = portCombo.getText();
						progr.bootloadInWindow(defaultCom, "Bootloading...", shell);
					}
				}
			}
		});
		new MenuItem(submenu, SWT.SEPARATOR);
		MenuItem about = new MenuItem(submenu, SWT.NONE);
		about.setText("About");
		about.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TextDialog dlg = new TextDialog(shell);
				dlg.open("About C2oooProg", "Running on JRE " + System.getProperty("java.version") + " with MeldaTro " + CSUtils.getVersion(), baseURL.toString() + "/doc/about.txt");
			}
		});
		
		MenuItem help = new MenuItem(submenu, SWT.NONE);
		help.setText("Help");
		help.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The help PDF path is built from the URL path of the root directory and opened
				// with the program the platform associates with it.
				Program.launch(baseURL.getPath() + "/doc/help.pdf");
			}
		});		
		
		new MenuItem(submenu, SWT.SEPARATOR);
		MenuItem QuitItem = new MenuItem(submenu, SWT.NONE);
		QuitItem.setText("Quit");
		QuitItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		shell.setMenuBar(menuBar);
		
		
		
		shell.setLayout(new RowLayout());
		Composite topComposite = new Composite(shell, SWT.NONE);
		topComposite.setLayout(new GridLayout(1, false));

		// The window is a single column: picture, settings panel, then the push-button row.
		Composite c1 = new Composite(topComposite, SWT.BORDER);
		c1.setLayout(new FillLayout());
		
		// draw image
		Image image = new Image(shell.getDisplay(), progr.getClass().getResourceAsStream("images/ProgrammerPict.png"));
		Label lab = new Label(c1, SWT.NONE);
		lab.setImage(image);

		Composite c2 = new Composite(topComposite, SWT.BORDER);
		c2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		c2.setLayout(new GridLayout(1, false));
		Composite c3 = new Composite(c2, SWT.NONE);
		c3.setLayout(new RowLayout(SWT.VERTICAL));
		Label portLabel = new Label(c3, SWT.NONE);
		portLabel.setText("Port:");
		final Composite portComposite = new Composite(c3, SWT.NONE);
		portComposite.setLayout(new RowLayout(SWT.HORIZONTAL));
		portCombo = new Combo(portComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		portCombo.setToolTipText("RS-232 Communication Port.");
		// Until Scan Ports is used the combo holds only the saved port name, which is an empty
		// string on a first start.
		String[] poss = new String[1];
		poss[0] = defaultCom;
		portCombo.setItems(poss);
		portCombo.select(0);
		portCombo.addSelectionListener(new SelectionAdapter () {
			public void widgetSelected(SelectionEvent event) {
				defaultCom = portCombo.getText();
			}
		});
		final Button scanPortsButton = new Button(portComposite, SWT.PUSH);
		scanPortsButton.setText("Scan Ports");
		scanPortsButton.setToolTipText("Discover all serial ports (may take a while)");
		scanPortsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Scanning replaces the list; the saved port stays selected if it was found,
				// otherwise the first port is chosen. The combo and its composite are packed again
				// to fit the new entries.
				String[] specs = SerialPortManager.getSerialPortIdentifiers();
				portCombo.setItems(specs);
				int select = 0;
				for (int k=0; k<specs.length; k++) {
					if (specs[k].equals(defaultCom)) {
						select = k;
						break;
					}
				}
				portCombo.select(select);
				portCombo.pack();
				portComposite.pack();
			}
		});

		Label targetLabel = new Label(c3, SWT.NONE);
		targetLabel.setText("Target:");
		targetCombo = new Combo(c3, SWT.DROP_DOWN | SWT.READ_ONLY);
		if (targetOptions != null) targetCombo.setItems(targetOptions);
		// Preselects the saved target if it is still defined in targets.xml, else the first entry
		// in sorted order.
		int sel = 0;
		for (int i=0; i<targetOptions.length; i++) {
			if (targetOptions[i].equals(defaultDSP)) {
				sel = i;
				break;
			}
		}
		targetCombo.select(sel);
		targetCombo.setToolTipText("DSP and Clock Selection.");
		targetCombo.addSelectionListener(new SelectionAdapter () {
			public void widgetSelected(SelectionEvent event) {
				// The chosen target becomes the saved default, and every target-dependent widget
				// group is updated.
				defaultDSP = targetCombo.getText();
				updateKeyMask();
				updateSectorMask();
				updateCRCGen();
			}
		});
		
		Label separator = new Label(c2, SWT.SEPARATOR|SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label secLabel = new Label(c2, SWT.NONE);
		secLabel.setText("Code Security:");
		
		Composite c5 = new Composite(c2, SWT.NONE);
		c5.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Four columns hold two label/field pairs per row, so the eight keys take four rows.
		GridLayout layout = new GridLayout(4, false);
		layout.makeColumnsEqualWidth = true;
		c5.setLayout(layout);
		keyEdit = new Text[8];
		Label keyLabels[] = new Label[8];
		for (int k=0; k<8; k++) {
			keyLabels[k] = new Label(c5, SWT.RIGHT);
			keyLabels[k].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			keyLabels[k].setText("Key " + Integer.toString(k+1) + ":");
			keyEdit[k] = new Text(c5, SWT.BORDER);
			keyEdit[k].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// Each key field starts as FFFF for every run; key values aren't saved in the
			// properties file.
			keyEdit[k].setText("FFFF");
			keyEdit[k].setToolTipText("CSM-Key #" + (k+1)); 
		}
		
		Label separator2 = new Label(c2, SWT.SEPARATOR|SWT.HORIZONTAL);
		separator2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite c6 = new Composite(c2, SWT.NONE);
		c6.setLayout(new RowLayout(SWT.VERTICAL));
		Label sectLabel = new Label(c6, SWT.NONE);
		sectLabel.setText("Flash Sectors to be Erased:");
		Composite c7 = new Composite(c6, SWT.NONE);
		// One column per sector, so the rows below are the numbers 0..9, the checkboxes, then the
		// letters A..J.
		GridLayout gridLayout = new GridLayout(MAX_FLASH_SECTORS, false);
		gridLayout.makeColumnsEqualWidth = true;
		c7.setLayout(gridLayout);
		
		for (int k=0; k<MAX_FLASH_SECTORS; k++) {
			Label l = new Label(c7, SWT.CENTER);
			l.setText(Integer.toString(k));
		}
		sectButton = new Button[MAX_FLASH_SECTORS];
		for (int i=0; i<MAX_FLASH_SECTORS; i++) {
			sectButton[i] = new Button(c7, SWT.CHECK);
			sectButton[i].addSelectionListener(new SelectionAdapter () {
				public void widgetSelected(SelectionEvent event) {
					// The mask is rebuilt from all checkboxes on every click rather than toggling
					// a bit; with boxes 0 and 2 checked it becomes 1 + 4 = 5.
					defaultSectors = 0;
					for (int k=0; k<MAX_FLASH_SECTORS; k++) {
						if (sectButton[k].getSelection()) {
							defaultSectors += 1<<k;
						}
					}
					ApplicationOutput.println("Mask: " + defaultSectors);
				}
			});
			// The saved mask sets the initial checks; boxes beyond the target's sector count are
			// cleared again by updateAllWidgets.
			if ((defaultSectors & (1<<i)) != 0) {
				sectButton[i].setSelection(true);
			}
		}
		for (int k=0; k<MAX_FLASH_SECTORS; k++) {
			Label l = new Label(c7, SWT.CENTER);
			l.setText(Character.toString((char) (k+'A')));
		}
		autoSector = new Button(c6, SWT.CHECK);
		autoSector.setText("Smart Sector Selection");
		autoSector.setToolTipText("Automatically determine which sectors need to be erased.");
		autoSector.addSelectionListener(new SelectionAdapter () {
			public void widgetSelected(SelectionEvent event) {
				// Turning smart selection on clears and disables all sector boxes through
				// updateSectorMask; turning it off re-enables the ones the target has, unchecked.
				defaultAutoSector = autoSector.getSelection();
				updateSectorMask();
			}
		});
		if (defaultAutoSector == true) {
			autoSector.setSelection(true);
		}

		Label separator3 = new Label(c2, SWT.SEPARATOR|SWT.HORIZONTAL);
		separator3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite c8 = new Composite(c2, SWT.NONE);
		c8.setLayout(new RowLayout(SWT.VERTICAL));
		appendCRC = new Button(c8, SWT.CHECK);
		appendCRC.setText("Append Checksum");
		appendCRC.setToolTipText("Create and program 32-bit Checksum (CRC).");
		appendCRC.addSelectionListener(new SelectionAdapter () {
			public void widgetSelected(SelectionEvent event) {
				defaultAppendCRC = appendCRC.getSelection();
			}
		});
		if (defaultAppendCRC == true) {
			appendCRC.setSelection(true);
		}
		
		// push buttons
		Composite c9 = new Composite(topComposite, SWT.BORDER);
		c9.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		c9.setLayout(new FillLayout());
		Button programButton = new Button(c9, SWT.PUSH);
		programButton.setText("Program");
		programButton.setToolTipText("Bootload Kernel, Erase and Program Flash.");
		// Without any target loaded there is nothing to configure, so programming can't be
		// started.
		if (targetOptions.length == 0) {
			programButton.setEnabled(false);
		}
		programButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					String key;
					String fn;
					int expNum;
					int keys[];
					C2000Programmer.ProgrammingInfo progInfo;

					defaultCom = portCombo.getText();
					defaultDSP = targetCombo.getText();
					
					// Looks up the target by the combo text; if configureTarget rejects it, the
					// click does nothing further.
					progInfo = (C2000Programmer.ProgrammingInfo) targetMap.get(defaultDSP);
					if (progr.configureTarget(progInfo)) {
						expNum = progr.getProgrammingInfo().getNumOfKeys();
						keys = new int[expNum];
						// Only the first expNum fields are read, each as hex; text such as "12G4"
						// throws the NumberFormatException shown in the message box below.
						for (int k=0; k<expNum; k++) {
							key = keyEdit[k].getText();
							keys[k] = Integer.parseInt(key, 16);
						}
						progr.getProgrammingInfo().setKeys(keys);
						// The mask is passed even with smart selection on; in that case
						// updateSectorMask has already reduced it to 0.
						progr.getProgrammingInfo().setSectorsMask(defaultSectors);
						
						FileDialog dlg = new FileDialog(shell, SWT.OPEN);
						dlg.setFilterExtensions(hexFilter);
						fn = dlg.open();
						if (fn != null) {
							File file = new File(fn);
							if (file.exists()) {
								progr.getProgrammingInfo().setLoadFileURL(string2URL(fn));
								progr.getProgrammingInfo().enableAutoSector(defaultAutoSector);
								progr.getProgrammingInfo().enableCRCWrite(defaultAppendCRC);
								progr.programInWindow(defaultCom, "Programming...", shell);
							}
						}
					}
				} catch (NumberFormatException dummy) {
					MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					mb.setText("Error!");
					mb.setMessage("Key number format exception.");
					mb.open();
				}
			}
		});
		// Runs once after all widgets exist so that the key, sector and CRC states match the
		// preselected target.
		updateAllWidgets();

		shell.pack();
		shell.open();
		// Standard SWT event loop; it returns only after the shell is closed via Quit or the title
		// bar.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		image.dispose();
		display.dispose();
		// Settings are saved after the display is disposed, using the default* fields that the
		// listeners kept current.
		saveProperties();
		ApplicationOutput.println("DONE.");
	}

	/**
	 * Turns text into a URL, first as written and, if that fails, with "file:" in front, so
	 * "./targets" becomes "file:./targets". A string that fails both ways gives null.
	 */
	public static URL string2URL(String string) {
		URL url = null;
		try {
			url = new URL(string);
		} catch (IOException e) {
			try {
				url = new URL("file:".concat(string)); 
			} catch (IOException ie) {
			}
		}
		return url;
	}
	
	
	/**
	 * Main method with optional command-line parameters:
	 *     -t=dir  directory containing targets.xml
	 *     -s      run in console only mode (super quiet)
	 *     -d=name target name
	 *     -h=file path to the hex file to be loaded
	 *     -c      append checksum
	 *     -p=port COM port
	 *     -k=keys comma-separated hex keys
	 *     -m=mask hex sectors mask (0 or empty: smart sector selection)
	 *     -r=dir  root directory
	 * Without -s the graphical user interface is started.
	 */
	public static void main(String[] args) {
		String targetsFile;
		String rootDirectory;
		
		String valueFilter; // string for value-type
		String flagFilter;	// string for flag-type
		String flag;
		String valueStr;
		
		boolean runGUI;

		int parampos;
		Matcher m;
		String optHexFile;
		String optCOM;
		boolean optChecksum;
		String optTarget;
		String optKeys;
		String optSectors;
		
		rootDirectory = ".";
		targetsFile = "./targets";
		optCOM = "COM1";
		optChecksum = false;
		optTarget = "";
		optHexFile = "";
		optKeys = "";
		optSectors = "";
		
		runGUI = true; // default: graphical user interface
		valueFilter = "-([a-z]{1})=(.*)";
		flagFilter = "-([a-z]{1})";
		
		
		System.out.println("C2oooProg (c) toolvendor.example");
		System.out.print("    running with JRE-version ");
		System.out.println(System.getProperty("java.version"));
		System.out.println("    MeldaTro core " + CSUtils.getVersion());
		System.out.println();

		// Each argument is first tried as "-x=value" and then as a bare "-x"; since find is used,
		// the match may start anywhere in the argument. A value given to -s or -c is ignored, a
		// bare -t or -d sets an empty value, and unknown letters are skipped.
		for (parampos=0; parampos<args.length; parampos++) {
			Pattern p = Pattern.compile(valueFilter);
			m = p.matcher(args[parampos]);
			flag = "";
			valueStr = "";
			if (m.find()) {
				flag = m.group(1);
				valueStr = m.group(2);
			} else {
				p = Pattern.compile(flagFilter);
				m = p.matcher(args[parampos]);
				if (m.find()) {
					flag = m.group(1);
				}
			}
			if (flag.equals("t")) {		// targets directory
				targetsFile = valueStr;
			} else if (flag.equals("s")) {	// super quiet
				runGUI = false;
			} else if (flag.equals("d")) {	// target name
				optTarget = valueStr;
			} else if (flag.equals("h")) {	// hexfile name
				optHexFile = valueStr;
			} else if (flag.equals("c")) {	// append checksum
				optChecksum = true;
			} else if (flag.equals("p")) {	// COM port
				optCOM = valueStr;
			} else if (flag.equals("k")) {	// keys
				optKeys = valueStr;
			} else if (flag.equals("m")) {	// sector mask 
				optSectors = valueStr;
			} else if (flag.equals("r")) {	// root directory
				rootDirectory = valueStr;
			}
		}
		
		URL targetsFileURL = string2URL(targetsFile);
		URL rootURL = string2URL(rootDirectory);
		if (runGUI) {
			new C2000ProgApp().run(rootURL, targetsFileURL);
		} else {
			try {
				ApplicationOutput.superquiet = true;
				// Console mode writes nothing through ApplicationOutput and needs an existing hex
				// file; a missing one exits with status 1.
				File file = new File(optHexFile);
				if (!file.exists()) {
					System.out.println("File not found: " + optHexFile);
					System.exit(1);
				}
				C2000Programmer.ProgrammingInfo progInfo = (new C2000Programmer()).new ProgrammingInfo();
				URL addr = string2URL(targetsFile.concat("/targets.xml"));
				List elementList =  (new SAXBuilder()).build(addr.openStream()).getRootElement().getChildren();
				boolean found = false;
				// Unlike loadTargets, only the first element whose name exactly equals the -d
				// value is read; other targets are never parsed.
				for (int k=0; k<elementList.size(); k++) {
					Element current = (Element) elementList.get(k);
					String name = current.getChild("name").getText();
					if (name.equals(optTarget)) {
						progInfo.readXML(current, targetsFileURL);
						found = true;
						break;
					}
				}
				if (!found) {
					System.out.println("No such target defined: " + optTarget);
					System.exit(1);
				} else {
					C2000Programmer progr = new C2000Programmer();
					if (progr.configureTarget(progInfo)) {
						// An empty or zero -m selects smart sector selection; e.g. "-m=7" erases
						// sectors 0, 1 and 2 with smart selection off.
						if (optSectors.equals("")) {
							progr.getProgrammingInfo().setSectorsMask(0);
							progr.getProgrammingInfo().enableAutoSector(true);
						} else {
							int sectorsMask = Integer.parseInt(optSectors, 16);
							if (sectorsMask == 0) {
								progr.getProgrammingInfo().enableAutoSector(true);
							} else {
								progr.getProgrammingInfo().enableAutoSector(false);
							}
							progr.getProgrammingInfo().setSectorsMask(sectorsMask);
						}
						progr.getProgrammingInfo().enableCRCWrite(optChecksum);
						
						URL loadFileURL = string2URL(optHexFile);
						progr.getProgrammingInfo().setLoadFileURL(loadFileURL);
						
						int n = progr.getProgrammingInfo().getNumOfKeys();
						int keys[] = new int[n];
						// Without -k every key is 0xffff; otherwise the comma-separated hex count
						// must equal the target's key count, e.g. "-k=1234,ABCD" for a two-key
						// target.
						if (optKeys.equals("")) {
							for (int k=0; k<n; k++) {
								keys[k] = 0xffff;
							}
						} else {
							StringTokenizer st = new StringTokenizer(optKeys, ",");
							int count = st.countTokens();
							if (count != n) {
								System.out.println("Number of keys does not match!");
								System.exit(1);
							} else {
								for (int k=0; k<count; k++) {
									keys[k] = Integer.parseInt(st.nextToken(), 16);
								}
							}
						}
						progr.getProgrammingInfo().setKeys(keys);
						// The exit status reports the programming result: 0 on success, 1 on
						// failure.
						if (progr.program(optCOM)) {
							System.exit(0);
						} else {
							System.exit(1);
						}
					} else {
						System.out.println("Unable to configure target!");
						System.exit(1);
					}
				}
			} catch (NumberFormatException e) {
				System.out.println("NumberFormatException");
			} catch (IOException e) {
				System.out.println("IOException");
			} catch (JDOMException e) {
			}
		}
		// Reached after the window closes or after a caught console error; both end the process
		// with status 1.
		System.exit(1);
	}
}
