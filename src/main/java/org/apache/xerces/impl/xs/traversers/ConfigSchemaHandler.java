package org.apache.xerces.impl.xs.traversers;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import org.apache.xerces.impl.XMLErrorReporter;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.impl.xs.XSGrammarBucket;
import org.apache.xerces.impl.xs.util.SimpleLocator;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Schema handler for config type schemas. It parses schemas like Xerces's own handler and also
 * records, for each global element declaration, the version written for it and the schema
 * document that declares it.
 * <p>
 * A config type schema imports the base schema (namespace {@link #CONFIG_NAMESPACE}; without a
 * schemaLocation it is read from this library) and writes the version as a base-namespace
 * attribute on the element declaration:
 * <pre>
 * &lt;xs:element name="Broker" type="BrokerType" substitutionGroup="cfg:config-bean" cfg:version="1.0"/&gt;
 * </pre>
 */
public class ConfigSchemaHandler extends XSDHandler
{
    /** Namespace of the base schema (element config-bean, types attributeMap and attributeList). */
    public static final String CONFIG_NAMESPACE = "http://www.bradetec.com/mx/config";

    /** The base schema, a resource of this library. */
    public static final String CONFIG_SCHEMA_RESOURCE = "/com/bradetec/mx/config/config.xsd";

    /** Name of the version attribute (in the base namespace) on a global element declaration. */
    public static final String VERSION_ATTRIBUTE = "version";

    private static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

    public ConfigSchemaHandler(XSGrammarBucket grammarBucket)
    {
        super(grammarBucket);
    }

    /**
     * Hands on to Xerces's reset; the import of the base namespace without a schemaLocation is
     * resolved to the base schema resource. The base URI and root name are not used.
     */
    public void reset(XMLErrorReporter errorReporter, final XMLEntityResolver entityResolver, SymbolTable symbolTable,
                      String baseUri, String rootName, XMLGrammarPool grammarPool)
    {
        XMLEntityResolver resolver = new XMLEntityResolver()
        {
            public XMLInputSource resolveEntity(XMLResourceIdentifier id) throws XNIException, IOException
            {
                if (id instanceof XSDDescription && id.getLiteralSystemId() == null
                        && CONFIG_NAMESPACE.equals(((XSDDescription) id).getTargetNamespace()))
                {
                    URL url = ConfigSchemaHandler.class.getResource(CONFIG_SCHEMA_RESOURCE);
                    return new XMLInputSource(null, url.toExternalForm(), null);
                }
                return entityResolver.resolveEntity(id);
            }
        };
        super.reset(errorReporter, resolver, symbolTable, grammarPool, false);
    }

    /**
     * Records the version and document of each global element declaration before Xerces
     * builds the document's tree.
     */
    protected XSDocumentInfo constructTrees(Document schemaRoot, String locationHint, XSDDescription desc)
    {
        if (schemaRoot != null)
        {
            Node child = schemaRoot.getDocumentElement().getFirstChild();
            for (; child != null; child = child.getNextSibling())
            {
                if (child.getNodeType() != Node.ELEMENT_NODE || !XSD_NAMESPACE.equals(child.getNamespaceURI())
                        || !"element".equals(child.getLocalName()))
                {
                    continue;
                }
                Element elementDecl = (Element) child;
                String name = elementDecl.getAttribute("name");
                String version = elementDecl.getAttributeNS(CONFIG_NAMESPACE, VERSION_ATTRIBUTE).trim();
                if (version.length() > 0)
                {
                    m_versions.put(name, version);
                }
                SimpleLocator locator = element2Locator(elementDecl);
                m_locations.put(name, (locator != null) ? locator.getExpandedSystemId() : locationHint);
            }
        }
        return super.constructTrees(schemaRoot, locationHint, desc);
    }

    /**
     * The version written for the global element, or null when it has none.
     */
    public String getElementVersion(String elementName)
    {
        return (String) m_versions.get(elementName);
    }

    /**
     * The URL of the schema document that declares the global element.
     */
    public String getElementDocumentLocation(String elementName)
    {
        return (String) m_locations.get(elementName);
    }

    private HashMap m_versions = new HashMap();

    private HashMap m_locations = new HashMap();
}
