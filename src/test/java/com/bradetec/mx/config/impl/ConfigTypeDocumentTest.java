/*
 * Checks how ConfigServer.parseConfigTypes turns XML Schema documents into config types and their
 * attribute descriptions. Each test writes its declarations to a temporary file through parse,
 * which wraps them in an xs:schema for the namespace urn:t that imports the config namespace,
 * parses it with a new ConfigServer and indexes the resulting types by name. parseType adds a
 * config type T whose xs:all holds the given elements. failure expects parsing to throw and
 * returns the message, and invalidKey expects validation to throw a ConfigTypeException and
 * returns its error key.
 */
package com.bradetec.mx.config.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigTypeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigType;

import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Config types built from type schemas through ConfigServer.parseConfigTypes.
 */
public class ConfigTypeDocumentTest
{
    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so schema files
     * written by parse do not outlive a test.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Parses a schema with the config type T (version 1) whose xs:all group holds the given
     * elements, and the given type declarations.
     */
    private IConfigType parseType(String elements, String types) throws Exception
    {
        // T is put in the cfg:config-bean substitution group with cfg:version 1, and its items sit
        // in xs:all, because a config type declared with xs:sequence is refused, as
        // invalidContentIsRefused shows.
        Map parsed = parse("<xs:element name='T' type='TType' substitutionGroup='cfg:config-bean'"
                        + " cfg:version='1'/><xs:complexType name='TType'><xs:all>" + elements + "</xs:all></xs:complexType>"
                        + types);
        // Only T is returned; types built from the extra declarations stay in the map and are
        // dropped, and a null result means T was not produced.
        return (IConfigType) parsed.get("T");
    }

    private Map parse(String declarations) throws Exception
    {
        // Each call uses a new ConfigServer, so no earlier type cache can hide T;
        // parsesTypesOfTheExampleSchema shows that a second parse on the same server builds
        // nothing.
        File schema = m_tmp.newFile();
        FileWriter writer = new FileWriter(schema);
        // The default namespace urn:t with elementFormDefault qualified lets unprefixed references
        // such as TType resolve in the target namespace, and the cfg prefix supplies the
        // substitution group and the cfg:attributeMap base.
        writer.write("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:cfg='http://www.bradetec.com/mx/config'"
                        + " xmlns='urn:t' targetNamespace='urn:t' elementFormDefault='qualified'>"
                        + "<xs:import namespace='http://www.bradetec.com/mx/config'/>" + declarations + "</xs:schema>");
        // The writer is closed before parsing so the whole document is on disk when the server
        // reads the file.
        writer.close();
        // The namespace given to parseConfigTypes is the same as the targetNamespace written
        // above, and the schema is passed as a file path.
        return byName(new ConfigServer().parseConfigTypes("urn:t", schema.getPath()));
    }

    /**
     * Types are keyed by getName; if two types shared a name, the one met later in the iteration
     * would replace the earlier one.
     */
    private static Map byName(Collection types)
    {
        Map result = new HashMap();
        for (Iterator iter = types.iterator(); iter.hasNext(); )
        {
            IConfigType type = (IConfigType) iter.next();
            result.put(type.getName(), type);
        }
        return result;
    }

    /**
     * Returns the message of any exception that parsing throws, whatever its class, and fails the
     * test when the schema parses; the return after fail only satisfies Java's rule that every
     * path returns a value.
     */
    private String failure(String elements, String types)
    {
        try
        {
            parseType(elements, types);
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
        fail("parsed: " + elements);
        return null;
    }

    /** The key of the ConfigTypeException that validating the value raises. */
    private static String invalidKey(IAttributeDescription description, Object value)
    {
        // Strings go to validate(String), which converts text to the attribute's type, as
        // validate("1.5") returning a BigDecimal shows; other values go to validate(Object).
        try
        {
            if (value instanceof String)
            {
                description.validate((String) value);
            }
            else
            {
                description.validate(value);
            }
        }
        catch (ConfigServiceException e)
        {
            // A ConfigServiceException of another subclass fails here, so every key returned comes
            // from a type check, such as cvc-maxLength-valid.
            assertTrue(e instanceof ConfigTypeException);
            return e.getErrorKey();
        }
        fail("valid: " + value);
        return null;
    }

    @Test
    public void parsesTypesOfTheExampleSchema() throws Exception
    {
        ConfigServer server = new ConfigServer();
        // The example schema is read from a path relative to the working directory, so the test
        // must run from the project root.
        String schema = new File("examples/types/broker.xsd").getAbsolutePath();
        Map types = byName(server.parseConfigTypes("urn:example:broker", schema));
        assertEquals(2, types.size());
        IConfigType broker = (IConfigType) types.get("Broker");
        assertEquals("1.0", broker.getVersion());
        // Only the ending of the schema location hint is compared, since its absolute part depends
        // on where the project lies.
        assertTrue(((String) broker.getProperty(IConfigType.SCHEMA_LOCATION_HINT)).endsWith("examples/types/broker.xsd"));

        IAttributeDescription port = broker.getAttributeDescription("PORT");
        assertEquals(Integer.class, port.getType());
        // Default and facet values come back converted to the attribute's Java type, here Integer,
        // not as schema text.
        assertEquals(new Integer(9000), port.getProperty(IAttributeDescription.DEFAULT_PROPERTY));
        assertEquals(new Integer(65535), port.getProperty(IAttributeDescription.MAX_INCLUSIVE_FACET));
        port.validate(new Integer(7));
        // 70000 is above the maxInclusive of 65535, so validation fails, and the key is the name
        // of the schema rule broken.
        assertEquals("cvc-maxInclusive-valid", invalidKey(port, new Integer(70000)));

        IAttributeDescription urls = broker.getAttributeDescription("URLS");
        assertEquals(IAttributeList.class, urls.getType());
        // Occurrence bounds are stored as Long, so a Long 0 and not an Integer 0 is compared.
        assertEquals(new Long(0), urls.getProperty(IAttributeDescription.MIN_OCCURS_PROPERTY));
        // A list description holds a child description for its item element, reached by the item's
        // name.
        assertEquals(String.class, urls.getAttributeDescription("URL").getType());

        IConfigType acceptor = (IConfigType) types.get("Acceptor");
        // An element that refers to another config bean is typed as IConfigElement.
        assertEquals(IConfigElement.class, acceptor.getAttributeDescription("BROKER").getType());
        assertEquals(Boolean.FALSE, acceptor.getAttributeDescription("SECURE").getProperty(IAttributeDescription.FIXED_PROPERTY));

        // types already in the server's type cache are not built again
        assertEquals(0, server.parseConfigTypes("urn:example:broker", schema).size());
    }

    @Test
    public void facetsAreRecordedAndCheckValues() throws Exception
    {
        // CODE takes 2 to 4 capitals, RATE a decimal of at most 4 digits with 2 after the point
        // and above 0, and MODE either on or off.
        IConfigType type = parseType("<xs:element name='CODE' type='Code'/><xs:element name='RATE' type='Rate'/>"
                        + "<xs:element name='MODE' type='Mode'/>",
                        "<xs:simpleType name='Code'><xs:restriction base='xs:string'><xs:minLength value='2'/>"
                        + "<xs:maxLength value='4'/><xs:pattern value='[A-Z]+'/></xs:restriction></xs:simpleType>"
                        + "<xs:simpleType name='Rate'><xs:restriction base='xs:decimal'><xs:totalDigits value='4'/>"
                        + "<xs:fractionDigits value='2'/><xs:minExclusive value='0'/></xs:restriction></xs:simpleType>"
                        + "<xs:simpleType name='Mode'><xs:restriction base='xs:string'><xs:enumeration value='on'/>"
                        + "<xs:enumeration value='off'/></xs:restriction></xs:simpleType>");

        IAttributeDescription code = type.getAttributeDescription("CODE");
        assertEquals(new Long(4), code.getProperty(IAttributeDescription.MAX_LENGTH_FACET));
        // Pattern facets are a list of attribute maps, each holding its regular expression under
        // the key mx.config.regex.pattern.
        IAttributeMap pattern = (IAttributeMap) ((List) code.getProperty(IAttributeDescription.PATTERN_FACETS)).get(0);
        assertEquals("[A-Z]+", pattern.getAttribute("mx.config.regex.pattern"));
        // a second pattern facet is an alternative to the first
        IAttributeMap digits = (IAttributeMap) pattern.clone();
        digits.setAttribute("mx.config.regex.pattern", "[0-9]+");
        ((List) code.getProperty(IAttributeDescription.PATTERN_FACETS)).add(digits);
        // AB matches [A-Z]+ and 12 matches [0-9]+, so a value passes when it matches any one
        // pattern in the list, and validate returns the string unchanged.
        assertEquals("AB", code.validate("AB"));
        assertEquals("12", code.validate("12"));
        // ABCDE has 5 characters, one over maxLength 4, while ab has a valid length but matches
        // neither pattern.
        assertEquals("cvc-maxLength-valid", invalidKey(code, "ABCDE"));
        assertEquals("cvc-pattern-valid", invalidKey(code, "ab"));
        // a facet changed after a validation counts from then on
        code.setProperty(IAttributeDescription.MAX_LENGTH_FACET, new Long(2));
        // With maxLength now 2, ABC of length 3 fails, although it passed the earlier limit of 4.
        assertEquals("cvc-maxLength-valid", invalidKey(code, "ABC"));

        IAttributeDescription rate = type.getAttributeDescription("RATE");
        assertEquals(new Long(2), rate.getProperty(IAttributeDescription.FRACTION_DIGITS_FACET));
        // Decimal facets are BigDecimal, and BigDecimal equals also compares scale, so the bound
        // is written as 0 with no fraction.
        assertEquals(new BigDecimal("0"), rate.getProperty(IAttributeDescription.MIN_EXCLUSIVE_FACET));
        assertEquals(new BigDecimal("1.5"), rate.validate("1.5"));
        // 1.234 has 3 fraction digits against a limit of 2; 0 fails minExclusive 0 because that
        // bound itself is excluded.
        assertEquals("cvc-fractionDigits-valid", invalidKey(rate, "1.234"));
        assertEquals("cvc-minExclusive-valid", invalidKey(rate, "0"));

        IAttributeDescription mode = type.getAttributeDescription("MODE");
        // The enumeration is copied into an ArrayList, so list equality in declaration order is
        // checked whatever list class holds it.
        assertEquals(Arrays.asList(new String[] { "on", "off" }),
                        new ArrayList((List) mode.getProperty(IAttributeDescription.EMUMERATION_FACET)));
        try
        {
            mode.validate("up");
            fail();
        }
        catch (ConfigTypeException e)
        {
            // The message lists the allowed values in the order they were declared.
            assertEquals("The value up is not one of [on, off].", e.getMessage());
        }
    }

    @Test
    public void occursAndCompositeShapes() throws Exception
    {
        // ONE is a plain long, PROPS a repeating choice of optional PROP items, HOSTS a sequence
        // of one to three HOST items, EXTRA an empty extension of cfg:attributeMap, and SIZE an
        // int with fixed description and unit attributes.
        IConfigType type = parseType("<xs:element name='ONE' type='xs:long'/><xs:element name='PROPS' type='Props'"
                        + " minOccurs='0'/><xs:element name='HOSTS' type='Hosts'/><xs:element name='EXTRA' type='Extra'/>"
                        + "<xs:element name='SIZE' type='Size'/>",
                        "<xs:complexType name='Props'><xs:choice maxOccurs='unbounded'>"
                        + "<xs:element name='PROP' type='xs:string' minOccurs='0' maxOccurs='unbounded'/>"
                        + "</xs:choice></xs:complexType>"
                        + "<xs:complexType name='Hosts'><xs:sequence>"
                        + "<xs:element name='HOST' type='xs:string' maxOccurs='3'/></xs:sequence></xs:complexType>"
                        + "<xs:complexType name='Extra'><xs:complexContent><xs:extension base='cfg:attributeMap'/>"
                        + "</xs:complexContent></xs:complexType>"
                        + "<xs:complexType name='Size'><xs:simpleContent><xs:extension base='xs:int'>"
                        + "<xs:attribute name='description' type='xs:string' fixed='Size in bytes'/>"
                        + "<xs:attribute name='unit' type='xs:string' fixed='byte'/>"
                        + "</xs:extension></xs:simpleContent></xs:complexType>");

        IAttributeDescription one = type.getAttributeDescription("ONE");
        assertEquals(Long.class, one.getType());
        // Neither minOccurs nor maxOccurs is given on ONE, so both bounds take the XML Schema
        // default of 1.
        assertEquals(new Long(1), one.getProperty(IAttributeDescription.MIN_OCCURS_PROPERTY));
        assertEquals(new Long(1), one.getProperty(IAttributeDescription.MAX_OCCURS_PROPERTY));

        IAttributeDescription props = type.getAttributeDescription("PROPS");
        assertEquals(IAttributeMap.class, props.getType());
        // The unbounded choice makes PROPS a map with UNENUM_MAP_PROPERTY set to TRUE, and its own
        // minOccurs of 0 is kept.
        assertEquals(Boolean.TRUE, props.getProperty(IAttributeDescription.UNENUM_MAP_PROPERTY));
        assertEquals(new Long(0), props.getProperty(IAttributeDescription.MIN_OCCURS_PROPERTY));
        // maxOccurs unbounded is stored as the constant LENGTH_UNBOUNDED rather than as a number.
        assertEquals(IAttributeDescription.LENGTH_UNBOUNDED,
                        props.getAttributeDescription("PROP").getProperty(IAttributeDescription.MAX_OCCURS_PROPERTY));

        IAttributeDescription hosts = type.getAttributeDescription("HOSTS");
        assertEquals(IAttributeList.class, hosts.getType());
        // A sequence with a single repeated item becomes a list, and the item's maxOccurs of 3 is
        // kept on the child description.
        assertEquals(new Long(3), hosts.getAttributeDescription("HOST").getProperty(IAttributeDescription.MAX_OCCURS_PROPERTY));

        // an empty type derived from attributeMap is a map
        assertEquals(IAttributeMap.class, type.getAttributeDescription("EXTRA").getType());

        IAttributeDescription size = type.getAttributeDescription("SIZE");
        assertEquals(Integer.class, size.getType());
        // The fixed attributes of a simple-content type become metadata: description feeds
        // getDescription, and any other, such as unit, becomes a property under its own name.
        assertEquals("Size in bytes", size.getDescription());
        assertEquals("byte", size.getProperty("unit"));
    }

    @Test
    public void invalidContentIsRefused() throws Exception
    {
        // The message ends with the offending element name followed by the reason, so only that
        // ending is compared.
        assertTrue(failure("<xs:element name='MIXED' type='Mixed'/>", "<xs:complexType name='Mixed' mixed='true'>"
                        + "<xs:sequence><xs:element name='A' type='xs:string'/></xs:sequence></xs:complexType>")
                        .endsWith("MIXED : mixed content: attribute element can not contain both text and child elements."));
        // A sequence of two different elements cannot become a list, which needs exactly one item
        // element.
        assertTrue(failure("<xs:element name='PAIRS' type='Pairs'/>", "<xs:complexType name='Pairs'><xs:sequence>"
                        + "<xs:element name='A' type='xs:string'/><xs:element name='B' type='xs:string'/>"
                        + "</xs:sequence></xs:complexType>")
                        .endsWith("an attribute list type must be declared with a single list item."));
        // xs:float has no supported Java type, so the element is refused.
        assertTrue(failure("<xs:element name='F' type='xs:float'/>", "").endsWith("unsupported primitive type"));
        // a repeated attribute in a map breaks the schema rules for xs:all
        assertTrue(failure("<xs:element name='R' type='xs:string' maxOccurs='2'/>", "")
                        .startsWith("Could not parse the schema document"));

        try
        {
            // The top-level type S uses a sequence, so it is declared directly through parse, and
            // the refusal must arrive as a ConfigServiceException.
            parse("<xs:element name='S' type='Seq' substitutionGroup='cfg:config-bean' cfg:version='1'/>"
                            + "<xs:complexType name='Seq'><xs:sequence><xs:element name='A' type='xs:string'/>"
                            + "</xs:sequence></xs:complexType>");
            fail();
        }
        catch (ConfigServiceException e)
        {
            assertTrue(e.getMessage().endsWith("the items in a config type must be declared within an all model group."));
        }
    }
}
