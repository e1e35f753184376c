package meldatro.link;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is a factory and registry for ManagedSerialPort objects.
 * The main responsibility for this class is to maintain one unique
 * ManagedSerialPort object per physical serial port.
 *
 */
public class SerialPortManager 
{   // portMap maps port identifier strings to ManagedSerialPort objects.
    /**
     * Shared by every caller and only written inside the synchronized getPort, so reads elsewhere
     * are not guarded by that lock.
     */
    public static Map portMap = new HashMap();

    /** Checks to see if a port exists in the list of ideantifiers available at the moment. */
    public static boolean serialPortIdentifierExists(String portID)
    {
        try
        {
            // Asks the comm library for the identifier each time, so a port that has disappeared
            // since an earlier call is reported as missing here.
            CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(portID);
            // A name that exists but belongs to a parallel or other non-serial port also counts as
            // absent.
            return portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL;
        }
        catch(NoSuchPortException nspe)
        {
            return false;
        }
    }

    /** Provides a list of available serial port identifier names. */
    public static String[] getSerialPortIdentifiers()
    {
        String[] sIdentifiers = {};
        Enumeration enumid = CommPortIdentifier.getPortIdentifiers();
        // Only the keys are used; a map is used so a name reported twice ends up once in the
        // result.
        Map identifiers = new HashMap();

        while(enumid.hasMoreElements())
            {
            CommPortIdentifier id = (CommPortIdentifier)enumid.nextElement();
            if(id.getPortType() == CommPortIdentifier.PORT_SERIAL)
                identifiers.put(id.getName(), "");
            
            // The array is rebuilt and re-sorted after every identifier, so the final result
            // reflects all of them; with no ports at all the empty initial array is returned.
            sIdentifiers = new String[identifiers.size()]; 
            int i = 0;
            Iterator iter = identifiers.keySet().iterator();
            while(iter.hasNext())
            {
                sIdentifiers[i] = (String)iter.next();
                i++;
            }

            // Sorted ignoring case, so "com10" and "COM2" compare by letters and digits alone,
            // giving COM1, COM10, COM2 rather than a numeric order.
            Arrays.sort(sIdentifiers, String.CASE_INSENSITIVE_ORDER);
            
            }

        return(sIdentifiers);
    }
    
    /**
     * Returns a port identified by identifier. The identifier
     * is generally something like "/dev/ttyS0" or "COM1". A port
     * with an identifier like "/dev/ttyXX" may be created,
     * opened and closed, but NOTE the client of this object must
     * close the ManagedSerialPort this object returns to
     * release the underlying serial port resource back the O/S.
     * 
     * @param identifier
     *            the identifier of the serial port object to be located
     *            in the serial port map
     * @return the ManagedSerialPort for the identifier, or null if no
     *         such serial port exists
     */
    public static synchronized ManagedSerialPort getPort(String identifier)
    {
        // A port stays in the map once created, so later calls return the same object even if the
        // device has since vanished.
        ManagedSerialPort msp = (ManagedSerialPort)portMap.get(identifier);
        if(msp == null)
        {
            // Unknown or non-serial identifiers are not cached, so null is returned and the next
            // call checks again.
            if(serialPortIdentifierExists(identifier))
            {
                msp = new OriginalSerialPort(identifier);
                portMap.put(identifier, msp);
            }
        }

        return(msp);
    }

    /**
     * Provide a simple test of the classes contained within this file.
     * 
     */
    public static void main(String[] args)
    {
        SerialPortManager x = new SerialPortManager();
        SerialPortManager.UnitTests u = x.new UnitTests();
        u.run();
    }

    public class UnitTests
    {
        public void run()
        {
            String[] identifiers = getSerialPortIdentifiers();
            System.out.println("Serial ports found: " + identifiers.length);
            for(int i = 0; i < identifiers.length; i++)
            {
                ManagedSerialPort port = getPort(identifiers[i]);
                boolean same = (port != null) && (port == getPort(identifiers[i]));
                System.out.println(identifiers[i] + ": " + (same ? "the same" : "NOT the same")
                    + " ManagedSerialPort on a second getPort");
            }
        }
    }
}
