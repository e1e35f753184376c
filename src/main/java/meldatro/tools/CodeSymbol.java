/*
 * Holds one code symbol, with its name, type, numeric value and optional typedef, and converts it
 * to and from a JDOM symbol element. Only the Element constructor sets valid to true, and only
 * when all the required children parse.
 */
package meldatro.tools;

import org.jdom.Element;

public class CodeSymbol
{
    public boolean valid = false;
    public String  name;
    public String  type;
    public long    value;
    public String  typedef;
    
    /**
     * valid stays false here, and only the name is set.
     */
    public CodeSymbol (String nameIn)
    {
        this.name  = nameIn;
        this.valid = false;
    }
    
    /**
     * valid is left at its default of false here.
     */
    public CodeSymbol (String   nameIn,
                       long     valueIn,
                       String   typeIn,
                       String   typedefIn)
    {
        this.name   = nameIn;
        this.value  = valueIn;
        this.type   = typeIn;
        this.typedef = typedefIn;
    }
    
    /**
     * name, type and hex_value are required. A missing child throws NullPointerException and bad
     * hex throws NumberFormatException; either one leaves valid false, with the fields set before
     * the failure kept.
     */
    public CodeSymbol (Element el)
    {
        this.valid = true;
        try
        {
            name   = el.getChild ("name").getText ();
            type   = el.getChild ("type").getText ();
            // The text is parsed as an int, so hex values above 7fffffff throw and clear valid,
            // even though value is a long.
            value  = Integer.parseInt(el.getChild ("hex_value").getText (),16);
            Element typedefElement = el.getChild ("typedef");
            if (typedefElement != null)
            {
                typedef = typedefElement.getText ();
            }
            else
            {
                typedef = null;
            }
        } 
        catch (NullPointerException | NumberFormatException e)
        {
            this.valid = false;
        }
    }

    /**
     * When a typedef is present it is added before name, type and hex_value. The value is written
     * as lowercase hex without a prefix, the form the Element constructor reads back.
     */
    public Element toXML ()
    {
        Element returnElement = new Element ("symbol");
        
        Element nameElement   = new Element ("name");
        nameElement.setText (name);

        Element typeElement   = new Element ("type");
        typeElement.setText (type);

        Element valueElement  = new Element ("hex_value");
        valueElement.setText (Long.toHexString (value));

        
        if (typedef != null)
        {
            Element typedefElement= new Element ("typedef");
            typedefElement.setText (typedef);
            returnElement.addContent (typedefElement);
        }

        returnElement.addContent (nameElement);
        returnElement.addContent (typeElement);
        returnElement.addContent (valueElement);
        
        return returnElement;
    }
}
