// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.ConfigException;

public final class ElementFactory
{
    private ElementFactory()
    {
    }

    /** A new writable element (never stored; version 0). The name may be null and set later. */
    public static IDirElement createElement(String name, String type, String releaseVersion)
    {
        return new DirElement(name, type, releaseVersion, false);
    }

    /** As createElement; isPrototype makes a template, from which elements can be subclassed. */
    public static IDirElement createElement(String name, String type, String releaseVersion, boolean isPrototype)
    {
        return new DirElement(name, type, releaseVersion, isPrototype);
    }

    /**
     * Reads the one element of a document in the XML form of XMLForm (a bare &lt;element&gt;, or a
     * document holding exactly one). The result is writable. context is not used (pass null).
     */
    public static IDirElement importFromXML(String xml, Object context) throws ConfigException
    {
        XMLForm.Content content = XMLForm.read(xml);
        if (content.elements.size() != 1)
        {
            throw new ConfigException("The document holds " + content.elements.size() + " elements, not one");
        }
        return (IDirElement)content.elements.get(0);
    }

    /** The element in the XML form (a bare &lt;element&gt; document; own values only). */
    public static String exportToXML(IDirElement element)
    {
        return XMLForm.writeElementDocument((DirElement)element);
    }
}
