/*
 * Builds an SWT settings panel for flashing a C2000 target over a serial port, then runs the
 * programming step with those settings. configure reads target specs from targets.xml under a base
 * URL into targetMap and collects serial port names. createContents then loads saved values from
 * propMap into the default fields and builds the path, target/port and sector/checksum sections.
 * Widget listeners write into those shared fields, getUpdatedPropMap copies them back into propMap
 * as strings, and program reads propMap again to configure a C2000Programmer, pick a .hex file and
 * program it. main wires these into a standalone test window.
 */
package meldatro.tools;

import gnu.io.CommPortIdentifier;

import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Contains all code required by a plugin.
 * Is used by plugin code and an independent testing application.
 */

public class FlasherPluginHelper {

	/**
	 * Number of sector checkboxes; bit i of defaultSectors stands for box i, so the mask uses bits
	 * 0 to 9 (at most 0x3FF).
	 */
	final static int MAX_FLASH_SECTORS = 10;

	//Widgets and the variables that they modify 

	private C2000Programmer progr;
	private String[] targetNames;
	private String[] portNames;
	private Combo targetCombo;
	private Combo portCombo;
	/**
	 * String-keyed settings shared with the caller: TARGET, PORT, SECTORS_SEL (a hex mask),
	 * AUTO_SECTOR and APPEND_CRC (the text "true" or "false").
	 */
	private Map propMap;
	/**
	 * Maps each target name to the specs parsed by configure; read on every target change and by
	 * program.
	 */
	Map targetMap;
	URL baseURL;

	/**
	 * Working values between propMap and the widgets: filled by applyProperties, changed by
	 * listeners and written back by getUpdatedPropMap.
	 */
	int  defaultSectors;
	boolean  defaultAppendCRC;
	boolean  defaultAutoSector;
	String defaultTarget;
	String defaultPort;

	Button[] sectButton;
	Button appendCRC;
	Button autoSector;

	
	private static final String[] hexFileExtensions = {"*.hex"};
	private static final String PATH_TITLE = "Path:";
	private static final String TARGET_TITLE = "&Target:";
	private static final String TARGET_PROPERTY = "TARGET";
	private static final String PORT_TITLE = "&Port:";
	private static final String PORT_PROPERTY = "PORT";
	private static final int TEXT_FIELD_WIDTH = 50;

	
		
	/**
	 * Seeds each known key with an empty value, which applyProperties turns into a mask of 0 with
	 * both flags false.
	 */
	public FlasherPluginHelper() {
		propMap=new HashMap();
		propMap.put(TARGET_PROPERTY,"");
		propMap.put(PORT_PROPERTY,"");
		propMap.put("SECTORS_SEL","");
		propMap.put("AUTO_SECTOR","");
		propMap.put("APPEND_CRC","");
	}
	
	/**
	 * Keeps the caller's map itself, so getUpdatedPropMap writes into that same map.
	 */
	public FlasherPluginHelper(Map propMap) {
		this.propMap=propMap;
	}
	
	/**
	 * Needs the widgets from createContents; resets both combos to their first item and the mask
	 * and flags, then redraws the checkboxes. propMap is unchanged until getUpdatedPropMap runs.
	 */
	public void performDefaults() {
		targetCombo.select(0);
		portCombo.select(0);
		defaultSectors=0;
		defaultAppendCRC=false;
		defaultAutoSector=true;
		updateAllWidgets();
	}
	
	public Map getPropMap() {
		return propMap;
	}

	public Map getUpdatedPropMap() {
		propMap.put(TARGET_PROPERTY, targetCombo.getText());
		propMap.put(PORT_PROPERTY, portCombo.getText());
		// The mask is stored as hex text: boxes 0 and 2 give 1+4=5, stored as "5"; all ten boxes
		// give "3ff".
		propMap.put("SECTORS_SEL",Integer.toHexString(defaultSectors));
		if (defaultAutoSector)
			propMap.put("AUTO_SECTOR", "true");
		else
			propMap.put("AUTO_SECTOR", "false");
		if (defaultAppendCRC)
			propMap.put("APPEND_CRC", "true");
		else
			propMap.put("APPEND_CRC", "false");
		return propMap;
	}

	/**
	 * Reverse of getUpdatedPropMap. A missing or unparsable mask falls back to 0, e.g. "3ff" gives
	 * 1023 but "zz" gives 0; a flag is true only for the exact text "true".
	 */
	public void applyProperties() {
		defaultTarget = (String) propMap.get(TARGET_PROPERTY);
		defaultPort = (String) propMap.get(PORT_PROPERTY);
		String sectors = (String) propMap.get("SECTORS_SEL");
		if (sectors == null)
			defaultSectors = 0; // default selection
		else 
		    try {
			    defaultSectors = Integer.parseInt(sectors, 16);	
		    } catch(NumberFormatException ex) {
		    	defaultSectors = 0;
		    }
		String appendValue = (String) propMap.get("APPEND_CRC");
		if (appendValue == null)
			defaultAppendCRC = false; // default selection
		else
			defaultAppendCRC = appendValue.equals("true");
		String autoValue = (String) propMap.get("AUTO_SECTOR");
		if (autoValue == null)
			defaultAutoSector = false; // default selection
		else
			defaultAutoSector = autoValue.equals("true");
	}

	/**
	 * Must run before createContents and program, which read targetNames, portNames and targetMap.
	 */
	public void configure (java.net.URL baseURL){
		targetMap = new HashMap();
		this.baseURL = baseURL;
		try {
			// The file name is appended after a slash, so the base URL is expected without a
			// trailing slash.
			java.net.URL targets = new URL(baseURL.toString() + "/targets.xml");
			java.io.InputStream input = targets.openStream();
			SAXBuilder builder = new SAXBuilder();
			Document targetsXML;
			// Closes the stream even when parsing throws.
			try { targetsXML = builder.build(input); } finally { input.close(); }
		    Element rootElement = targetsXML.getRootElement();
		    List targetList = rootElement.getChildren();	

			// Each child of the root is one target; its name child becomes the key, and a later
			// entry with the same name replaces the earlier one.
			for(int i=0;i<targetList.size();i++) {
				Element targetElement = (Element) targetList.get(i);
	            String key = targetElement.getChild("name").getText();
	            if (key != null) {
	                    C2000Programmer tempProg = new C2000Programmer();
	                    // The specs object is an inner ProgrammingInfo of a fresh C2000Programmer;
	                    // it parses the rest of the element itself, resolving against baseURL.
	                    C2000Programmer.TargetSpecs tempSpecs = tempProg.new ProgrammingInfo();
	                    tempSpecs.readXML(targetElement,baseURL);
	                    targetMap.put(key,tempSpecs);
	            } // if
	        } // for
	        
	        // populating list widget with sorted target names
            targetNames = new String[targetMap.size()];
            int count=0;
            Iterator it = targetMap.keySet().iterator();
            while (it.hasNext()){
            	String key = (String) it.next();
            	targetNames[count] = key;
                count++;
            }
            // Case-insensitive sort so the combo lists names alphabetically whatever their case.
            Arrays.sort(targetNames,String.CASE_INSENSITIVE_ORDER);

		}catch (java.io.IOException el) {
			// After a read or parse failure targetNames may stay unset; addSecondSection checks it
			// for null before use.
			ApplicationOutput.println("IOException");
	    }catch (org.jdom.JDOMException e1) {   
			ApplicationOutput.println("JDOMException");
	    }
		
    	// Scans every comm port that gnu.io reports.
    	Enumeration ports = CommPortIdentifier.getPortIdentifiers();
    	portNames= new String[0];
    	Map tempPortMap = new HashMap();
    	while (ports.hasMoreElements()){
    		CommPortIdentifier port = (CommPortIdentifier) ports.nextElement();
    		// Only serial ports are kept. Duplicate names collapse because they serve as map keys.
    		if (port.getPortType()== CommPortIdentifier.PORT_SERIAL) {
            	ApplicationOutput.println(port.getName());
    			tempPortMap.put(port.getName(),"");
    		}
		portNames = new String[tempPortMap.size()];
		int count=0;
		Iterator it = tempPortMap.keySet().iterator();
		while (it.hasNext()){
			String key = (String) it.next();
			portNames[count] = key;
			count++;
		}
		Arrays.sort(portNames,String.CASE_INSENSITIVE_ORDER);

    	}
	}

	/**
	 * Two-column grid that fills its cell, so each label sits beside its widget.
	 */
	private Composite createDefaultComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		GridData data = new GridData();
		data.verticalAlignment = GridData.FILL;
		data.horizontalAlignment = GridData.FILL;
		composite.setLayoutData(data);
		return composite;
	}

	private void addFirstSection(Composite parent, String filename) {
		Composite c = createDefaultComposite(parent);
		//Creating an immodifiable text component: 
		//it may be changed to show the checksum file, or any
		//other file name string 
		Label l = new Label(c, SWT.NONE);
		l.setText(PATH_TITLE);
		// Read-only, so the path is shown but cannot be edited.
		Text t = new Text(c, SWT.WRAP | SWT.READ_ONLY);
		t.setText(filename);
	}

	private void addSeparator(Composite parent) {
		Label separator = new Label(parent, SWT.HORIZONTAL|SWT.SEPARATOR);
		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		separator.setLayoutData(data);
	}

	private void addSecondSection(Composite parent) {
		Composite comp = createDefaultComposite(parent);    
		Label targetLabel = new Label(comp, SWT.NONE);
		targetLabel.setText(TARGET_TITLE);
		targetCombo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData data = new GridData ();
		targetCombo.setLayoutData(data);
		if (targetNames != null){
			targetCombo.setItems(targetNames);
		}
	    // Preselects the saved target; if it is missing or not listed, index 0 is chosen.
	    int defaultIndex = 0;
        String target = (String) propMap.get(TARGET_PROPERTY);
         if (target != null && targetNames != null) 
	   	    for (int i=0;i < targetNames.length;i++)
	   		    if (targetNames[i].equals(target)){
	   			    defaultIndex = i;
	   			    break;
	   		}
	     targetCombo.select(defaultIndex);
	     targetCombo.setToolTipText("DSP and Clock Selection.");
	     

		// A new target may have a different sector count and CRC support, so both checkbox groups
		// are refreshed.
		targetCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			    updateAllWidgets();
 			}
 		});

		Label portLabel = new Label(comp, SWT.NONE);
		portLabel.setText(PORT_TITLE);
		portCombo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
		data = new GridData ();
		portCombo.setLayoutData(data);
		if (portCombo != null){
			portCombo.setItems(portNames);
		}
	    defaultIndex = 0;
        // Same matching as for the target: a saved port that is no longer present falls back to
        // the first port.
        String port = (String) propMap.get(PORT_PROPERTY);
         if (port != null) 
	   	    for (int i=0;i < portNames.length;i++)
	   		    if (portNames[i].equals(port)){
	   			    defaultIndex = i;
	   			    break;
	   		}
	     portCombo.select(defaultIndex);
	     portCombo.setToolTipText("RS-232 Communication Port.");

 	}

	
	/**
	 * The checkbox is enabled only when the selected target's specs report CRC as configured; an
	 * unknown target disables it. Its checked state mirrors defaultAppendCRC either way.
	 */
	public void updateCRCGen() {
		C2000Programmer.TargetSpecs tS;
		String target = targetCombo.getText();  // getting the selected item from the combo box
		tS = (C2000Programmer.TargetSpecs) targetMap.get(target);
		if (tS != null && tS.isCRCConfigured())
			appendCRC.setEnabled(true);
		else
			appendCRC.setEnabled(false);
		appendCRC.setSelection(defaultAppendCRC);
		
	}
	
	/**
	 * Box i is enabled only when i is below the target's sector count and smart selection is off,
	 * and checked when bit i of defaultSectors is set. Example: 4 sectors, mask 5, auto off gives
	 * boxes 0-3 enabled, 0 and 2 checked, 4-9 disabled.
	 */
	public void updateSectorMask(){
		C2000Programmer.TargetSpecs tS;
		String target = targetCombo.getText();  // getting the selected item from the combo box
		tS = (C2000Programmer.TargetSpecs) targetMap.get(target);
		int tNumOfSect;
		if (tS== null)
			tNumOfSect=0;
		else
			tNumOfSect = tS.getNumOfSectors();  //getting the number of sectors for the selected target   	    
		System.out.println("Target: "+ target+" sectors:"+tNumOfSect);
		for (int i=0;i<MAX_FLASH_SECTORS;i++){
			if ((i<tNumOfSect) && (!defaultAutoSector))
				sectButton[i].setEnabled(true);
			else
				sectButton[i].setEnabled(false);
			if ((defaultSectors & (1<<i))!=0)
				sectButton[i].setSelection(true);
			else
				sectButton[i].setSelection(false);
		}
		autoSector.setSelection(defaultAutoSector);
	}
	
	/**
	 * Uses sectButton, autoSector and appendCRC, so call only after addThirdSection has built
	 * them.
	 */
	public void updateAllWidgets(){
		updateSectorMask();
		updateCRCGen();
	}


	
	private void addThirdSection(Composite parent) {
		//Creating a label (comment) 
		Label l = new Label(parent, SWT.NONE);
		l.setText("Flash Sectors to be Erased:");

		//Creating and organizing the sector selection buttons

		Composite c = new Composite(parent, SWT.NONE);
		// One column per sector, so the loops below fill a row of numbers, a row of checkboxes and
		// a row of letters.
		GridLayout layout = new GridLayout(MAX_FLASH_SECTORS,false);
		layout.makeColumnsEqualWidth = true;
		c.setLayout(layout);	
		for (int i=0;i<MAX_FLASH_SECTORS;i++){
			l = new Label(c, SWT.CENTER);
			l.setText(Integer.toString(i));
		}
		sectButton = new Button[MAX_FLASH_SECTORS];
		for (int i=0;i<MAX_FLASH_SECTORS;i++){		
			sectButton[i] = new Button(c, SWT.CHECK);
			sectButton[i].addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Rebuilds the whole mask from all boxes instead of toggling one bit, e.g.
					// boxes 1 and 3 checked give 2+8=10.
					defaultSectors = 0;
					for (int j=0;j<MAX_FLASH_SECTORS;j++)
						if (sectButton[j].getSelection())
							defaultSectors += 1 << j;
					ApplicationOutput.println("Mask: "+defaultSectors);
				}

			});
		}
		for (int i=0;i<MAX_FLASH_SECTORS;i++){
			l = new Label(c, SWT.CENTER);
			// The labels run A to J under the numbers 0 to 9.
			l.setText(Character.toString((char) (i+'A')));
		}
		autoSector = new Button(parent, SWT.CHECK);
		autoSector.setText("Smart Sector Selection");
		autoSector.setToolTipText("Automatically determine which sectors need to be erased.");
		autoSector.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
	            // Turning smart selection on disables every sector box; turning it off re-enables
	            // those within the target's sector count.
	            defaultAutoSector = autoSector.getSelection();
	            updateSectorMask();
			}
		});

		//Adding a style separator
		addSeparator(parent);
		
		//Creating the checkbox element to append checksum
		appendCRC= new Button(parent, SWT.CHECK);
		appendCRC.setText("Append Checksum");
		appendCRC.setToolTipText("Create and program 32-bit Checksum (CRC).");
		appendCRC.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
	            // Only the field changes here; propMap is updated later by getUpdatedPropMap.
	            defaultAppendCRC = appendCRC.getSelection();
			}

		});
		// Syncs the new widgets to the loaded values once all of them exist.
		updateAllWidgets();
	}

	
	/**
	 * Call configure first; applyProperties runs before the widgets are built so the initial
	 * selections reflect propMap.
	 */
	public Composite createContents(Composite parent, String filename) {
		
		applyProperties();        //Updates all the important variables based on for example the  properties values read from a file
		
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL);
		data.grabExcessHorizontalSpace = true;
		composite.setLayoutData(data);
		addFirstSection(composite, filename);
		addSeparator(composite);
		addSecondSection(composite);
		addSeparator(composite);
		addThirdSection(composite);
		return composite;
	}

	/**
	 * Reads settings from propMap, not from the widgets, so callers save them first with
	 * getUpdatedPropMap, as main's Flash button does.
	 */
	public void program(){
		progr = new C2000Programmer();
		Shell shell = new Shell();
        applyProperties();
        ApplicationOutput.println("Target: "+ defaultTarget);
        ApplicationOutput.println("Port: "+ defaultPort);

		// configure stores a ProgrammingInfo for each target.
		C2000Programmer.ProgrammingInfo pInfo = (C2000Programmer.ProgrammingInfo) targetMap.get(defaultTarget);
		if (progr.configureTarget(pInfo)) {
			// The file chooser opens only when configureTarget succeeds; cancelling it returns
			// null and skips programming.
			FileDialog fd = new FileDialog(shell, SWT.OPEN);
			fd.setFilterExtensions(hexFileExtensions);
			String fileName = fd.open();

			if (fileName != null){
				progr.getProgrammingInfo().setSectorsMask(defaultSectors);
				progr.getProgrammingInfo().enableAutoSector(defaultAutoSector);
				progr.getProgrammingInfo().enableCRCWrite(defaultAppendCRC);
				try{
					progr.getProgrammingInfo().setLoadFileURL(new URL("file:".concat(fileName)));
					int keyLength = progr.getProgrammingInfo().getNumOfKeys();
					int [] keys = new int [keyLength];
                    // Fills one 0xFFFF entry for each key the target's programming info asks for.
                    for (int i=0;i<keyLength;i++) keys[i]=0xFFFF;
					progr.getProgrammingInfo().setKeys(keys);
					progr.programInWindow(defaultPort, "Programming...", shell);
				} catch (java.io.IOException e) {
					ApplicationOutput.println("IOException");
				}
			}
		}
		// Runs whether programming happened, was cancelled or hit an IOException.
		shell.dispose();
	}

    /**
    * Main method for testing
    */
public static void main(String[] args) {
	try{
		// args[0] is the base URL that holds targets.xml; it is also shown as the path text.
		String urlText = args[0];
		final  FlasherPluginHelper fPH = new  FlasherPluginHelper();
		fPH.configure(new URL(urlText));
		Display display = new Display();
		final Shell shell = new Shell(display, SWT.DIALOG_TRIM|SWT.APPLICATION_MODAL);
		shell.setText("TI C2000 (TM) Programmer Plugin Tester");
		shell.setLayout(new GridLayout());
		fPH.createContents(shell, urlText);
        Label horizSeparator = new Label(shell, SWT.HORIZONTAL | SWT.SEPARATOR);
        GridData separatorData = new GridData();
        separatorData.horizontalAlignment = GridData.FILL;
        separatorData.grabExcessHorizontalSpace = true;
        horizSeparator.setLayoutData(separatorData);
        Composite buttonPanel = new Composite(shell, SWT.NONE);
        buttonPanel.setLayout(new GridLayout());
        GridData panelData = new GridData(GridData.FILL);
        panelData.grabExcessHorizontalSpace = true;
        buttonPanel.setLayoutData(panelData);
        Button loadBtn = new Button(buttonPanel, SWT.PUSH);
        loadBtn.setText("Flash");
        GridData buttonData = new GridData();
        buttonData.horizontalAlignment = GridData.FILL;
        buttonData.grabExcessHorizontalSpace = true;
        loadBtn.setLayoutData(buttonData);
        loadBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Saves the widget values into propMap first, since program reads them from there.
                fPH.getUpdatedPropMap();
                fPH.program();
            }
        });
        Button b = new Button(buttonPanel, SWT.PUSH);
        b.setText("Defaults");
        buttonData = new GridData();
        buttonData.horizontalAlignment = GridData.FILL;
        buttonData.grabExcessHorizontalSpace = true;
        b.setLayoutData(buttonData);
        b.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                fPH.performDefaults();
            }
        });
        
        shell.pack();
        shell.open();
        // Standard SWT event loop; it runs until the window is closed.
        while(!shell.isDisposed()){
            if (!display.readAndDispatch())
                display.sleep();
        }
	}catch(java.net.MalformedURLException u1){
		// Only a malformed URL in args[0] is caught here.
		ApplicationOutput.println("MalformedURLException");
    }
}
}
