/*
 * Contract for a symbol that exposes a name, type definition, unit, alias and address. It reports
 * its value as text, as a number and in per-unit form, and accepts a new value as a string. It
 * also tracks data completeness and an error counter, with operations to reset and increment that
 * counter.
 */
package meldatro.link;

public interface CSSymbol 
{
	public abstract String getName();
	public abstract String getTypeDef();
	public abstract String getUnit();
	public abstract String getAlias();
	public abstract int getQLocation();
	public abstract double getRef();
	public abstract String getValue();
	public abstract String getPUValue();
	public abstract double getNumValue();
	public abstract double getNumPUValue();
	public abstract boolean setValue(String value);
	public abstract String getStatus();
	public abstract double[] getLimits();
	public abstract boolean dataIsComplete();
	public abstract int getErrorCtr();
	public abstract void resetDataInCtr();
	public abstract void resetErrorCtr();
	public abstract void incrementErrorCtr();
	public abstract int getEditType();
	public abstract String[] getEditChoice();
	public abstract void reset();	
	public abstract void fakeWriteRead();
	public abstract void dataIn(byte[] inData);
	public abstract long getAddress();
}
