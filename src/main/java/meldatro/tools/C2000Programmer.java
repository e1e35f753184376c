/*
 * Flashes a target over a serial port in two stages: a Downloader sends a boot kernel at the boot
 * baud rate, and when it signals DOWNLD_OK a second thread hands the port to a CLLoader, which
 * sends the hex data at the load baud rate. A target is described by configureTarget, the loaders
 * are built by launchProgrammingThread, and run() picks the stage from the volatile mode field,
 * which the loader callbacks in signal() advance until it reaches PROGRAM_DONE. Progress and
 * outcome are published through ProgrammerState, whose synchronized setters notify waiters.
 * Callers choose a blocking poll (program), a background start (programInThread) or a modal SWT
 * dialog (programInWindow), where a Timer task copies the percentage into a progress bar.
 */
package meldatro.tools;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jdom.Element;

/**
 * Passed as the callback object to both loaders, which report back through signal, updateProcess
 * and statusWrite; also the Runnable started once per stage.
 */
public class C2000Programmer implements AppIO, Runnable {

	private Shell prgShell;
    private ProgressBar loadProgressBar;
	private Text textDisplay;
	
	/**
	 * Kept after the boot stage so the PROGRAM stage can call closeButNotSerial on it.
	 */
	private Downloader downloader;
	private CLLoader clLoader;
	/**
	 * Whole percent 0 to 100, written by updateProcess on loader threads and read by ProgressTask
	 * on the timer thread.
	 */
	private int progress;
	/**
	 * Period of the timer that refreshes the progress bar; also bounds how long close() waits for
	 * the task to acknowledge a stop.
	 */
	private final int PROGRESS_DELAY_MS = 300;
	/**
	 * Passed to open() of both loaders.
	 */
	private final int LOAD_TIMEOUT_MS = 20000;
	/**
	 * Volatile because it is written by loader callbacks and run() threads and read by the polling
	 * loop in program() and by run().
	 */
	private volatile Modes mode;
	private String port;
	private ProgrammingInfo target;
	private Timer progressTimer;
    private ProgressTask progressTask;
    private ViewForm vf;
    private Button bOK;
    private ParentComposite parentComposite;

	public ProgrammerState getProgrammerState() {
		return programmerState;
	}

	public ProgrammingInfo getProgrammingInfo(){
		return target;
	}
	
	/**
	 * Replaces the target with a blank one; a configureTarget call is needed before the next
	 * launch.
	 */
	public void clearProgrammingInfo(){
		target = new ProgrammingInfo();
	}

	/**
	 * Exposed through getProgrammerState so a caller of programInThread can watch or wait on it.
	 */
	private final ProgrammerState programmerState = new ProgrammerState();
	
	/**
	 * BOOT_AND_PROGRAM is turned into PROGRAM by signal() after the kernel download; PROGRAM_DONE
	 * is the terminal value every path sets and program() polls for.
	 */
	public enum Modes {
		BOOTLOAD,
		PROGRAM,
		BOOT_AND_PROGRAM,
		PROGRAM_CLOSE,
		PROGRAM_DONE
	}
		
	/**
	 * Shown code moves through IDLE, PINGING, DOWNOADING_KERNEL, WAITING_FOR_KERNEL and ends in
	 * FINISHED or FAILED.
	 */
	public enum States {
		IDLE,
		PINGING,
		DOWNOADING_KERNEL,
		WAITING_FOR_KERNEL,
		ERASING_FLASH,
		PROGRAMMMING_FLASH,
		FINISHED,
		FAILED
	}
	
	/**
	 * Snapshot of the run: current state, progress as a fraction 0.0 to 1.0, and the last failure
	 * message. Setters are synchronized and call notifyAll, so a thread waiting on this object
	 * wakes on every change.
	 */
	class ProgrammerState {
		private States state = States.IDLE;
		private double progress;
		private String message = "";
		
		public States getState() {
			return state;
		}
		public String getMessage() {
			return message;
		}
		public double getProgress() {
			return progress;
		}
		public synchronized void setState(States currentState) {
			this.state = currentState;
			this.notifyAll();
		}
		public synchronized void setProgress(double progress) {
			this.progress = progress;
			this.notifyAll();
		}
		public synchronized void setMessage(String message) {
			this.message = message;
			this.notifyAll();
		}
	}

	/**
	 * Called by the loaders on their own threads. DOWNLD_OK in BOOT_AND_PROGRAM starts the second
	 * stage; DOWNLD_OK in any other mode, or any listed error, ends the run and enables the OK
	 * button.
	 */
	public void signal(String msg){
		String toDisplay;
		debugWriteLn("Signal C2000: " + msg);
		if (msg.equals("DOWNLD_OK")){
			if (mode == Modes.BOOT_AND_PROGRAM){
				statusWrite("Please wait...\n");
				// Must be set before the thread starts, since run() switches on mode and would
				// otherwise reopen the boot stage.
				mode = Modes.PROGRAM;
				programmerState.setState(States.WAITING_FOR_KERNEL);
				(new Thread(this)).start();
			} else {
				// The state is set first, because program() reads it once mode is PROGRAM_DONE.
				programmerState.setState(States.FINISHED);
				mode = Modes.PROGRAM_DONE;
				// Only a windowed run has a shell; widgets are touched through asyncExec because
				// this runs on a loader thread, not the SWT UI thread.
				if (prgShell != null && prgShell.getDisplay() != null)
					if (bOK != null)
						prgShell.getDisplay().asyncExec(new Runnable(){
							public void run(){
								// The dialog may already have been closed by the time the queued
								// runnable executes.
								if (bOK.isDisposed()) return;
								bOK.setEnabled(true);
							}});
			}
		} else if (msg.equals("DOWNLD_PING_ERROR") 
				||msg.equals("DOWNLD_ECHO_ERROR")
				||msg.equals("DOWNLD_TIMEOUT_ERROR")
				||msg.equals("DOWNLD_ERASE_ERROR")
				||msg.equals("DOWNLD_PROGRAM_ERROR")
				||msg.equals("DOWNLD_LOCKED_ERROR")){
			// Set to PROGRAM_DONE only after the message and the FAILED state, because program()
			// waits on mode and then reads them.
			if (msg.equals("DOWNLD_PING_ERROR"))
				toDisplay = "No response from target";
			else if (msg.equals("DOWNLD_ECHO_ERROR"))
				toDisplay = "Invalid response from target"; 
			else if (msg.equals("DOWNLD_TIMEOUT_ERROR"))
				toDisplay = "Operation timed out"; 
			else if (msg.equals("DOWNLD_ERASE_ERROR"))
				toDisplay = "Could not erase flash"; 
			else if (msg.equals("DOWNLD_PROGRAM_ERROR"))
				toDisplay = "Programming error"; 
			else if (msg.equals("DOWNLD_LOCKED_ERROR"))
				toDisplay = "Unable to unlock flash"; 
			else
				toDisplay = msg;
			programmerState.setMessage(toDisplay);
			programmerState.setState(States.FAILED);
			mode = Modes.PROGRAM_DONE;
			// Same UI-thread handoff as the success path, letting the user dismiss the dialog
			// after a failure.
			if (prgShell != null && prgShell.getDisplay() != null) {
				if (bOK != null){
					prgShell.getDisplay().asyncExec(new Runnable(){
						public void run(){
							if (bOK.isDisposed()) return;
							bOK.setEnabled(true);
						}});
				}
			}
		}
	}
	
	/**
	 * Maps a loader's fraction of its own stage onto one overall percentage weighted by transmit
	 * counts. With bootTransmits 20 and loadTransmits 80, fraction 0.5 during boot gives 10 of
	 * 100, i.e. 10 percent; fraction 0.5 in PROGRAM gives (20 + 40) / 100, i.e. 60 percent.
	 */
	public void updateProcess(double fraction){
		double bootPortion = 0.0, loadPortion = 0.0;
		if (mode != Modes.PROGRAM){
			bootPortion = fraction * target.bootTransmits;
			loadPortion = 0.0;
			// The first progress report of the boot stage moves PINGING to DOWNOADING_KERNEL;
			// later reports leave the state alone.
			if (programmerState.getState() == States.PINGING)
				programmerState.setState(States.DOWNOADING_KERNEL);
		} else {
			bootPortion = target.bootTransmits;
			loadPortion = fraction * target.loadTransmits;
		}
		// If both transmit counts are zero the double division yields NaN, which the int cast
		// turns into 0.
		progress = (int) (100.0 * (bootPortion + loadPortion) / (target.bootTransmits + target.loadTransmits));
		programmerState.setProgress(progress/100.0);
	}

	/**
	 * Prints only in windowed runs; headless runs leave prgShell null and stay silent here.
	 */
	public void debugWriteLn(String msg) {
		if (prgShell != null) {
			System.out.println(msg);
		}
	}

	public void statusWrite(String msg) {
		writeToWindow(msg);
	}

	/**
	 * Windowed runs append to the log widget on the UI thread; headless runs print to standard
	 * output.
	 */
	public void writeToWindow(final String msg) {
		if (prgShell != null) {
			if (prgShell.getDisplay() != null)
				prgShell.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (textDisplay.isDisposed()) return;
					textDisplay.append(msg);
				}
			});
		} else {
			System.out.print(msg);
		}
	}
	
	/**
	 * Runs once per stage on its own thread. The first pass opens the port at the boot baud rate
	 * and starts the Downloader; the second pass, started from signal(), switches to the CLLoader
	 * at the load baud rate. Every failure branch sets message, then FAILED, then PROGRAM_DONE,
	 * the order program() relies on.
	 */
	public void run(){
		Map rawMap = null;
		switch (mode){
		case BOOT_AND_PROGRAM:
		case BOOTLOAD:
			downloader = target.getDownloader();
			if (downloader == null){
				programmerState.setMessage("Could not get Downloader");
				programmerState.setState(States.FAILED);
				mode = Modes.PROGRAM_DONE;
				break;
			}
			if (downloader.open(port, target.bootbaud, LOAD_TIMEOUT_MS)){
				downloader.program(rawMap, this);
			} else {
				statusWrite("Failed opening: " + port + "\n");
				programmerState.setMessage("Could not open " + port);
				programmerState.setState(States.FAILED);
				mode = Modes.PROGRAM_DONE;
			}
			break;
		// Reached only from signal() after a BOOT_AND_PROGRAM boot stage, so downloader is still
		// the one opened in the first pass.
		case PROGRAM:
			downloader.closeButNotSerial();
			downloader = null;
			// Options handed to the CLLoader: the key array and the sector mask, the latter
			// possibly replaced by configureCLLoader when autoSector is on.
			Map progOptions = new HashMap();
			progOptions.put("keys", target.keys);
			progOptions.put("sectormask", new Integer(target.sectorMask));
			debugWriteLn("Bootloader URL: " + target.loadFileURL.getPath());
			clLoader = target.getCLLoader();
			if (clLoader == null){
				programmerState.setMessage("Could not get CLLoader");
				programmerState.setState(States.FAILED);
				mode = Modes.PROGRAM_DONE;
				break;
			}
			if (clLoader.open(port, target.loadbaud, LOAD_TIMEOUT_MS)){
				clLoader.program(progOptions, this);
			} else {
				statusWrite("Failed opening: " + port + "\n");
				programmerState.setMessage("Could not open " + port + "\n");
				programmerState.setState(States.FAILED);
				mode = Modes.PROGRAM_DONE;
			}
			break;
		// Any other mode ends the run as FINISHED without touching the port.
		default:
			mode = Modes.PROGRAM_DONE;
			debugWriteLn("Programming Done");
			programmerState.setState(States.FINISHED);
			break;
		}
	}

	private void createViewForm(Composite prgVfParent, String vfTitle){
	  createViewForm(prgVfParent, vfTitle, null);
	}

	/**
	 * Builds a bordered frame titled with the file path, with a Close toolbar item. Close runs
	 * close(), then disposes the shell while holding its monitor and calls notifyAll, so a thread
	 * waiting on prgShell wakes after disposal.
	 */
	private void createViewForm(Composite prgVfParent, String vfTitle, ParentComposite parentComposite) {
		this.parentComposite = parentComposite;
		vf = new ViewForm(prgVfParent, SWT.BORDER);
	    CLabel vfl = new CLabel(vf, SWT.NONE);
	    vfl.setText(vfTitle);
	    vfl.setAlignment(SWT.LEFT);
	    vf.setTopLeft(vfl); 
	    ToolBar vtb = new ToolBar(vf, SWT.FLAT);
	    new ToolItem(vtb, SWT.SEPARATOR);    
	    ToolItem vti = new ToolItem(vtb, SWT.PUSH);
	    vti.setText("Close");
	    vti.addSelectionListener(new SelectionAdapter(){
	        public void widgetSelected(SelectionEvent event){
	        	close();
	            if (prgShell != null) {
	                synchronized (prgShell) {
	                    prgShell.dispose();
	                    prgShell.notifyAll();
	                }
	            }
	        }
	    });
	    vf.setTopRight(vtb);
	    vf.setContent(createContents(vf));
	    prgVfParent.layout();
	}

	/**
	 * Lays out a read-only log, a 0 to 100 progress bar matching the percent in progress, and a
	 * three-column row where two empty labels push the OK button into the right third. OK starts
	 * disabled and is enabled by signal() or by a failed launch.
	 */
	private Composite createContents(Composite prgVfParent) {
		GridLayout gridLayout;
		final GridData gridData, gridData0, gridData1, gridData2, gridData3, gridData4;
		Composite prgShellComposite = new Composite(prgVfParent,SWT.NONE);
		prgShellComposite.setLayout(new FormLayout());
	    Composite borderSpacer = new Composite(prgShellComposite,SWT.NONE);
	    FormData fd = new FormData();
	    // Preferred content size of 500 by 400 pixels, inset 10 pixels on every side.
	    fd.height = 400;
	    fd.width = 500;
	    fd.right = new FormAttachment(100, -10);
	    fd.left = new FormAttachment(0, 10);
	    fd.top = new FormAttachment(0, 10);
	    fd.bottom = new FormAttachment(100, -10);
	    borderSpacer.setLayoutData(fd);
	    gridLayout = new GridLayout();
	    gridLayout.numColumns = 1;
	    gridLayout.makeColumnsEqualWidth = true;
	    borderSpacer.setLayout(gridLayout); 
		textDisplay = new Text(borderSpacer, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
		gridData = new GridData(GridData.FILL_BOTH);
		textDisplay.setLayoutData(gridData);
		textDisplay.setEditable(false);
		loadProgressBar = new ProgressBar(borderSpacer,  SWT.HORIZONTAL | SWT.SMOOTH);
        gridData0 = new GridData(GridData.FILL_HORIZONTAL);
        loadProgressBar.setLayoutData(gridData0);
        loadProgressBar.setMinimum(0);
        loadProgressBar.setMaximum(100);
		Composite loadButtonComposite = new Composite(borderSpacer, SWT.NONE);
		gridData1 = new GridData(GridData.FILL_HORIZONTAL);
		loadButtonComposite.setLayoutData(gridData1);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		gridLayout.makeColumnsEqualWidth = true;
		loadButtonComposite.setLayout(gridLayout);
		Label lab1 = new Label(loadButtonComposite, SWT.PUSH);
		gridData2 = new GridData(GridData.FILL_HORIZONTAL);
		lab1.setLayoutData(gridData2);
		Label lab2 = new Label(loadButtonComposite, SWT.PUSH);
		gridData3 = new GridData(GridData.FILL_HORIZONTAL);
		lab2.setLayoutData(gridData3);
		bOK = new Button(loadButtonComposite, SWT.PUSH);
		gridData4 = new GridData(GridData.FILL_HORIZONTAL);
		bOK.setLayoutData(gridData4);
		bOK.setText("OK");
		bOK.setEnabled(false);
        // Same shutdown sequence as the Close toolbar item.
        bOK.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
            	close();
                if (prgShell != null) {
                    synchronized (prgShell) {
                        prgShell.dispose();
                        prgShell.notifyAll();
                    }
                }
           }
        });
        return prgShellComposite;
	}

	/**
	 * Releases both loaders, stops the progress updates, drains pending UI events, disposes the
	 * frame, and finally notifies the parent composite with DWNLDR_OK regardless of the outcome.
	 */
	public void close() {
		if (downloader != null){
			downloader.close();
			downloader = null;
			debugWriteLn("Downloader disposed");
		}
		if (clLoader != null){
			clLoader.close();
			clLoader = null;
			debugWriteLn("CLLoader disposed");
		}
		if (progressTask != null){
			// Handshake with ProgressTask: its next run cancels itself and clears the flag, so
			// this loop waits up to one timer period.
			progressTask.stopRequest = true;
			while(progressTask.stopRequest);
			progressTask = null;
			debugWriteLn("Progress Task disposed");
		}
		if (progressTimer != null){
			progressTimer.cancel();
		}
		if (vf != null){ // for display in app window
			// Runs queued events, including asyncExec runnables that still touch widgets, before
			// the frame is disposed; must be called on the UI thread.
			boolean display = vf.getDisplay().readAndDispatch();
			while (display) {
				display = vf.getDisplay().readAndDispatch();
			}
			vf.dispose();
			debugWriteLn("Vf disposed");
		}
		if (parentComposite != null){
		  parentComposite.signal("DWNLDR_OK");
		}
	}

	/**
	 * Builds a fresh ProgrammingInfo from the XML element; codeUrl, if non-null, is the base the
	 * boot file path is resolved against.
	 */
	public boolean configureTarget(Element xmlElement, URL codeUrl){
		target = new ProgrammingInfo();
		return target.readXML(xmlElement, codeUrl);
	}
	
	public boolean configureTarget(ProgrammingInfo programInfo){
        target = programInfo;
        return true;    
	}
	
	/**
	 * Requires a configured target and that mode and port are already set. Builds the boot
	 * Downloader (setting bootTransmits) and, only for BOOT_AND_PROGRAM, the CLLoader (reading the
	 * hex and setting loadTransmits). A failure marks FAILED and returns false without starting a
	 * thread or setting PROGRAM_DONE.
	 */
	public boolean launchProgrammingThread(){
        if (!target.configureBootLoader()) {
            statusWrite(target.message + "!");
            programmerState.setMessage(target.message);
            programmerState.setState(States.FAILED);
            return false;
        }
        if (mode == Modes.BOOT_AND_PROGRAM) {
            if (!target.configureCLLoader()) {
                statusWrite(target.message + "!");
                programmerState.setMessage(target.message);
                programmerState.setState(States.FAILED);
                return false;
            }
        }
        if (target.writeCRC){		        	
            // Logs the CRC block address and each data word in hex.
            statusWrite("CRC Info added @" + Long.toHexString(target.crcMemData.address) + ":");
            for (int i = 0; i < target.crcMemData.data.length; i++) {
                statusWrite(" " + Integer.toHexString(target.crcMemData.data[i]));
            }
            statusWrite("\n");
        }
        programmerState.setProgress(0.0);
        programmerState.setState(States.PINGING);
		(new Thread(this)).start();
		// The progress bar timer exists only for windowed runs; headless callers read the fraction
		// from getProgrammerState.
		if (prgShell != null) {
			progress = 0;
			progressTask = new ProgressTask();
			progressTask.configure();
			progressTimer = new Timer();
			progressTimer.schedule(progressTask, 0, PROGRESS_DELAY_MS);
		}
		return true;
	}

	/**
	 * Returns right after launch; the caller follows the run through getProgrammerState.
	 */
	public boolean programInThread(String port){
		return programInThread(port, Modes.BOOT_AND_PROGRAM);
	}
	
	private boolean programInThread(String port,
	  Modes mode) {
		this.mode = mode;
		this.port = port;
        prgShell = null;
        return launchProgrammingThread();
	}

	public boolean program(String port) {
		return program(port, Modes.BOOT_AND_PROGRAM);
	}
	
	/**
	 * Blocks the caller, polling every 10 ms, until another thread sets mode to PROGRAM_DONE. The
	 * result is true only when the final state is FINISHED.
	 */
	private boolean program(String port, Modes mode) {
		this.mode = mode;
		this.port = port;
        prgShell = null;
        if (launchProgrammingThread()){
            while (this.mode != Modes.PROGRAM_DONE) {
                try { Thread.sleep(10); } catch (InterruptedException e) { }
            }
            return (programmerState.getState() == States.FINISHED);            
        }
        return false;
	}

	public boolean programInWindow(String port, String windowTitle, Shell shell){
		return programInWindow(port, Modes.BOOT_AND_PROGRAM, windowTitle, shell);
	}
	
	public boolean bootloadInWindow(String port, String windowTitle, Shell shell){
		return programInWindow(port, Modes.BOOTLOAD, windowTitle, shell);
	}
	
	/**
	 * The target must already be configured, since the title reads its file URLs. Opens a modal
	 * dialog, launches the run and spins the SWT event loop until OK or Close disposes the shell,
	 * then reports whether the final state is FINISHED.
	 */
	private boolean programInWindow(String port, Modes mode, String windowTitle, Shell shell) {
		
		this.mode = mode;
		this.port = port;
	  prgShell = new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL); 	
		prgShell.setText(windowTitle);
		prgShell.setLayout(new FillLayout());
        Composite shellComposite = new Composite(prgShell, SWT.NONE);
        shellComposite.setLayout(new FillLayout());
        // BOOTLOAD shows the boot file path; other modes show the load file path.
        createViewForm(shellComposite, (mode == Modes.BOOTLOAD ? target.bootFileURL : target.loadFileURL).getPath());
        prgShell.addListener(SWT.Close, new Listener() {
	        public void handleEvent(Event event) {
	            event.doit = true;
	            if (event.doit) {
	            	close();
	            }
	        }
	    });
        prgShell.pack();
        prgShell.open();       
        // On a failed launch no signal will arrive, so OK is enabled here to let the user dismiss
        // the dialog.
        if (!launchProgrammingThread())
        	bOK.setEnabled(true);
	    final Display display = shell.getDisplay();
        while (prgShell.isDisposed() == false) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        return (programmerState.getState() == States.FINISHED);
	}

	/**
	 * Target description read from XML: class name of the boot Downloader, baud rates and transmit
	 * timings, key count, and either a plain sector count or a list of inclusive hex address
	 * ranges. csmLow and csmHi stay at -1 unless a csmblock element is present.
	 */
	public class TargetSpecs {

		String name = "";
		String downloaderClassName = "";
		int bootbaud = 0;
		int boottxdelay = 10;
		int boottxburst = 10;
		URL bootFileURL;
		int loadbaud = 0;
		int loadtxdelay = 10;
		int loadtxspace = 1;
		int numOfKeys = 0;
		int numOfSectors = 0;
		boolean sectorsConfigured = false;
		String sectorTags[];
		long sectorLow[];
		long sectorHigh[];
		boolean  crcConfigured;
		boolean csmblockConfigured = false;
		long csmLow = -1;
		long csmHi = -1;

		public TargetSpecs(){			
		}
	
		public void setBootFileURL(URL bootFileURL) {
			this.bootFileURL = bootFileURL;
		}
		
		public int getNumOfKeys(){
			return numOfKeys;
		}
		
		public boolean isCRCConfigured(){
			return crcConfigured;
		}

		public int getNumOfSectors(){
			return numOfSectors;
		}
		
		/**
		 * Stores the name even when the class is missing. getClass() on a Class object is never
		 * null, so the result is true whenever Class.forName succeeds.
		 */
		public boolean setBootloaderClass(String className) {
			Class downloaderClass;
			try {
				downloaderClassName = className;
				downloaderClass = Class.forName(downloaderClassName);
				return (downloaderClass.getClass() != null);
			} catch (ClassNotFoundException cnf) {
				debugWriteLn("ClassNotFoundException");
				return false;
			}
		}
		
		public boolean setBootBaud(int baud) {
		    bootbaud = baud;
		    return true;
		}
		
		/**
		 * Reads the required children name, bootclass, bootbaud, bootfile and loadbaud; boot and
		 * load timings, key number, sectors, csmblock and crc are optional. Only class lookup,
		 * number and URL errors are caught, and each of them makes the result false.
		 */
		public boolean readXML(Element xml, URL codeUrl) {
			String s;
			Class c;
			Element e;
			Element p;
			try {
				p = xml;
				e = p.getChild("name");
				name = e.getText();
				if (name == null)
					return false;
				e = p.getChild("bootclass");
				downloaderClassName = e.getText();
				c = Class.forName(downloaderClassName);
				if (c.getClass() == null)
					return false;
				e = p.getChild("bootbaud");
				bootbaud = Integer.parseInt(e.getText());
				e = p.getChild("boottxdelay");
				if (e != null){
					boottxdelay = Integer.parseInt(e.getText());
				}
				e = p.getChild("boottxburst");
				if (e != null){
					boottxburst = Integer.parseInt(e.getText());
				}
				e = p.getChild("loadtxdelay");
				if (e != null){
					loadtxdelay = Integer.parseInt(e.getText());
				}
				e = p.getChild("loadtxspace");
				if (e != null){
					loadtxspace = Integer.parseInt(e.getText());
				}
				e = p.getChild("bootfile");
				s = e.getText();
				if (codeUrl != null) {
					// The boot file path is appended to the code base with a slash; without a code
					// base it is treated as a local file path.
					bootFileURL = new URL(codeUrl.toString() + "/" + s);
				} else {
					bootFileURL = new URL("file:" + s);
				}
				debugWriteLn("Bootfile: " + bootFileURL.toString());
				e = p.getChild("loadbaud");
				loadbaud = Integer.parseInt(e.getText());
				e = p.getChild("keynumber");
				if (e != null) {
					numOfKeys = Integer.parseInt(e.getText());
				} else {
					numOfKeys = 0;
				}
				// Either a sectors list gives per-sector ranges, or a sectnumber element gives
				// just a count with no ranges.
				numOfSectors = 0;
				e = p.getChild("sectors");
				if (e == null){
					sectorsConfigured = false;
					Element el = p.getChild("sectnumber");
					if (el != null){
						numOfSectors = Integer.parseInt(el.getText());
					}
				} else {
					sectorsConfigured = true;
					List elements = e.getChildren();
					numOfSectors = elements.size();
					sectorTags = new String [numOfSectors];
				    sectorLow = new long [numOfSectors];
				    sectorHigh = new long [numOfSectors];
					for (int i = 0; i < numOfSectors; i++){					    
                        Element sectorElement = (Element) elements.get(i);
                        Element nu = sectorElement.getChild("number");
                        // Sector numbers are 1-based in the XML and used as 0-based indexes, so
                        // with three sector children the numbers must be 1, 2 and 3; any other
                        // number falls outside the arrays.
                        int sectorNumber = Integer.parseInt(nu.getText()) - 1;
                        nu = sectorElement.getChild("tag");
                        sectorTags[sectorNumber] = nu.getText();
					    nu = sectorElement.getChild("start");
                        // Addresses are hexadecimal, e.g. start 3F0000 parses to 4128768.
                        sectorLow[sectorNumber] = Long.parseLong(nu.getText(), 16);
                        nu = sectorElement.getChild("end");
                        sectorHigh[sectorNumber] = Long.parseLong(nu.getText(), 16);
                    }
				}
				e = p.getChild("csmblock");
                if (e != null) {
                    csmblockConfigured = true;
                    Element nu = e.getChild("start");
                    csmLow = Long.parseLong(nu.getText(), 16);
                    nu = e.getChild("end");
                    csmHi = Long.parseLong(nu.getText(), 16);
                } else {
                    csmblockConfigured = false;
                }
                // Only the presence of the crc element matters; its contents are not read.
                e = p.getChild("crc");
				if (e != null) {
                    crcConfigured = true;
                } else {
				    crcConfigured = false;
				}
				return true;
			} catch (ClassNotFoundException cnf) {
				debugWriteLn("ClassNotFoundException");
			} catch (NumberFormatException nfe) {
				debugWriteLn("NumberFormatException");
			} catch (MalformedURLException mue) {
			    debugWriteLn("MalformedURLException");
			}
			return false;
		}
	}
	
	/**
	 * Adds per-run choices (keys, sector mask, load file, CRC and auto sector flags), the two
	 * configured loaders, transmit counts used to weight progress, and the last error text shown
	 * to the user.
	 */
	public class ProgrammingInfo extends TargetSpecs {		
		int sectorMask = 0;
		int[] keys = new int[0];
		URL loadFileURL;
		boolean writeCRC = false;
		boolean autoSector = false;
		Map rawMap;
		Downloader bootDownloader;
		CLLoader loadCLLoader;
		int bootTransmits = 0;
		int loadTransmits = 0;
		String message = "";
		IntelHexReader.MemData crcMemData;
		
		public ProgrammingInfo(){
			super();
		}
		
		public void setLoadFileURL(URL loadFileURL){
		    this.loadFileURL = loadFileURL;
		}
		
		public void setKeys(int[] keys){
		    this.keys = keys;
		}
		
		public void setSectorsMask(int mask){
		    sectorMask = mask;
		}
		
		/**
		 * Auto sector selection can only be turned on when sector ranges were read; the result
		 * tells the caller whether the request was honoured.
		 */
		public boolean enableAutoSector(boolean enable){
			if (sectorsConfigured){
				autoSector = enable;
			}
            return sectorsConfigured;
        }
		
		/**
		 * CRC writing can only be turned on when the XML had a crc element.
		 */
		public boolean enableCRCWrite(boolean enable){
		    if (crcConfigured){
		        writeCRC = enable;
		    }
            return crcConfigured;
        }
        
        Downloader getDownloader(){
            return bootDownloader;
        }
            
        CLLoader getCLLoader(){
            return loadCLLoader;
        }
        
        /**
         * Instantiates the Downloader class named in the XML by reflection, applies the boot
         * timings and loads the boot file; the count loadData returns becomes the boot stage's
         * weight in updateProcess.
         */
        boolean configureBootLoader(){
            try {
                Class downloaderClass = Class.forName(downloaderClassName);
                bootDownloader = (Downloader) downloaderClass.newInstance();
                bootDownloader.configureTiming(boottxdelay, boottxburst);
                bootTransmits = bootDownloader.loadData(bootFileURL);
                return true;
            } catch (ClassNotFoundException cnf) {
                cnf.printStackTrace();
                debugWriteLn("ClassNotFoundException");
            } catch (IllegalAccessException ia) {
                ia.printStackTrace();
                debugWriteLn("IllegalAccessException");
            } catch (InstantiationException ie) {       	 
                ie.printStackTrace();
                debugWriteLn("InstantiationException");
            }
            message = "Unable to configure bootloader";
            return false;

        }
        
        /**
         * Reads the hex file into a map from decimal address strings to data word arrays,
         * optionally adds a CRC block, derives a sector mask from the block addresses, and hands
         * the map to a new CLLoader. Each map entry counts as one transmit for progress.
         */
        boolean configureCLLoader(){
            IntelHexReader reader = new IntelHexReader();
            rawMap = reader.getLinesMap(loadFileURL);               
            if (rawMap.size() == 0) {
                message = "No valid hex data";
                return false;
            }
            if (writeCRC) {
                // Every CRC word address must lie outside the csm block and, when ranges exist,
                // inside some configured sector.
                crcMemData = reader.createCRC(rawMap, csmLow, csmHi);
                for (int i = 0; i < crcMemData.data.length; i++) {
                    long addr = crcMemData.address + i;
                    if (addr >= csmLow && addr <= csmHi) {
                        message = "Invalid hex data";
                        return false;
                    }
                    // A target given only a sector count has no ranges to check against.
                    boolean allow = !sectorsConfigured;
                    // When sectorsConfigured is false, allow starts true, so the condition stops
                    // the loop before sectorLow, which was never allocated, is read.
                    for (int j = 0; !allow && j < sectorLow.length; j++) {
                        if (addr >= sectorLow[j] && addr <= sectorHigh[j]) {
                            allow = true;
                            break;
                        }
                    }
                    if (!allow) {
                        message = "CRC caused sector violation";
                        return false;
                    }
                }
                // Stored under the same decimal string key form as the hex blocks, since the loop
                // below parses keys with Long.parseLong.
                rawMap.put(Long.toString(crcMemData.address), crcMemData.data);
            }
            // Bit j is set when the start or end address of any block lies in sector j. A block at
            // 3F0000 with 0x100 words in sector 0 spanning 3F0000 to 3F1FFF sets bit 0, giving
            // mask 1.
            int sect = 0;
            Iterator set = rawMap.keySet().iterator();
            while (set.hasNext()) {
                String s = (String) set.next();
                int[] values = (int[]) rawMap.get(s);
                long baseAddr = Long.parseLong(s);
                long endAdress = baseAddr + values.length - 1;
                for (int j = 0; sectorsConfigured && j < sectorLow.length; j++) {
                    if (baseAddr >= sectorLow[j] && baseAddr <= sectorHigh[j]) {
                        sect |= (1 << j);
                    }
                    if (endAdress >= sectorLow[j] && endAdress <= sectorHigh[j]) {
                        sect |= (1 << j);
                    }
                }
            }
            // With ranges configured, a file in which no block start or end touches any sector is
            // rejected.
            if (sect == 0 && sectorsConfigured) {
                message = "Sector violation";
                return false;
            }
            // With auto sector on, the computed mask replaces any mask set through setSectorsMask.
            if (autoSector) {
                sectorMask = sect;
            }
            loadCLLoader = new CLLoader();
            loadCLLoader.configureTiming(loadtxdelay, loadtxspace);
            loadCLLoader.loadData(rawMap);
            loadTransmits = rawMap.size();
		    return true;
		}
	}
	
	/**
	 * Runs on the Timer thread every PROGRESS_DELAY_MS in windowed runs, posting the current
	 * percent to the progress bar on the UI thread. A stop is acknowledged by cancelling and
	 * clearing stopRequest, which releases the wait loop in close().
	 */
	class ProgressTask extends TimerTask {
		boolean delayOver = false;
		/**
		 * Volatile so the spin in close() sees the timer thread clear it.
		 */
		volatile boolean stopRequest = false;
		public ProgressTask(){	    
		}
		public void configure(){
		}
		public void run(){
			if (stopRequest){
				cancel();
				stopRequest = false;
			} else {
				delayOver = true;			
				final int prog = progress; //progress gets updated asynchronously
				prgShell.getDisplay().asyncExec( new Runnable ( ) {
					public void run ( ) {
						loadProgressBar.setSelection (prog);
		           }
				});
			}
		}
	}
}
