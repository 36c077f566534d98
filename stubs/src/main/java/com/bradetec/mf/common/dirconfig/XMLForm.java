// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.AttributeList;
import com.bradetec.mf.common.config.impl.AttributeSet;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The one XML form of directory content (exports, imports, boot files):
 * <pre>
 * &lt;directoryService domain="Domain1"&gt;          (root of a directory export; domain optional)
 *   &lt;directory name="/mx"/&gt;
 *   &lt;element name="/mx/a" type="T" releaseVersion="1.0" version="2"&gt;
 *     &lt;string name="S"&gt;text&lt;/string&gt;   (also integer, long, decimal, boolean, date (millis),
 *                                       bytes (base64), reference (element name))
 *     &lt;set name="M"&gt; ...named values... &lt;/set&gt;
 *     &lt;list name="L"&gt; ...values without names... &lt;/list&gt;
 *   &lt;/element&gt;
 * &lt;/directoryService&gt;
 * </pre>
 * A template has template="true" and one &lt;subclassed name=".."/&gt; child per element subclassed
 * from it; a subclassed element has super="template name" and holds only its own values. A single
 * element may also stand alone as the root of a document.
 */
public final class XMLForm
{
    /** What a document holds. */
    public static class Content
    {
        public String domain;
        public List directories = new ArrayList();
        public List elements = new ArrayList();
    }

    private XMLForm()
    {
    }

    // ---- writing

    public static String writeDocument(String domain, List directories, List elements)
    {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<directoryService");
        if (domain != null)
        {
            sb.append(" domain=\"").append(escape(domain, true)).append('"');
        }
        sb.append(">\n");
        for (Iterator iter = directories.iterator(); iter.hasNext(); )
        {
            sb.append("  <directory name=\"").append(escape((String)iter.next(), true)).append("\"/>\n");
        }
        for (Iterator iter = elements.iterator(); iter.hasNext(); )
        {
            writeElement(sb, (DirElement)iter.next(), "  ");
        }
        return sb.append("</directoryService>\n").toString();
    }

    public static String writeElementDocument(DirElement element)
    {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        writeElement(sb, element, "");
        return sb.toString();
    }

    private static void writeElement(StringBuilder sb, DirElement element, String indent)
    {
        sb.append(indent).append("<element");
        attribute(sb, "name", element.getIdentity().getName());
        attribute(sb, "type", element.getIdentity().getType());
        attribute(sb, "releaseVersion", element.getIdentity().getReleaseVersion());
        attribute(sb, "version", String.valueOf(element.getIdentity().getVersion()));
        if (element.isTemplate())
        {
            attribute(sb, "template", "true");
        }
        attribute(sb, "super", element.getSuperElementName());
        sb.append(">\n");
        String[] subclassed = element.getSubclassedList();
        for (int i = 0; i < subclassed.length; i++)
        {
            sb.append(indent).append("  <subclassed");
            attribute(sb, "name", subclassed[i]);
            sb.append("/>\n");
        }
        writeValues(sb, element.getAttributeSet().getOwnValues(), indent + "  ");
        sb.append(indent).append("</element>\n");
    }

    private static void writeValues(StringBuilder sb, Map values, String indent)
    {
        for (Iterator iter = values.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            writeValue(sb, (String)entry.getKey(), entry.getValue(), indent);
        }
    }

    private static void writeValue(StringBuilder sb, String name, Object value, String indent)
    {
        String tag;
        String text = null;
        if (value instanceof String)
        {
            tag = "string";
            text = (String)value;
        }
        else if (value instanceof Integer)
        {
            tag = "integer";
        }
        else if (value instanceof Long)
        {
            tag = "long";
        }
        else if (value instanceof BigDecimal)
        {
            tag = "decimal";
        }
        else if (value instanceof Boolean)
        {
            tag = "boolean";
        }
        else if (value instanceof Date)
        {
            tag = "date";
            text = String.valueOf(((Date)value).getTime());
        }
        else if (value instanceof byte[])
        {
            tag = "bytes";
            text = Base64.getEncoder().encodeToString((byte[])value);
        }
        else if (value instanceof Reference)
        {
            tag = "reference";
            text = ((Reference)value).getElementName();
        }
        else if (value instanceof AttributeSet)
        {
            tag = "set";
        }
        else if (value instanceof AttributeList)
        {
            tag = "list";
        }
        else
        {
            throw new IllegalArgumentException("Cannot write a value of " + value.getClass().getName());
        }
        boolean container = value instanceof AttributeSet || value instanceof AttributeList;
        if (text == null && !container)
        {
            text = value.toString();
        }
        sb.append(indent).append('<').append(tag);
        attribute(sb, "name", name);
        if (container && (value instanceof AttributeSet ? ((AttributeSet)value).getValues().isEmpty() : ((AttributeList)value).getCount() == 0))
        {
            sb.append("/>\n");
            return;
        }
        if (container)
        {
            sb.append(">\n");
            if (value instanceof AttributeSet)
            {
                writeValues(sb, ((AttributeSet)value).getValues(), indent + "  ");
            }
            else
            {
                List items = ((AttributeList)value).getValues();
                for (int i = 0; i < items.size(); i++)
                {
                    writeValue(sb, null, items.get(i), indent + "  ");
                }
            }
            sb.append(indent);
        }
        else
        {
            sb.append('>').append(escape(text, false));
        }
        sb.append("</").append(tag).append(">\n");
    }

    private static void attribute(StringBuilder sb, String name, String value)
    {
        if (value != null)
        {
            sb.append(' ').append(name).append("=\"").append(escape(value, true)).append('"');
        }
    }

    private static String escape(String text, boolean inAttribute)
    {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append(inAttribute ? "&quot;" : "\""); break;
                case '\r': sb.append("&#13;"); break;
                case '\n': sb.append(inAttribute ? "&#10;" : "\n"); break;
                case '\t': sb.append(inAttribute ? "&#9;" : "\t"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- reading

    public static Content read(String xml) throws ConfigException
    {
        Element root;
        try
        {
            // the JDK's own parser, whatever other parser the class path offers
            DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
            root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        }
        catch (Exception e)
        {
            throw new ConfigException("Not a readable directory XML document: " + e.getMessage());
        }
        Content content = new Content();
        if (root.getTagName().equals("element"))
        {
            content.elements.add(readElement(root));
            return content;
        }
        if (root.hasAttribute("domain"))
        {
            content.domain = root.getAttribute("domain");
        }
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element)
            {
                Element child = (Element)node;
                if (child.getTagName().equals("directory"))
                {
                    content.directories.add(child.getAttribute("name"));
                }
                else if (child.getTagName().equals("element"))
                {
                    content.elements.add(readElement(child));
                }
                else
                {
                    throw new ConfigException("Unknown entry <" + child.getTagName() + "> in a directory XML document");
                }
            }
        }
        return content;
    }

    private static DirElement readElement(Element e) throws ConfigException
    {
        DirElement element = new DirElement(optional(e, "name"), optional(e, "type"), optional(e, "releaseVersion"),
            "true".equals(e.getAttribute("template")));
        try
        {
            if (e.hasAttribute("version"))
            {
                element.setVersion(Long.parseLong(e.getAttribute("version").trim()));
            }
            element.setSuperElementName(optional(e, "super"));
            ArrayList subclassed = new ArrayList();
            for (Node node = e.getFirstChild(); node != null; node = node.getNextSibling())
            {
                if (node instanceof Element)
                {
                    Element child = (Element)node;
                    if (child.getTagName().equals("subclassed"))
                    {
                        subclassed.add(child.getAttribute("name"));
                    }
                    else
                    {
                        element.getAttributeSet().putValue(child.getAttribute("name"), readValue(child));
                    }
                }
            }
            element.setSubclassedList((String[])subclassed.toArray(new String[0]));
        }
        catch (ConfigException ce)
        {
            throw ce;
        }
        catch (RuntimeException re)
        {
            throw new ConfigException("Bad value in element " + element.getIdentity().getName() + ": " + re);
        }
        return element;
    }

    private static String optional(Element e, String attribute)
    {
        return e.hasAttribute(attribute) ? e.getAttribute(attribute) : null;
    }

    private static Object readValue(Element e) throws ConfigException
    {
        String tag = e.getTagName();
        String text = e.getTextContent();
        switch (tag)
        {
            case "string": return text;
            case "integer": return Integer.valueOf(text.trim());
            case "long": return Long.valueOf(text.trim());
            case "decimal": return new BigDecimal(text.trim());
            case "boolean": return Boolean.valueOf(text.trim());
            case "date": return new Date(Long.parseLong(text.trim()));
            case "bytes": return Base64.getDecoder().decode(text.trim());
            case "reference": return new Reference(text.trim());
            case "set":
            {
                AttributeSet set = new AttributeSet();
                for (Node node = e.getFirstChild(); node != null; node = node.getNextSibling())
                {
                    if (node instanceof Element)
                    {
                        set.putValue(((Element)node).getAttribute("name"), readValue((Element)node));
                    }
                }
                return set;
            }
            case "list":
            {
                AttributeList list = new AttributeList();
                for (Node node = e.getFirstChild(); node != null; node = node.getNextSibling())
                {
                    if (node instanceof Element)
                    {
                        list.addValue(readValue((Element)node));
                    }
                }
                return list;
            }
            default:
                throw new ConfigException("Unknown value <" + tag + ">");
        }
    }
}
