package meldatro.link;

import meldatro.tools.ApplicationOutput;
import meldatro.tools.CSUtils;
import meldatro.tools.ReturnError;

import java.util.Map;
import java.util.Vector;

import org.jdom.Document;

/** CodeClient
 *
 * <p><DT><B>Description:</B>
 * <DD>The main CodeClient.
 *
 *
 */
public class CodeClient {

    /**
     * Shared by every instance; each activate replaces it with the current connection from
     * CodeLink.
     */
    public static CLConnection CCC;

    /** CodeClient.targetDetected
     *
     * <p><DT><B>Description:</B>
     * <DD>Has a target been detected?
     *
     *
     */
    public boolean targetDetected;


    final static int READ_WORD_CMD = 0x01;
    final static int READ_WORD_32_CMD = 0x31;
    final static int WRITE_WORD_CMD = 0x33;
    final static int VIEWER_ADD_VAR_CMD = 0x14;

    final static int DATA_SCOPE_CMD = 0x18;
    final static int DATA_SCOPE_ADD_VAR_CMD = 0x1a;

    final static int WRITE_WORD_32_CMD = 0x32;  // Writes a word in a 32-bit address space.
    final static int VIEWER_ADD_VAR_32_CMD = 0x34;  // Add a variable for viewing
    final static int DATA_SCOPE_ADD_VAR_32_CMD = 0x3a;  // Add a variable to scope viewer

    public final static int UP_ONE_CMD = 0x15; // Special CL command for upMode
    public final static int NEW_STREAM_CMD = 0x16; // Special CL command for upMode
    public final static int ENDOF_STREAM_CMD = 0x17; // Special CL command for upMode
    public final static int DATA_SCOPE_TRIGGER_CMD = 0x19;// in upmode
    public final static int DATA_IN_CMD = 0x1c;
    public final static int SCOPE_RESEND = 0x1b; // Any scoped data will be resent now.


    // CodeClient.activate
    /**
     *
     * <p><DT><B>Description:</B>
     * <DD>Activate the codeClient
     *
     *
     * @param d  The symbol configuration document
     * @param linkport The location of the linkport
     * @return If the target could be found.
     */
    public ReturnError activate(Document d, String linkport){
        ReturnError rError = ConfigureCC(d, linkport);

        if(rError.error ==0){  // OK
            targetDetected = true;
        } else targetDetected = false;
        return(rError);
    }


    // CodeClient.release
    /**
     *
     * <p><DT><B>Description:</B>
     * <DD>Release all resources
     *
     *
     */
    public void close(){
        // Disconnects the connection held by CodeLink, which all instances share.
        if(CCC !=null) CodeLink.releaseService();
    }


    // CodeClient.getSymbolNames
    /**
     *
     * <p><DT><B>Description:</B>
     * <DD>Get a vector of sorted symbol names
     *
     *
     * @return A vector of sorted symbol names
     */
    public Vector getSymbolNames(){
        return CodeLink.getSymbolNames();
    }


    // CodeClient.getSymbolUnit
    /**
     *
     * <p><DT><B>Description:</B>
     * <DD>Get the unit of a symbol.
     *
     *
     * @param name The name of the symbol.
     * @return The unit of the symbol.
     */
    public String getSymbolUnit(String name){
        CSSymbol symbol = (CSSymbol) CodeLink.getSymbol(name);
        // Unknown names give "???" rather than null.
        if (symbol!=null) return symbol.getUnit();
        else return "???";
    }


// Specific inits etc...



    /** CodeClient.ConfigureCC
     *
     * <p><DT><B>Description:</B>
     * <DD>Configure the CodeClient.
     *
     * @param d    the symbol configuration document.
     * @param port the name of the port.
     */

    public ReturnError ConfigureCC(Document d, String port){
        ReturnError rError = CodeLink.createService(d, port);

        if(rError.error !=0){
            ApplicationOutput.println("Could not configure service");
            return (rError);
        }else {
            CCC = CodeLink.getService();
            if(CCC ==null){
                ApplicationOutput.println("Could not activate service (File not found)");
                rError.error =1;
                rError.message ="Could not activate service";
                return rError;
            }else {
                ApplicationOutput.println("Component ID: " + CCC.getCodeGUID());
                // A missing symbol list counts as failure even when the link and configuration
                // succeeded.
                if (getSymbolNames()== null){
                    ApplicationOutput.println("No Symbols...");
                    rError.error =1;
                    rError.message ="No symbols...";
                    return rError;
                }
            }
        }
        return (rError);
    }

// Some message routines


// Build a message from the op code and arguments and send it
private int sendMessage(int oc, int[] arguments, int timeout, CLCallBack cb){
    // The message holds one slot per argument, filled in order.
    CLMessage msg = new CLMessage(arguments.length, oc);
    for (int i=0; i<arguments.length;i++) msg.setArg(i,arguments[i]);
    return(CCC.sendMessage(msg,timeout, cb));
}

public int sendMessage(CLMessage msg, int timeout, CLCallBack cb){
    return(CCC.sendMessage(msg,timeout, cb));
}


public void registerCallback(int op_code, CLCallBack callBack){
    CCC.registerCallback(op_code, callBack);
}

public void retireCallback(int op_code){
    CCC.retireCallback(op_code);
}




/** CodeClient.selectScopeVars
 *
 * <p><DT><B>Description:</B>
 * <DD>This function passes the transport engine the symbols that must be scoped. It consists of a call to 'scope add var' for each symbol and
 * one to 'data scope' that triggers the scope.
 *
 * @param scopedSymbols A Vector containing the symbols than need to scoped.
 * @param points The requested points.
 * @param pretrigger The requested pretrigger.
 */


public void selectScopeVars(Vector scopedSymbols, int points, double pretrigger){
    // With nothing selected no scope command is sent, so an earlier scope setup is left as it was.
    if (scopedSymbols.size() ==0) return; // no Symbols selected

    for (int i=0;i<scopedSymbols.size();i++){
        CSSymbol scopeSymbol = (CSSymbol) scopedSymbols.get(i);
        ApplicationOutput.println("Symbol "+scopeSymbol.getName());
        // Addresses above 16 bits are split into a high and a low 16-bit word for the 32-bit
        // command; 0x12345 goes out as 0x1 and 0x2345.
        if(scopeSymbol.getAddress()>0xFFFFl) {
            int[] args = new int[2];
            args[0] = (int) (scopeSymbol.getAddress() >> 16);
            args[1] = (int) (scopeSymbol.getAddress() & 0xFFFF);
            sendMessage(DATA_SCOPE_ADD_VAR_32_CMD, args, 0, null);
        } else {
            int[] args = new int[1];
            args[0] = (int) scopeSymbol.getAddress();
            sendMessage(DATA_SCOPE_ADD_VAR_CMD, args, 0, null);
        }
    }


    // Sent only after every variable has been added, because this command starts the scope with
    // the set added so far.
    int[] args = new int[2];
    args[0] = points;
    // Fraction of the points kept after the trigger; with 1000 points and pretrigger 0.25 this
    // gives floor(10 * 75) = 750, so pretrigger is a fraction between 0 and 1, not a percentage.
    args[1] = (int) Math.floor(points / 100.0 * (100.0 - 100.0 * pretrigger));
    sendMessage(DATA_SCOPE_CMD, args, 0, null);
}



    /** CodeClient.selectVarViewVars
 *
 * <p><DT><B>Description:</B>
 * <DD>This function passes the transport engine the symbols that must be viewed. All registered symbols are retired first,
 * then each symbol is registered and added with a 'viewer add var' command.
 *
 * @param varViewSymbols A Map of symbols that need varViewing.
 */


    public void selectVarViewVars(Map varViewSymbols){
        // An empty map still retires every registered symbol, which clears the viewer.
        if (varViewSymbols.size() ==0) {      // no symbols selected.
            CCC.retireAllSymbols();
            return;
        }
        // All symbols are retired before registering the new set, so the viewer holds exactly the
        // symbols in the map afterwards.
        CCC.retireAllSymbols();

        for (Object key : varViewSymbols.keySet()){
            CLSymbol varViewSymbol = (CLSymbol) varViewSymbols.get(key);
            CCC.registerSymbol(varViewSymbol);
            if(varViewSymbol.getAddress()>0xFFFF) {
                int[] args = new int[2];
                args[0] = (int) (varViewSymbol.getAddress() >> 16);
                args[1] = (int) (varViewSymbol.getAddress() & 0xFFFF);
                sendMessage(VIEWER_ADD_VAR_32_CMD, args, 0, null);
            } else {
                int[] args = new int[1];
                args[0] = (int) varViewSymbol.getAddress();
                sendMessage(VIEWER_ADD_VAR_CMD, args, 0, null);
            }
        }
    }



    /**
     * remoteWrite
     *
     * Write a variable to the target.<br><br>
     *
     * Addresses above 16 bit are written with the 32-bit write command.
     *
     * <dl><dt><b>Postcondition: </b><dd>Symbol is registered in CC object, message sent.
     * </dl>
     * @param targetSymbol A symbol to write remote.
     */

    public void remoteWrite(CLSymbol targetSymbol){

        // Convert data into the msg
        byte[] data = targetSymbol.dataOut();
        // Bytes are signed in Java; adding 256 turns a negative byte back into 0..255 before the
        // two are joined big-endian, so 0x12,0xF4 gives 0x12F4.
        int a = data[0];
        if (a < 0) a += 256;
        int b = data[1];
        if (b < 0) b += 256;
        int dataWord = a * 256 + b;

        // Registered before sending so the echo that comes back can be routed to this symbol.
        CCC.registerSymbol(targetSymbol);

        // Addresses above 16 bit need the 32-bit command
        if(targetSymbol.getAddress()<=0xffffl){
            int[] args = new int[2];
            args[0] = (int) targetSymbol.getAddress();
            args[1] = dataWord;
            sendMessage(WRITE_WORD_CMD, args, 0, null);
        }else{
            ApplicationOutput.println("Writing to: "+ Long.toHexString(targetSymbol.getAddress()));
            int[] args = new int[3];
            args[0] = (int) (targetSymbol.getAddress()>>16);
            args[1] = (int) (targetSymbol.getAddress()&0xffffl);
            args[2] = dataWord;
            sendMessage(WRITE_WORD_32_CMD, args, 0, null);
        }
    }








    /**
     *
     * remoteRead
     *
     * Read a variable from the target. <br><br>
     * Addresses above 16 bit are read with the 32-bit read command.<br>
     *
     * <dl><dt><b>Postcondition: </b><dd>READ_WORD or READ_WORD_32 sent
     * </dl>
     * @param targetSymbol A symbol to read remote.
     */

    public void remoteRead(CLSymbol targetSymbol){
        // Registered before the read is sent so the reply can be matched to this symbol and raise
        // its data-in counter.
        CCC.registerSymbol(targetSymbol);
        if(targetSymbol.getAddress()<=0xffff){
            int[] args = new int[1];
            args[0] = (int) targetSymbol.getAddress();
            sendMessage(READ_WORD_CMD, args, 0, null);
        }else{
            int[] args = new int[2];
            args[0] = (int) (targetSymbol.getAddress()>>16);
            args[1] = (int) (targetSymbol.getAddress()&0xffffl);
            sendMessage(READ_WORD_32_CMD, args, 0, null);
        }
    }





    // This method reads a variable (but with feedback)
    public int readVariable(CSSymbol cSymbol){
        // Returns 1 even when no reply came within the timeout; only an interrupt gives -3.
        int error = 1;
        try{
            // The caller holds the symbol's monitor so wait can be used on it; whatever notifies
            // on the reply has to lock the same symbol.
            synchronized(cSymbol){
                // The counter is cleared before the request; dataIsComplete then becomes true only
                // from a reply to this read.
                cSymbol.resetDataInCtr();
                remoteRead((CLSymbol) cSymbol);
                // The wait is skipped when the reply already arrived, and it ends early when the
                // symbol is notified; after 500 ms without a reply the error counter grows.
                if (!cSymbol.dataIsComplete()) {
                    cSymbol.wait(500);
                }
                if(!cSymbol.dataIsComplete()){
                    cSymbol.incrementErrorCtr();
                    // But still return value
                }
            }
        } catch (InterruptedException e){
            error = -3;
        }
        return (error);
    }



    // Method writes a variable (but with feedback)
    public int writeVariable(CSSymbol cSymbol){
        int error = 1;
        try{
            synchronized(cSymbol){

                // At most 5 writes are sent, each followed by up to 500 ms waiting for the echo.
                int retry = 5;
                cSymbol.resetDataInCtr();
                while(!cSymbol.dataIsComplete() && retry>0) {
                    ApplicationOutput.println("Attempt "+ retry);
                    cSymbol.resetDataInCtr();
                    remoteWrite((CLSymbol) cSymbol);
                    if (!cSymbol.dataIsComplete()) {
                        cSymbol.wait(500);
                    }
                    retry--;
                }

                // If echo not received -> error.
                if(!cSymbol.dataIsComplete()){
                    cSymbol.incrementErrorCtr();
                    // -1 means no echo after every retry, -3 an interrupt, and 1 that the echo
                    // arrived.
                    error = -1;
                }
            }
        } catch (InterruptedException e){
            error = -3;
        }
        return (error);
    }





    /** CodeClient.main
     *
     * <p><DT><B>Description:</B>
     * <DD>The main routine.
     *
     * @param args command line argument
     */

    public static void main(String[] args) {
        CodeClient cc = new CodeClient();


        cc.new UnitTests().run();

    }



    public class UnitTests {

        String coffFileName = "D:/eclipsews/C2000_32/28335_Example/demo/test.out";
        String symbolFileName = "D:/eclipsews/C2000_32/28335_Example/demo/test.sdb";
        String configFileName = "D:/eclipsews/C2000_32/28335_Example/demo/test.ccx";
        String port = "COM14";

        String symbolName = "TriangleCounter (T_UINT,C)";     // 32-BIT

        int ctr = 0;

        public void run(){
            testWithCom();
        }



        public void symbolTest(){
            System.out.println("Testing with MeldaTro core "+ CSUtils.getVersion());
            ApplicationOutput.setSuperQuiet(true); // Don't print anything from inside the link

            System.out.println("Running test!");
            String[] args = new String[0];
            ReturnError er = CodeLink.readCoff(coffFileName, configFileName, args);
            if(er.error!=0) {
                // We can early exit
                System.out.println("Error: " +er.message);
                return;
            }

            Document d = CSUtils.readXMLSymbolConfiguration(symbolFileName, configFileName);

            ExtendedCodeSymbolReader cd = new ExtendedCodeSymbolReader();
            int erS = cd.loadXML(d, "B7-B4-8C-AC-FD-FE-F4-08");

            if (erS!=ExtendedCodeSymbolReader.XML_OK) {
                System.out.println("Unable to retrieve symbols");
                return;
            }

            Map symbols = cd.getSymbolMap(); // get the map

            if (symbols==null){ // there should be something in here!
                System.out.println("No symbols found");
                return;
            } // no symbols in this configuration file!!


            CSSymbol coffSymbol = (CSSymbol) symbols.get("ISR2PowerStageState (T_ENUM,C)");

            // Test if we can receive the tagged variables
            String tags[]  = coffSymbol.getEditChoice();
            for (int i =0; i< tags.length; i++){
                System.out.println("Choices for Edit: "+tags[i]);
            }

            if(!coffSymbol.setValue("3")){
                System.out.println("Write Error");
                return;
            }

            coffSymbol.fakeWriteRead();

            System.out.println("Result of fake Write: " +coffSymbol.getValue());

            CodeLink.releaseService();
            System.exit(0);
        }





        /** CodeClient.testWithCom
         *
         * <p><DT><B>Description:</B>
         * <DD>Repeatedly open a link, read a symbol for a while and close the link again.
         */

        public void testWithCom(){
            new StartStopThread().start();
        }


        class StartStopThread extends Thread {
            public void run(){

                // Loops until activation fails; each pass opens the link, reads for up to 60 s and
                // closes again.
                while (true){ // A break or exit must be present.
                    ApplicationOutput.setSuperQuiet(true); // Don't print anything from inside the link
                    CodeClient cc = new CodeClient();


                    ReturnError er1 = cc.activate(CSUtils.readXMLSymbolConfiguration(symbolFileName,configFileName), port);

                    if(er1.error!=0) {
                        // We can early exit
                        System.out.println("Error: " +er1.message);
                        break;
                    }

                    ctr++;

                    ReadSymbolThread rt = new ReadSymbolThread(cc);
                    rt.start();



                    synchronized(rt){
                        try {
                            System.out.println("Begin wait...");
                            rt.wait(60000);
                        } catch (InterruptedException e) {
                            ApplicationOutput.println("InterruptedException2!");
                            e.printStackTrace();
                        }
                        System.out.println("Requesting stop.");
                        // The flag is set and notified while holding rt's monitor, which wakes the
                        // reader from its 300 ms wait.
                        rt.stopRequest = true;
                        rt.notifyAll();
                    }

                    while (rt.stopRequest) Thread.yield();


                    System.out.println("Attempting close");
                    cc.close();

                    System.out.println();
                    System.out.println("Communication established and closed "+ctr+" times.");
                }
            }
        }





        class ReadSymbolThread extends Thread {
            CodeClient cc;

            public ReadSymbolThread(CodeClient c){
                cc = c;
            }

            public volatile boolean stopRequest = false;
            public void run(){

                CSSymbol cSymbol2 = (CSSymbol) CodeLink.getSymbol(symbolName);
                // The monitor is held for the whole loop and released only inside wait, so the
                // stop request can get in only between reads.
                synchronized(this){
                    while(!stopRequest){
                        cc.readVariable(cSymbol2);
                        System.out.print(cSymbol2.getValue()+" ");
                        try {
                            this.wait(300);
                        } catch (InterruptedException e) {
                            ApplicationOutput.println("InterruptedException2!");
                            e.printStackTrace();
                        }
                    }
                }
                // Clearing the flag tells the waiting loop that this thread is done.
                stopRequest = false; // finished
                System.out.println("ReadSymbolThread died naturally...");
            }
        }

    } // unit test class




} // CodeClient class
