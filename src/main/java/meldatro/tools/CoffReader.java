/*
 * Reads a whole COFF file into a little-endian buffer, walks its symbol table and merges one build
 * element, named after the code GUID, into an XML symbol database, replacing an earlier build of
 * the same name. execute fills the header-derived fields (section headers, symbol table, count,
 * string table), and the helpers aux, name, sectionFlags, readEnum and readGUID read through them,
 * so they only work after execute has parsed the header. An absolute buffer read past the end
 * throws IndexOutOfBoundsException, which execute reports as a corrupt file with error 1.
 */
package meldatro.tools;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Reads a TI COFF1/COFF2 file (little-endian, 16-bit words) and writes its symbol database: under
 * builds/build-GUID one symbol per defined global data symbol and the enums with their tags. The
 * GUID is the 4 words stored at the global symbol _CodeGUID.
 */
public class CoffReader
{
	/**
	 * The optional header follows these 22 bytes; its size is the short at offset 16, so the
	 * section headers start at 22 plus that size.
	 */
	static final int FILE_HEADER_SIZE = 22;
	static final int SYMBOL_SIZE = 18;
	static final int C_EXT = 2;
	static final int C_ENTAG = 15;
	static final int C_MOE = 16;
	static final int C_EOS = 102;
	static final int T_ENUM = 10;
	static final int DT_FCN = 2;
	static final int STYP_TEXT = 0x20;
	static final String[] TYPE_NAMES = {"T_VOID", "T_SCHAR", "T_CHAR", "T_SHORT", "T_INT", "T_LONG",
		"T_FLOAT", "T_DOUBLE", "T_STRUCT", "T_UNION", "T_ENUM", "T_LDOUBLE", "T_UCHAR", "T_USHORT",
		"T_UINT", "T_ULONG"};

	private String[] arguments;
	private int licenseType;

	private ByteBuffer coff;
	private int sectionHeaderSize;
	private int sectionHeaders;
	private int symbolTable;
	private int symbolCount;
	private int stringTable;

	public CoffReader(String[] arguments, int licenseType)
	{
		this.arguments = arguments;
		this.licenseType = licenseType;
	}

	public ReturnError execute(String coffFile, String sdbFile)
	{
		try
		{
			coff = ByteBuffer.wrap(Files.readAllBytes(new File(coffFile).toPath())).order(ByteOrder.LITTLE_ENDIAN);
		}
		catch (IOException e)
		{
			return new ReturnError(1, "Could not read COFF file " + coffFile);
		}
		try
		{
			int version = coff.getShort(0) & 0xFFFF;
			if (version != 0xC1 && version != 0xC2)
				return new ReturnError(1, "Not a COFF1/COFF2 file: " + coffFile);
			// COFF2 section headers are 48 bytes with 32-bit flags at offset 40; COFF1 headers are
			// 40 bytes with 16-bit flags at offset 36, as sectionFlags reads them.
			sectionHeaderSize = (version == 0xC2) ? 48 : 40;
			sectionHeaders = FILE_HEADER_SIZE + (coff.getShort(16) & 0xFFFF);
			symbolTable = coff.getInt(8);
			symbolCount = coff.getInt(12);
			// The string table follows the symbol table directly; symbolCount includes aux
			// entries, each also 18 bytes. Example: table at 126 with 14 entries puts the strings
			// at 126 + 252 = 378.
			stringTable = symbolTable + symbolCount * SYMBOL_SIZE;

			Element symbols = new Element("symbols");
			Element enums = new Element("enums");
			String guid = null;
			// Byte 17 of an entry counts its aux entries, so the step skips them and lands on the
			// next primary symbol.
			for (int i = 0; i < symbolCount; i += 1 + aux(i))
			{
				int entry = symbolTable + i * SYMBOL_SIZE;
				String name = name(entry);
				int value = coff.getInt(entry + 8);
				// Signed: 0 and negative section numbers (the test uses -1 and -2 for enum members
				// and tags) fail the section > 0 check below.
				int section = coff.getShort(entry + 12);
				int type = coff.getShort(entry + 14) & 0xFFFF;
				int storageClass = coff.get(entry + 16) & 0xFF;

				if (storageClass == C_ENTAG)
				{
					// The members start after the tag's own aux entries; the outer loop later
					// visits them too, but their storage classes match neither branch.
					enums.addContent(readEnum(name, i + 1 + aux(i)));
				}
				else if (storageClass == C_EXT && section > 0 && ((type >> 4) & 3) != DT_FCN
						&& (sectionFlags(section) & STYP_TEXT) == 0)
				{
					// The low 4 bits give the base type and bits 4-5 the first derived type.
					// Example: 0x24 has derived type 2, a function, and is skipped; 0x3E gives
					// base 14 (T_UINT) with derived type 3 and is kept.
					String typeName = TYPE_NAMES[type & 0xF];
					String typedef = null;
					// The first int of the variable's aux entry is the symbol index of its enum
					// tag, so the typedef is that tag's name.
					if ((type & 0xF) == T_ENUM && aux(i) > 0)
						typedef = name(symbolTable + coff.getInt(entry + SYMBOL_SIZE) * SYMBOL_SIZE);
					// A leading underscore marks a C name: "_Offset" with base type 4 becomes
					// "Offset (T_INT,C)".
					String symbolName = name.startsWith("_")
						? name.substring(1) + " (" + typeName + ",C)"
						: name + " (" + typeName + ")";
					symbols.addContent(new CodeSymbol(symbolName, value & 0xFFFFFFFFL, typeName, typedef).toXML());
					if (name.equals("_CodeGUID"))
						guid = readGUID(section, value);
				}
			}
			if (guid == null)
				return new ReturnError(1, "No _CodeGUID symbol in " + coffFile);
			ApplicationOutput.println("Code GUID: " + guid);

			Element build = new Element("build-" + guid);
			build.addContent(symbols);
			build.addContent(enums);
			Document doc = new File(sdbFile).exists() ? CSUtils.readXMLDoc(sdbFile) : null;
			if (doc == null)
				doc = new Document(new Element("code"));
			Element builds = doc.getRootElement().getChild("builds");
			if (builds == null)
			{
				builds = new Element("builds");
				doc.getRootElement().addContent(builds);
			}
			// Removing the first child with this name lets a second run for the same GUID replace
			// its build instead of adding another.
			builds.removeChild(build.getName());
			builds.addContent(build);
			if (!CSUtils.writeXMLDoc(doc, sdbFile))
				return new ReturnError(1, "Could not write " + sdbFile);
			return new ReturnError();
		}
		catch (IndexOutOfBoundsException e)
		{
			return new ReturnError(1, "Corrupt COFF file: " + coffFile);
		}
	}

	private int aux(int index)
	{
		// Byte 17 of a symbol entry holds its number of aux entries.
		return coff.get(symbolTable + index * SYMBOL_SIZE + 17) & 0xFF;
	}

	/**
	 * A name of up to 8 characters in place, or, when its first 4 bytes are 0, at the string table
	 * offset in the next 4.
	 */
	private String name(int offset)
	{
		int start = offset;
		int max = 8;
		if (coff.getInt(offset) == 0)
		{
			start = stringTable + coff.getInt(offset + 4);
			// The long name runs until a zero byte or the end of the buffer.
			max = coff.capacity() - start;
		}
		int end = start;
		while (end - start < max && coff.get(end) != 0)
			end++;
		byte[] text = new byte[end - start];
		coff.get(start, text);
		return new String(text, StandardCharsets.ISO_8859_1);
	}

	private int sectionFlags(int section)
	{
		// Section numbers are 1-based, so section 1 is the first header.
		int header = sectionHeaders + (section - 1) * sectionHeaderSize;
		return (sectionHeaderSize == 48) ? coff.getInt(header + 40) : coff.getShort(header + 36) & 0xFFFF;
	}

	/**
	 * The members that follow an enum tag, up to its end-of-structure entry.
	 */
	private Element readEnum(String tagName, int first)
	{
		Element tags = new Element("tags");
		for (int i = first; i < symbolCount; i += 1 + aux(i))
		{
			int entry = symbolTable + i * SYMBOL_SIZE;
			int storageClass = coff.get(entry + 16) & 0xFF;
			if (storageClass == C_EOS)
				break;
			if (storageClass == C_MOE)
			{
				Element tag = new Element("tag");
				tag.addContent(new Element("name").setText(name(entry)));
				// Each member value is written as a double, e.g. FAULT = 3 becomes "3.0".
				tag.addContent(new Element("value").setText(String.valueOf((double) coff.getInt(entry + 8))));
				tags.addContent(tag);
			}
		}
		Element enumElement = new Element("enum");
		enumElement.addContent(new Element("name").setText(tagName));
		enumElement.addContent(tags);
		return enumElement;
	}

	/**
	 * The 4 words at the symbol's address in its section's raw data, each as two hex bytes, high
	 * byte first: "B7-B4-8C-AC-FD-FE-F4-08".
	 */
	private String readGUID(int section, int address)
	{
		int header = sectionHeaders + (section - 1) * sectionHeaderSize;
		// Section headers keep the start address at +12 and the raw data pointer at +20; with
		// 2-byte words the offset is (address - start) * 2. Example: _CodeGUID at 0x8000 in a
		// section starting at 0x8000 reads at the raw pointer itself.
		int raw = coff.getInt(header + 20) + (address - coff.getInt(header + 12)) * 2;
		List parts = new ArrayList();
		for (int i = 0; i < 4; i++)
		{
			int word = coff.getShort(raw + 2 * i) & 0xFFFF;
			// Each word is stored little-endian, so the word 0xB7B4 comes out as "B7-B4".
			parts.add(String.format("%02X-%02X", word >> 8, word & 0xFF));
		}
		return String.join("-", parts);
	}
}
