package meldatro.link;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

/**
 * A SerialPort class 'managed' by the meldatro application.
 */

public class OriginalSerialPort implements ManagedSerialPort, SerialPortEventListener{
    private InputStream serialInputStream;
    private OutputStream serialOutputStream;
    private SerialPort serialPort=null;
    private String portName;
    private boolean portIsOpen=false;
    private int overflowCtr;
    private SerialPortClient client;
    private IOMutex ioMutex=new IOMutex(); // Used to protect stream read/write
    private EventMutex eventMutex=new EventMutex(); // Used to await the end of the receiver thread
    /**
     * Set while the event thread holds the input stream, so close() can wait for it before closing
     * the streams.
     */
    private volatile boolean eventActive=false;

    class IOMutex{}
    class EventMutex{}

    /**
     * Creates a port binding with a SerialPort identified by the 'portName'.
     * Note that the port is opened with the open(...) method;
     * @param portName Name of the serial port on the system/computer.
     */
    public OriginalSerialPort(String portName){
        this.portName=portName;
    }

    /**
     * Opens the comm port with the indicated parameters.
     * Serial event listener is always 'enabled'.
     * @param bitRate Bit rate (bits per second)
     * @param dataBits Data bits (7 or 8)
     * @param stopBits Stop bits (1 or 2)
     * @param parity Parity (NONE,EVEN,ODD)
     * @param client SerialPortClient reference for handling received data from the Serial Port.
     * @throws IOException if the port cannot be opened or configured
     */
    public void open(int bitRate,int dataBits,int stopBits,int parity,SerialPortClient client) throws IOException{
        try{
            synchronized(ioMutex){ // Semaphore protect all resources
                // A second open call on an open port only rebinds the client and applies the new
                // line parameters.
                if(!portIsOpen){ // Only open the first time client binds
                    serialPort=null;
                    serialPort=(SerialPort) CommPortIdentifier.getPortIdentifier(portName).open("MeldaTro",2000);
                    serialInputStream=serialPort.getInputStream();
                    serialOutputStream=serialPort.getOutputStream();
                    serialPort.addEventListener(this);
                    serialPort.notifyOnDataAvailable(true);
                    serialPort.notifyOnOverrunError(true);
                    overflowCtr=0;
                }
                this.client=client;
                serialPort.setSerialPortParams(bitRate,dataBits,stopBits,parity);
            }
            // Set outside the lock, so it only becomes true once every step above has succeeded.
            portIsOpen=true;
        }catch(NoSuchPortException nspe){ // So make sure it is closed properly from outside
            portIsOpen=false;
            nspe.printStackTrace();
            throw new IOException("No such port.");
        }catch(PortInUseException piue){ // So make sure it is closed properly from outside
            portIsOpen=false;
            piue.printStackTrace();
            throw new IOException("Port already in use.");
        }catch(java.lang.UnsatisfiedLinkError ule){ // Occurs when the port is used by others
            portIsOpen=false;
            ule.printStackTrace();
            throw new IOException("Port already in use.");
        }catch(java.util.TooManyListenersException tmle){ // So make sure it is closed properly from outside
            portIsOpen=false;
            tmle.printStackTrace();
            throw new IOException("Too many listeners");
        }catch(IOException ioe){ // So make sure it is closed properly from outside
            portIsOpen=false;
            ioe.printStackTrace();
            throw ioe;
        }catch(UnsupportedCommOperationException ucoe){ // So make sure it is closed properly from outside
            portIsOpen=false;
            ucoe.printStackTrace();
            throw new IOException("Unsupported Comm Operation");
        }finally{
            // On any failure the partly opened streams and port are closed before the exception
            // reaches the caller.
            if(!portIsOpen){ // only keep open if all is ok
                if(serialInputStream!=null) serialInputStream.close();
                if(serialOutputStream!=null) serialOutputStream.close();
                if(serialPort!=null) serialPort.close();
            }
        }
    }

    /**
     * Is port open?
     * @return True if the port is open.
     */
    public synchronized boolean isOpen(){
        return portIsOpen;
    }

    /**
     * This must be the last method in line before closing application,
     * because when it returns the port is closed and can be opened by
     * some other application/process.
     */
    public void close() throws IOException{
        if(portIsOpen){
            synchronized(ioMutex){ // Wake up any that might be waiting
                // Cleared first so that serialEvent's loop stops and write calls are refused
                // before the streams go away.
                portIsOpen=false; // Important!!
                serialPort.notifyOnDataAvailable(false);
                serialPort.notifyOnOverrunError(false);
                ioMutex.notifyAll();
            }
            synchronized(eventMutex){ // Ensures that any pending receiver-thread stops before port close
                try{
                    while(eventActive) eventMutex.wait(100);
                }catch(InterruptedException e){
                    e.printStackTrace();
                }
            }
            synchronized(ioMutex){ // Now, resources can be closed save...
                serialPort.removeEventListener();
                serialInputStream.close();
                serialOutputStream.close();
                serialPort.close();
                serialPort=null;
            }
        }
    }

    /**
     * Writes a byte to the output of the port.
     * @param c Value of the single byte to be sent (only lower 8 bits taken into account).
     * @throws IOException
     */
    public void write(int c) throws IOException{
        if(!portIsOpen) throw new IOException("Port is not open.");
        // The open check happens outside the lock, so a close running at the same time can still
        // close the stream before this write.
        synchronized(ioMutex) {serialOutputStream.write(c);}
    }

    /**
     * Writes an array of bytes to the output of the port.
     * @param c Byte array to be sent.
     * @throws IOException
     */
    public void write(byte[] c) throws IOException{
        if(!portIsOpen) throw new IOException("Port is not open.");
        synchronized(ioMutex) {serialOutputStream.write(c);}
    }

    /**
     * Returns 'true' if one or more buffer overflow occurs.
     * @return False if no overflow encountered during read so far.
     */
    public synchronized boolean overflowOccured(){
        return (overflowCtr>0);
    }

    /**
     * Sets to on or off the DTR pin signal.
     * @param set State of the DTR pin
     * @throws java.io.IOException
     */
    public synchronized void setDTR(boolean set) throws IOException{
        if(!portIsOpen) throw new IOException("Port is not open.");
        serialPort.setDTR(set);
    }

    /**
     * Sets to on or off the RTS pin signal.
     * @param set State of the RTS pin
     * @throws java.io.IOException
     */
    public synchronized void setRTS(boolean set) throws IOException{
        if(!portIsOpen) throw new IOException("Port is not open.");
        serialPort.setRTS(set);
    }

    public void serialEvent(SerialPortEvent event){
        switch(event.getEventType()){
        case SerialPortEvent.DATA_AVAILABLE:{
            try{
                boolean newData=true;int c=0;
                // Reads one byte per pass and takes the lock only for that byte, so close() and
                // write calls can get in between. The client callback runs outside both locks.
                while(newData&&portIsOpen){
                    synchronized(eventMutex){
                        eventActive=true;} // Inform my activity
                    synchronized(ioMutex){
                        if(portIsOpen&&serialInputStream.available()>0) {newData=true;c=serialInputStream.read();}
                        else newData=false;}
                    synchronized(eventMutex){
                        eventActive=false; // Inform my inactivity
                        eventMutex.notifyAll();} // Notify closer
                    if(newData) client.serialPortInputParser(c);
                }
            }catch(IOException ioe){
                ioe.printStackTrace();
            }
        }break;
        case SerialPortEvent.OE:{
            // Only counted, never reset except by open, so overflowOccured stays true for the rest
            // of the session.
            overflowCtr++;
        }break;
        default:{
        }break;
        }
    }
}
