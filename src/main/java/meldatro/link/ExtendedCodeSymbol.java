package meldatro.link;

import meldatro.tools.ApplicationOutput;
import meldatro.tools.CodeSymbol;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Element;

/** ExtendedCodeSymbol
 *
 * <p><DT><B>Description:</B>
 * <DD>Extens the <tt>CodeSymbol</tt> class with reference and scalefactor.
 *
 */
public class ExtendedCodeSymbol
extends CodeSymbol
implements CLSymbol, CSSymbol {


	public static final String[] extendedFieldNames = new String[]{
		"Name",
		"Alias",
		"Fixed-Point",
		"Reference",
		"Min",
		"Max"};


	private int     fixedPoint;
	private String  alias;
	private double  refValue;           // Reference value
	private double[] limits;
	private ExtendedCodeSymbolReader.Reference ref;
	private String     status;
	private Map      tagsMap;
	private Map      invTagsMap;

	// Counters for in and out. For a safe connection
	private int dataInCtr = 0;
	private int dataOutCtr = 0;

	private int inValue;
	private int outValue;

	private int errorCtr = 0;

	/** ExtendedCodeSymbol.ExtendedCodeSymbol
	 *
	 * <p><DT><B>Description:</B>
	 * <DD>Constructor based on string.
	 *
	 *
	 * @param row The row to decode.
	 */

	public ExtendedCodeSymbol(String row){
		super(row);
		StringTokenizer tokenizer = new StringTokenizer(row);
		alias = tokenizer.nextToken();
		fixedPoint = 0;
		refValue = 1; // Just plain!
	}

	/** ExtendedCodeSymbol.ExtendedCodeSymbol
	 *
	 * <p><DT><B>Description:</B>
	 * <DD>Constructor based on XML.
	 *
	 *
	 * @param config The XML element to be used.
	 */
	public ExtendedCodeSymbol(Element config){
		super(config);
		StringTokenizer tokenizer = new StringTokenizer(name);
		alias = tokenizer.nextToken();
	}



	/** ExtendedCodeSymbol.toXML()
	 *
	 * <p><DT><B>Description:</B>
	 * <DD>Convert the information to XML.<br>
	 *
	 *
	 * @return The Element(-tree) that can be attached to the Document.
	 */

	public Element toXML(){
		ApplicationOutput.println("toXML "+name);
		Element returnElement = super.toXML();

		Element fieldElement = new Element("alias");
		fieldElement.setText(alias);
		returnElement.addContent(fieldElement); // append the element.

		fieldElement = new Element("fixed-point");
		fieldElement.setText(Integer.toString(fixedPoint));
		returnElement.addContent(fieldElement); // append the element.

		fieldElement = new Element("reference");

		fieldElement.setText(Double.toString(refValue));
		returnElement.addContent(fieldElement); // append the element.


		if (limits != null){
			ApplicationOutput.println("TABLE WITH LIMS: "+name);
			fieldElement = new Element("min");
			fieldElement.setText(Double.toString(limits[0]));
			returnElement.addContent(fieldElement); // append the element.

			fieldElement = new Element("max");
			fieldElement.setText(Double.toString(limits[1]));
			returnElement.addContent(fieldElement); // append the element.
		}

		return(returnElement);


	}

	/** extendSymbol
	 *
	 * <p><DT><B>Description:</B>
	 * <DD>Extend the symbol with reference, limit and tag information.<br>
	 *
	 *
	 * @param extension The element with the extended information
	 * @param refMap The reference table
	 * @param limMap The limit table
	 * @param tags The tag-token map
	 */

	public void extendSymbol(Element extension, Map refMap, Map limMap, Map tags){
		tagsMap = tags;			         // The tag-token map.
		// Make a inverse tag map.
		invTagsMap = new HashMap();
		Iterator it = tagsMap.keySet().iterator();
		while (it.hasNext()){
			String key = (String) it.next();
			String val = (String) tagsMap.get(key);
			invTagsMap.put(val,key);
		}
		extendSymbol(extension, refMap, limMap);  // And do the other stuff.
	}

	public void extendSymbol(Element extension, Map refMap, Map limMap){
		valid = true;
		try{
			name = extension.getChild("name").getText();
			alias = extension.getChild("alias").getText();
			fixedPoint = Integer.parseInt(extension.getChild("fixed-point").getText());
			String refStr = extension.getChild("reference").getText();

			// Either a number or the name of a reference.
			try{
				// A reference given as a number is used as is, and only a string that fails to
				// parse is looked up as a named reference.
				refValue = (new Double(refStr)).doubleValue();

			}catch(NumberFormatException er){
				ref = (ExtendedCodeSymbolReader.Reference) refMap.get(refStr);
				// An unknown reference name marks the symbol invalid while keeping the fields read
				// so far.
				if (ref == null) valid = false;
				else refValue = ref.value;
			}

			// Limits
			ExtendedCodeSymbolReader.Limit lim = (ExtendedCodeSymbolReader.Limit) limMap.get(name);
			if (lim != null){ // We HAVE a limit item
				limits = new double[2];
				limits[0] = lim.min;
				limits[1] = lim.max;
			}


		}catch(NullPointerException e) {
			ApplicationOutput.println("Null pointer Error");
			valid = false;
		}catch(NumberFormatException e) {
			ApplicationOutput.println("Format Error");
			valid = false;
		}
	}


	/** ExtendedCodeSymbol.getRef
	 *
	 * <p><DT><B>Description:</B>
	 * <DD>Get the reference value of the variable
	 *
	 *
	 * @return The reference value of the variable.
	 */

	public double getRef(){
		if (ref != null) return ref.value;
		else return refValue;
	}

	public String getRefString(){
		if (ref != null) return ref.name;
		else return Double.toString(refValue);
	}


	/** ExtendedCodeSymbol.getUnit
	 *
	 * <p><DT><B>Description:</B>
	 * <DD>Get the unit
	 *
	 *
	 * @return The unit string.
	 */

	public String getUnit(){

		// Order matters: a named reference wins over a numeric one, which wins over the
		// fixed-point format.
		if (ref != null){          // When reference is used, we show the strings defined there.
			return ref.unit;
		} else if (refValue != 1.0){  // Result in part per unit
			return "?";
		} else if (fixedPoint !=0){
			return "Q"+Integer.toString(fixedPoint);
		} else return "-";
	}


	/** ExtendedCodeSymbol.getAlias
	 *
	 * <p><DT><B>Description:</B>
	 * <DD>Return the alias (this is not the internal name).
	 *
	 *
	 * @return The alias for the symbol
	 */

	public String getAlias(){
		return alias;
	}


	/** ExtendedCodeSymbol.getLimits
	 *
	 * <p><DT><B>Description:</B>
	 * <DD>Return the limits
	 *
	 *
	 * @return the double array
	 */

	public double[] getLimits(){
		return limits;
	}

	/** ExtendedCodeSymbol.getStatus
	 *
	 * <p><DT><B>Description:</B>
	 * <DD>Symbol Status Field...
	 *
	 *
	 * @return The status string
	 */

	public String getStatus(){
		return status;
	}


	/** ExtendedCodeSymbol.getName()
	 *
	 * <p><DT><B>Description:</B>
	 * <DD>Get the name of the symbol.
	 *
	 *
	 * @return The symbol name.
	 */

	public String getName(){
		return this.name;
	}

	public int getQLocation(){
		return fixedPoint;
	}

	public long getAddress(){
		return value;
	}

	public int getEditType(){
		return 0;
	}

	public String[] getEditChoice(){
		String[] ret = new String[0];

		if (tagsMap != null) {
			ret = new String[tagsMap.size()];
			Iterator it = tagsMap.keySet().iterator();
			int i = 0;
			while (it.hasNext()){
				Object key = it.next();
				ret[i]	= (String) tagsMap.get(key);
				i++;
			}
		}

		return(ret);
	}


	/** ExtendedCodeSymbol.getTypeDef
	 *
	 * <p><DT><B>Description:</B>
	 * <DD>Get the typedef.
	 *
	 *
	 * @return The typedef.
	 */

	public String getTypeDef(){
		return typedef;
	}


	// CodeSymbol.dataIn
	/**
	 * Brief
	 *
	 * <p><pre><b>Description:</b>
	 * This method receives the raw data to be stored into the symbol.
	 * In this version, an integer is received.
	 * </pre></p>
	 *
	 * <pre><b>Precondition: </b>arg1 not null
	 * <b>Postcondition: </b>Raw data stored internally
	 * </pre>
	 *
	 * @param token - The results from the read command.
	 */

	public void dataIn (byte[] token) {
		int a = token[0];
		if(a <0) a+=256;
		int b = token[1];
		if(b <0) b+=256;
		inValue= a*256+b;
		dataInCtr++;  // Important: increment counter.
	}


	// CodeSymbol.dataOut
	/**
	 * Brief
	 *
	 * <p><pre><b>Description:</b>
	 * This method sends the raw data from the symbol.
	 * In this version, an integer is sent.
	 * </pre></p>
	 *
	 * @return token - The data to be sent back.
	 */


	public byte[] dataOut () {
		// transform the dataword to a two-length array
		byte[] out = new byte[2];

		// Only the low 16 bits of outValue go out, high byte first.
		out[0] = (byte) (outValue >> 8);
		out[1] = (byte) (outValue & 0xFF);
		dataOutCtr++;  // Important: increment counter.
		return out;
	}

	/**
	 * Returns the data in counter.<br><br>
	 *
	 *
	 */
	public int getDataInCtr() {
		return(this.dataInCtr);
	}

	/**
	 * Returns if data is completely received.<br><br>
	 *
	 *
	 */
	public boolean dataIsComplete() {
		// Set by any reply since the last reset, one is enough.
		return(0 < this.dataInCtr);
	}


	/**
	 * Increment Error Counter.<br><br>
	 *
	 *
	 */
	public void incrementErrorCtr(){
		errorCtr ++;
	}

	/**
	 * Get Error Counter.<br><br>
	 *
	 *
	 */
	public int getErrorCtr(){
		return (errorCtr);
	}

	/**
	 * Reset Error Counter.<br><br>
	 *
	 *
	 */
	public void resetErrorCtr(){
		errorCtr = 0;
	}

	/**
	 * Reset the data in counter.
	 *
	 * <br><br>
	 *
	 *
	 */
	public void resetDataInCtr(){
		dataInCtr = 0;
	}

	public void reset() {
		resetErrorCtr();
		resetDataInCtr();
	}




	/** ExtendedCodeSymbol.getRawValue
	 *
	 * <p><DT><B>Description:</B>
	 * <DD>Get the raw value (from the integer).
	 *
	 *
	 * @return The raw value in a String.
	 */

	public String getRawValue(){
		int tempValue = inValue;

		if (type.equals("T_INT") || type.equals("T_CHAR"))	{
			// Signed types are read as 16-bit two's complement: 65535 becomes -1.
			if (tempValue > 32767) {
				tempValue -= 65536;
			}
		}
		return String.valueOf((double) tempValue);
	}


	public boolean setRawValue(String stringValue) throws NumberFormatException {
		// Raw value
		outValue = (int) (new Double(stringValue)).doubleValue();
		return true;
	}



	/** ExtendedCodeSymbol.setValue
	 *
	 * <p><DT><B>Description:</B>
	 * <DD>Set the value in human format.
	 *
	 *
	 * @return true if setting is valid and within limits.
	 */

	public boolean setValue(String stringValue){
		double numValue;
		String tempString;

		// translate if needed
		if(invTagsMap != null) {
			tempString = (String) invTagsMap.get(stringValue);

			// A tag stands for a raw value; a string that is not a tag is parsed as a number.
			if(tempString != null) return setRawValue(tempString); // invalid tags are ignored
		}
		try {
			numValue = (new Double(stringValue)).doubleValue();
			if(limits != null && (numValue < limits[0] || numValue > limits[1])){
				status = "Limits Violation";
				return false;
			}
		} catch (NumberFormatException e){
			status = "Format Error";
			return false;
		}
		int rawValue = 0;
		// Zero skips the scaling and gives a raw 0.
		if(numValue !=0) {
			double power = Math.pow( 2.0,this.fixedPoint);
			double factor = power / this.refValue;   // because of the part per unit system
			// Rounds half away from zero. With Q15 and reference 1, 0.5 becomes round(0.5 * 32768)
			// = 16384.
			if(numValue >= 0) rawValue=(int) Math.floor(numValue*factor+0.5);
			else rawValue=(int) Math.ceil(numValue*factor-0.5);
		}
		return setRawValue(String.valueOf((double) rawValue));
	}

	public double getNumValue(){
		int tempValue;
		double tempDouble;
		tempDouble = (new Double(getRawValue())).doubleValue();

		tempValue = (int) tempDouble;

		// A raw 0 returns 0.0 at once, so -0.0 never shows.
		if(tempValue == 0) return 0.0;  // Remove Negative zero
		else {
			double power = Math.pow( 2.0,this.fixedPoint);
			double factor = power/refValue;   // because of the part per unit system!
			double unscaledValue= tempValue / factor;

			// Round to one decimal more than the scale factor needs
			double dev = 1.0+Math.ceil(Math.log(factor)/Math.log(10));
			double qq = Math.pow(10, dev);
			double result=0;
			if(unscaledValue >=0) result=Math.floor(unscaledValue * qq+0.5)/qq;
			else result=Math.ceil(unscaledValue * qq-0.5)/qq;
			return result;
		}
	}
	/** ExtendedCodeSymbol.getNumPUValue
	 *
	 * <p><DT><B>Description:</B>
	 * <DD>Get the value of the symbol in PU.
	 *
	 *
	 * @return the PU value
	 */

	public double getNumPUValue(){
		int tempValue;
		double tempDouble;
		tempDouble = (new Double(getRawValue())).doubleValue();
		tempValue = (int) tempDouble;

		if(tempValue == 0) return 0.0;  // Remove Negative zero
		else {
			double power = Math.pow( 2.0,this.fixedPoint);
			// Only the Q format is applied here; the reference value is left out.
			double factor = power;   // Here, we do not have the part per unit issue!
			double unscaledValue= tempValue / factor;

			// Round to one decimal more than the scale factor needs
			double dev = 1.0+Math.ceil(Math.log(factor)/Math.log(10));
			double qq = Math.pow(10, dev);
			double result=0;
			if(unscaledValue >=0) result=Math.floor(unscaledValue * qq+0.5)/qq;
			else result=Math.ceil(unscaledValue * qq-0.5)/qq;
			return result;
		}
	}

	public String getPUValue(){
		return (String.valueOf(this.getNumPUValue()));
	}

	/** ExtendedCodeSymbol.getValue
	 *
	 * <p><DT><B>Description:</B>
	 * <DD>Get the value in a human format.
	 *
	 *
	 * @return String with value, the tag if one matches, or the raw value if it cannot be converted.
	 */

	public String getValue(){
		int tempValue;
		double tempDouble;

		String tempString = getRawValue(); // Get the raw value from the integer

		// Check the table to show the tags if present.
		if(tagsMap != null) {
			// Tags are looked up by the raw value string such as "3.0", so tag keys have to be in
			// that form; without a match the raw string is returned unscaled.
			String result = (String) tagsMap.get(tempString);
			if(result != null) tempString = result; // invalid tags are ignored

		} else {
			try{
				tempDouble = (new Double(tempString)).doubleValue();
				tempValue = (int) tempDouble;
				if(tempValue == 0) return String.valueOf(0.0);  // Remove Negative zero
				else {
					double power = Math.pow( 2.0,this.fixedPoint);
					double factor = power/refValue;   // because of the part per unit system
					double unscaledValue= tempValue / factor;

					// Round to one decimal more than the scale factor needs
					double dev = 1.0+Math.ceil(Math.log(factor)/Math.log(10));
					double qq = Math.pow(10, dev);
					double result=0;
					if(unscaledValue >=0) result=Math.floor(unscaledValue * qq+0.5)/qq;
					else result=Math.ceil(unscaledValue * qq-0.5)/qq;
					return(String.valueOf(result));
				}
			} catch( NumberFormatException e) {
				// We cannot handle this, so just show the found tempString
			}
		}

		return(tempString);
	}


	public void fakeWriteRead(){
		// Copies the last written value into the read value with no target involved.
		inValue = outValue;
	}

}
