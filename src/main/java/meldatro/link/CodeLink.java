package meldatro.link;

import meldatro.tools.ApplicationOutput;
import meldatro.tools.CoffReader;
import meldatro.tools.License;
import meldatro.tools.ReturnError;

import java.util.Map;
import java.util.Vector;

import org.jdom.Document;

/**
 * CodeLink
 *
 * The generic CodeLink class. Can only be used from the Class level, cann 'just be called': CodeLink.some_method().
 *
 */
public class CodeLink {

	public static CLCom      connection;
	public static Map        symbols;
	private static String host=null;  // com port, ip address, etc...
	private static String componentID; // guid
	private static ExtendedCodeSymbolReader cld;


	/**
	 * Read a COFF file after checking the license.
	 * 
	 * @param coffFile The name and place of the COFF file.
	 * @param sdbFile Filename of the SDB file.
	 * @param arguments Array with optional arguments.
	 * @return A ReturnError object to signal status.
	 */

	public static ReturnError readCoff(String coffFile, String sdbFile, String [] arguments){
		// Check License
		int license_type = License.checkLicense(ApplicationOutput.getApplicationDir() + "/license.txt");
		if(license_type <0){
			return new ReturnError(-1, "No valid license found!");
		}
		CoffReader coffReader = new CoffReader(arguments, license_type);
		ReturnError rError = coffReader.execute(coffFile, sdbFile);
		return rError;
	}

	/** CodeLink.createLink
	 *
	 * <p><DT><B>Description:</B>
	 * <DD>Create a link with a COM port or IP.
	 *
	 *
	 * @param linkPort The port.
	 */

	public static ReturnError createLink(String linkPort){

		ReturnError rError = new ReturnError();
		// Any earlier connection is closed before the static one is replaced.
		if(connection != null) connection.disconnect();
		host = linkPort;

		connection = new CLCom(linkPort);

		try {
			connection.connect(null);
			componentID = connection.getCodeGUID();
			// A connection that cannot report its GUID counts as failed and is closed again.
			if(componentID == null){
				ApplicationOutput.println("Could not detect Code GUID!");
				rError.error=1;
				rError.message="Could not retreive code GUID";
				connection.disconnect();
			} else {
				ApplicationOutput.println("Detected Code GUID: "+componentID);
			}
		} catch (CLCom.CouldNotOpenPortException e) {
			rError.error=1;
			rError.message="Could not open port "+linkPort;
			ApplicationOutput.println("Could not open: "+linkPort);
			connection.disconnect();
		} catch (CLCom.NoComponentDetectedException e) {
			rError.error=1;
			rError.message="No target detected on: "+linkPort;
			ApplicationOutput.println("No target detected on: "+linkPort);
			connection.disconnect();
		}

		return rError;
	}


	/** CodeLink.createService
	 *
	 * <p><DT><B>Description:</B>
	 * <DD>Create the service. A table is created.
	 *
	 *
	 * @param d
	 *            The symbol configuration document.
	 * @param port
	 * @return A ReturnError object to signal status.
	 */

	public static ReturnError createService(Document d, String port){

		ReturnError rError = createLink(port);
		// The link must be up first, because the component ID it reads selects the symbol set to
		// load.
		if(rError.error !=0) return(rError);

		cld = new ExtendedCodeSymbolReader();
		int ok = cld.loadXML(d, componentID);
		// Any other result fails with no message.
		if (ok == ExtendedCodeSymbolReader.XML_OK){ // We have read a configuration!
			symbols = cld.getSymbolMap();
			if (symbols == null){
				rError.error = 1;
				rError.message="Missing symbol definitions";
				ApplicationOutput.println(rError.message);
				connection.disconnect();
			} else {
				// The connection gets the symbol table so replies can be handed to the right
				// symbol.
				connection.assignSymbolTable(symbols);
			}
		} else {
			rError.error = 1;
			if (ok == ExtendedCodeSymbolReader.NO_SUCH_BUILD) {
				rError.message="Could not find symbol information for\nthis build ("+componentID+")!";
				ApplicationOutput.println(rError.message);
			} else if(ok == ExtendedCodeSymbolReader.MISSING_SECTION) {
				rError.message="Missing section";
				ApplicationOutput.println(rError.message);
			}
			connection.disconnect();
		}
		return(rError);
	}


	public static CLConnection getService(){
		return connection;
	}

	public static void releaseService(){
		if(connection != null) connection.disconnect();
	}

	public static Vector getSymbolNames(){
		// Works only after createService has created the reader; before that cld is null.
		return cld.getSymbolNames();
	}

	public static CLSymbol getSymbol(String tag){
		return (CLSymbol) symbols.get(tag);
	}

}
