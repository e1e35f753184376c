/*
 * Static helpers that turn a string into a URL, read and write XML with JDOM, and merge the
 * top-level children of a symbol file and a config file under one new root element. Every reader
 * builds through createBuilder. The read methods return null on failure rather than throwing.
 */
package meldatro.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class CSUtils
{
    public static URL string2URL (String urlString)
    {
        // A string that is not a valid URL, such as a plain path, is tried again with a file:
        // prefix. MalformedURLException is an IOException, so both attempts are caught, and null
        // comes back if both fail.
        URL     urlIn = null;
        try
        {
            urlIn = new URL (urlString);
        }
        catch (IOException ioe1)
        {
            try
            {
                urlIn = new URL ("file:".concat (urlString));
            }
            catch (IOException ioe2)
            {
            }
        }
        return urlIn;
    }

    // Builder that does not resolve external entities or load external DTDs
    private static SAXBuilder createBuilder ()
    {
        SAXBuilder builder = new SAXBuilder ();
        builder.setFeature ("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }

    public static Document readXMLDoc (String url)
    {
        try
        {
            InputStream linkfile;
            linkfile = CSUtils.string2URL (url).openStream ();
            try
            {
                return createBuilder ().build (linkfile);
            }
            finally
            {
                // The stream is closed whether or not the parse succeeds.
                linkfile.close ();
            }
        }
        catch (IOException e)
        {
        }
        catch (JDOMException e)
        {
        }
        // Reached on any read or parse error.
        return null;
    }

    public static boolean writeXMLDoc (Document doc, String fileName)
    {
        try
        {
            // Output uses a four-space indent with new lines, and text content is normalized when
            // written.
            final XMLOutputter outputter =  new XMLOutputter("    ", true);
            outputter.setTextNormalize (true);
            final FileOutputStream out = new FileOutputStream (new File (fileName));
            try
            {
                outputter.output (doc, out);
            }
            finally
            {
                out.close ();
            }
            return true;
        }
        catch (FileNotFoundException e)
        {
            // Any failure to create or write the file gives false instead of an exception.
            return false;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Symbol-file children are added before config-file children, so they come first under the
     * merged root. A null or missing symbol file, or a missing config file, is skipped, and a root
     * with no children is still returned. A parse or URL error prints a message and returns null.
     */
    public static Document readXMLSymbolConfiguration (final String symbolFileName,
                                                       final String configFileName)
    {
        SAXBuilder builder = createBuilder ();
        Element root = new Element ("root");
        try
        {
            if (symbolFileName != null)
            {
                File inputFile = new File (symbolFileName);
                
                if (inputFile.exists ())
                {
                    Document doc = builder.build (inputFile.toURI ().toURL ());
                    Element rootElem = doc.getRootElement ();
                    // Copy, since detaching changes the live child list
                    List symbols = new ArrayList (rootElem.getChildren ());
                    for (int i = 0; i < symbols.size(); i++)
                    {
                        ApplicationOutput.println ("Adding new element from SymbolFile "+symbols.get (i));
                        // detach removes the element from its old parent, which JDOM requires
                        // before adding it under another. The list is a copy, so removing elements
                        // does not shift the loop.
                        root.addContent (((Element)symbols.get (i)).detach ());
                    }
                }
            }
            
            File inputFile = new File (configFileName);
            
            if (inputFile.exists ())
            {
                Document doc = builder.build (inputFile.toURI ().toURL ());
                Element rootElem = doc.getRootElement ();
                List symbols = new ArrayList (rootElem.getChildren ());
                for (int i = 0; i < symbols.size(); i++)
                {
                    ApplicationOutput.println ("Adding new element from configFileName"+symbols.get (i));
                    root.addContent (((Element)symbols.get (i)).detach ());
                }
            }
            
            return new Document (root);
        }
        catch (JDOMException e)
        {
            System.out.println ("JDOM Error 2");
        }
        catch (MalformedURLException e)
        {
            System.out.println ("JDOM URL Error 2");
        }
        
        return null;
    }
    
    /**
     * Returns a fixed version string.
     */
    public static String getVersion()
    {
        // Set version identifier
        return "1.7l";
    }
}
