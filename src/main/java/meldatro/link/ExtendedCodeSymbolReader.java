/*
 * Reads a JDOM symbol document and joins one build's symbol entries with the definitions,
 * references, limits and enums stored at the document root. loadXML finds the build element under
 * builds, or else under temp-build. It parses references and limits into name-keyed maps, the
 * build's enums into per-enum value-to-name maps, and the build's symbols into coffMap. It then
 * walks the definitions section and extends each symbol that has build data. Only symbols still
 * valid after extension reach symbolsMap and symbolNames, so both getters return null until a
 * loadXML call has passed its section checks. The static helpers read the document directly and
 * leave instance state alone.
 */
package meldatro.link;

import meldatro.tools.ApplicationOutput;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;

public class ExtendedCodeSymbolReader {

	/**
	 * Result codes of loadXML: positive for success, negative for the two kinds of failure.
	 */
	public static final int XML_OK = 1;
	public static final int NO_SUCH_BUILD = -1;
	public static final int MISSING_SECTION = -2;
	
	/**
	 * Names of child elements of the document root. checkSyntax requires both; loadXML requires
	 * definitions but adds an empty references element when it is missing.
	 */
	public static final String extendedSymbolSectionName = "definitions";
	public static final String referenceSectionName= "references";
    public static final String[] referenceFieldNames = { "Name", "Value", "Unit"};
	/**
	 * Symbol name to extended symbol, holding only symbols that are still valid after
	 * extendSymbol; rebuilt by each loadXML call that gets past its section checks.
	 */
	private Map symbolsMap;
	/**
	 * Enum type name to a map from tag value text to tag name.
	 */
	private Map enumsMap;
	/**
	 * Accepted symbol names in definitions order; a name listed twice in definitions is added
	 * twice, while the map keeps one entry.
	 */
	private Vector symbolNames;
	private Document xmlDoc = null;
	/**
	 * Rebound by both checkSyntax and loadXML, so it always refers to the document passed most
	 * recently.
	 */
	private Element root = null;
	private File xmlFile = null;
    /**
     * Reference name to Reference, holding valid entries only; a later entry with the same name
     * replaces an earlier one.
     */
    private Map refMap = null;
    private Map limMap = null;
    /**
     * Every valid symbol of the selected build, keyed by name, before extension; the definitions
     * pass looks names up here.
     */
    private Map coffMap = null;

    public ExtendedCodeSymbolReader()
    {
    }

    /**
     * Use this method to check whether a document is an Extended CodeSymbol Definition
     */
    public boolean checkSyntax(Document document)
    {
        // Checks only that both sections exist as direct children of the root, not what they
        // contain.
        root = document.getRootElement();
        Element refEl = root.getChild(referenceSectionName);
        Element symEl = root.getChild(extendedSymbolSectionName);

        return refEl != null && symEl != null;
    }

    /**
     * Builds the smallest document checkSyntax accepts: a code root with empty references and
     * definitions children, also kept in xmlDoc.
     */
    public Document createEmpty_NOT_NEEDED() {
        Element rootElement = new Element("code");
        Element refEl = new Element( referenceSectionName);
        rootElement.addContent( refEl);

        Element symEl = new Element( extendedSymbolSectionName);
        rootElement.addContent( symEl);

        xmlDoc = new Document( rootElement);
        return xmlDoc;
    }

    /**
     * Returns null when temp-build is absent or has zero or several children.
     */
    public static String getTempBuildGUID( Document document)
    {
        Element root = document.getRootElement();
        Element tempBuilds = root.getChild( "temp-build");
        if ( tempBuilds == null)
        {
            return null;
        }
        // get all child-builds (should only be one)
        List l = tempBuilds.getChildren();
        if ( l.size() != 1)
        {
            return null;
        }
        // The identifier is the element name after its first six characters, e.g. build-A1B2 gives
        // A1B2.
        Element tempBuild = (Element)l.get(0);
        // strip the "build-" prefix
        return tempBuild.getName().substring( 6);
    }
	
	/**
	* Load extended CodeSymbol XML tokens
	* @param doc Document object for the XML file with extended CodeSymbols
	* @param buildName name of the build to load
	* @return XML_OK, NO_SUCH_BUILD or MISSING_SECTION
	*/
	public int loadXML(Document doc, String buildName) {
		root = doc.getRootElement();
        Element buildsEl = root.getChild( "builds");
        Element buildEl = null;
        if ( buildsEl != null)
        {
            // Build elements are named build- plus the upper-cased build name, so loadXML(doc,
            // "r5") looks for build-R5.
            buildEl = buildsEl.getChild( "build-" + buildName.toUpperCase());
        }
        // Released builds are searched first; temp-build is consulted only when builds has no
        // match or is missing.
        if ( buildEl == null)
        {
            Element tempBuilds = root.getChild( "temp-build");
            if ( tempBuilds == null)
            {
                return NO_SUCH_BUILD;
            }
            buildEl = tempBuilds.getChild( "build-" + buildName.toUpperCase());
        }

        if ( buildEl == null)
        {
            return NO_SUCH_BUILD;
        }


        // A missing references or limits section is added to the caller's document as an empty
        // element, which yields empty maps rather than a failure.
        Element refEl = root.getChild( referenceSectionName);
        if ( refEl == null)
        {
            refEl = new Element( referenceSectionName);
            root.addContent( refEl);
        }

        Element limEl = root.getChild( "limits");
        if ( limEl == null)
        {
            limEl = new Element( "limits");
            root.addContent( limEl);
        }


        // Symbol data is taken per build, while the definitions are shared at the root by every
        // build.
        Element coffEl = buildEl.getChild( "symbols");
        Element symEl = root.getChild( extendedSymbolSectionName);

        if ( coffEl == null || symEl == null)
        {
            // Returning here leaves the maps from any earlier successful load untouched.
            ApplicationOutput.println("YEP, MISSING SECTION!!");
            if ( coffEl == null)   ApplicationOutput.println("COFF");
            if ( refEl == null) ApplicationOutput.println("REF");
            if ( symEl == null)   ApplicationOutput.println("DEF");
            return MISSING_SECTION;
        }

        ApplicationOutput.println("So far so good...");

        int i;
        // Invalid references are logged and skipped rather than failing the load.
        refMap = new HashMap();
        List l = refEl.getChildren();
        for ( i=0; i < l.size(); i++)
        {
            Reference r = new Reference( (Element)l.get(i));
            ApplicationOutput.print("Reference: " + r.name );
            if ( r.valid)
            {
                refMap.put( r.name, r);
                ApplicationOutput.println(" is valid.");
            }
            else /* Invalid!*/ {
                ApplicationOutput.println(" not valid.");
            }
        }

        limMap = new HashMap();
        l = limEl.getChildren();
        for ( i=0; i < l.size(); i++)
        {
            Limit lim = new Limit( (Element)l.get(i));
            ApplicationOutput.print("Limit: " + lim.name);
            if ( lim.valid)
            {
                limMap.put( lim.name, lim);
                ApplicationOutput.println(" is valid.");
            }
            else /* Invalid!*/ {
                ApplicationOutput.println(" not valid.");
            }
        }

        enumsMap = new HashMap();
        Element enumsEl = buildEl.getChild( "enums");
        if ( enumsEl != null)
        {
            l = enumsEl.getChildren();
            for ( i=0; i < l.size(); i++)
            {
                Element enumEl = (Element)l.get(i);
                // Each enum needs a name child, and each tag needs name and value children;
                // otherwise getText on null throws NullPointerException out of loadXML.
                String enumName = enumEl.getChild( "name").getText();
                Map tagMap = new HashMap();
                enumsMap.put( enumName, tagMap);
                ApplicationOutput.println( "Enum: " + enumName);

                Element tagsEl = enumEl.getChild( "tags");
                if ( tagsEl != null)
                {
                    List tagList = tagsEl.getChildren();
                    for ( int j=0; j<tagList.size(); j++)
                    {
                        Element tagEl = (Element)tagList.get( j);
                        String tagName = tagEl.getChild( "name").getText();
                        String tagVal = tagEl.getChild( "value").getText();
                        ApplicationOutput.println( " Tag: " + tagName + "=" + tagVal);
                        // Keyed by value text so a stored value can be turned back into its tag
                        // name; e.g. tags OFF=0 and ON=1 give {"0":"OFF","1":"ON"}, and two tags
                        // with the same value keep the later name.
                        tagMap.put( tagVal, tagName);
                    }
                }

            }
        }

        // Invalid build symbols are dropped here without any log output.
        coffMap = new HashMap();
        l = coffEl.getChildren();
        for ( i=0; i < l.size(); i++)
        {
            ExtendedCodeSymbol s = new ExtendedCodeSymbol( (Element)l.get(i));
            if ( s.valid)
            {
                coffMap.put( s.name, s);
            }
        }

        symbolsMap = new HashMap();
        symbolNames = new Vector();

        l = symEl.getChildren();
        for ( i=0; i < l.size(); i++)
        {
            Element defItem = (Element)l.get(i);
            // Each definition needs a name child; a definition naming a symbol absent from the
            // build is logged and skipped.
            String sname = defItem.getChild( "name").getText();
            ExtendedCodeSymbol s = (ExtendedCodeSymbol) coffMap.get( sname);
            if ( s == null)
            {
                ApplicationOutput.println("No coff-data for: " + sname);
            }
            else
            {
                // enum symbols get the tag map of their enum type
                if ( s.type.equals( "T_ENUM"))
                {
                    String enumName = s.typedef;
                    // When the typedef has no entry in enumsMap, this lookup gives null and null
                    // is passed as the tag map.
                    Map enumTagMap = (Map)enumsMap.get( enumName);
                    s.extendSymbol( defItem, refMap, limMap, enumTagMap);
                }
                else
                {
                    s.extendSymbol( defItem, refMap, limMap);
                }

                // The valid flag is read again after extendSymbol, so only symbols still flagged
                // valid are published.
                if ( s.valid)
                {
                    symbolsMap.put( s.name, s);
                    symbolNames.add( s.name);
                    ApplicationOutput.println( s.name + " with Ref =" + s.getRef());
                }
                else
                {
                    ApplicationOutput.println( "Symbol not valid");
                }
            }
        }
		ApplicationOutput.println("Finished XML load");
        return XML_OK; // all ok
	}

	/**
	* Get the Extended CodeSymbols by name
        * @return symbolMap
	*/
	public Map getSymbolMap() {
		// Returns the field itself, so later loadXML calls replace what callers see only through a
		// fresh getter call.
		return symbolsMap;
	}
		
    public Vector getSymbolNames() {
        return symbolNames;
    }

    /**
     * Collects distinct symbol names across every build under builds and then temp-build, in
     * first-seen order. Each build must have a symbols child, or a NullPointerException is thrown.
     * A symbol without a name child adds null once.
     */
    public static Vector getAllCodeSymbols( Document nDocument)
    {
        Vector allSymbols = new Vector();
        Element root = nDocument.getRootElement();
        Element builds = root.getChild( "builds");
        if ( builds != null)
        {
            List l = builds.getChildren();
            ApplicationOutput.println("Number of released builds: " + l.size());
            for ( int i=0; i<l.size(); i++)
            {
                Element build = (Element)l.get( i);
                ApplicationOutput.println("Found: " + build.getName());
                Element symbolsTag = build.getChild( "symbols");
                // Only children named symbol are counted here, whereas loadXML takes every child
                // of symbols.
                List symbols = symbolsTag.getChildren( "symbol");
                for ( int j=0; j<symbols.size(); j++)
                {
                    Element symbolTag = (Element)symbols.get(j);
                    if ( !allSymbols.contains( symbolTag.getChildText( "name")))
                    {
                        allSymbols.add( symbolTag.getChildText( "name"));
                    }
                }
            }
        }
        builds = root.getChild( "temp-build");
        if ( builds != null)
        {
            List l = builds.getChildren();
            ApplicationOutput.println("Number of temporary builds: " + l.size());
            for ( int i=0; i<l.size(); i++)
            {
                Element build = (Element)l.get( i);
                ApplicationOutput.println("Found: " + build.getName());
                Element symbolsTag = build.getChild( "symbols");
                List symbols = symbolsTag.getChildren( "symbol");
                for ( int j=0; j<symbols.size(); j++)
                {
                    Element symbolTag = (Element)symbols.get(j);
                    if ( !allSymbols.contains( symbolTag.getChildText( "name")))
                    {
                        allSymbols.add( symbolTag.getChildText( "name"));
                    }
                }
            }
        }
        return allSymbols;
    }

    /**
     * Parsed from an element with name, unit and value children; valid stays true only if all
     * three exist and value parses as a double, e.g. "2.5e3" gives 2500.0.
     */
    public static class Reference
    {
        public boolean valid = false;
        public String name;
        public double value;
        public String unit;

        public Reference( Element e)
        {
            // valid is set first and cleared by the catch blocks, so a missing child or an
            // unparsable number leaves valid false, and fields already read keep their values.
            valid = true;
            try
            {
                name = e.getChild( "name").getText();
                unit = e.getChild( "unit").getText();
                value = (new Double( (e.getChild( "value")).getText())).doubleValue();
            }
            catch ( NullPointerException e1)
            {
                valid = false;
            }
            catch ( NumberFormatException e2)
            {
                valid = false;
            }
        }

    }

    /**
     * Needs name, min and max children with numeric text; the order of min and max is not checked.
     */
    public static class Limit
    {
        public boolean valid = false;
        public String name;
        public double min;
        public double max;

        public Limit( Element e)
        {
            // Same pattern as Reference: a missing child or a bad number clears valid.
            valid = true;
            try
            {
                name = e.getChild( "name").getText();
                min = (new Double( (e.getChild( "min")).getText())).doubleValue();
                max = (new Double( (e.getChild( "max")).getText())).doubleValue();
            }
            catch ( NullPointerException e2)
            {
                valid = false;
            }
            catch ( NumberFormatException e3)
            {
                valid = false;
            }
        }
    }
}
