/*
 * Checks that ConfigHelper.createChild hands back the very object that the parent bean then holds,
 * not a detached copy. The schema defines config bean Shop, version 1, with two optional children:
 * ADDRESS, a group holding CITY, and HOSTS, a sequence of up to three HOST strings. ConfigServer
 * parses the schema and creates the bean at /s before createChild is called.
 */
package com.bradetec.mx.config.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.impl.ConfigServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigHelperTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void createdChildIsTheOneSetInTheParent() throws Exception
    {
        File schema = m_tmp.newFile();
        Files.writeString(schema.toPath(), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'"
                + " xmlns:cfg='http://www.bradetec.com/mx/config' xmlns='urn:s' targetNamespace='urn:s'"
                + " elementFormDefault='qualified'><xs:import namespace='http://www.bradetec.com/mx/config'/>"
                + "<xs:element name='Shop' type='ShopType' substitutionGroup='cfg:config-bean' cfg:version='1'/>"
                + "<xs:complexType name='ShopType'><xs:all><xs:element name='ADDRESS' type='Address' minOccurs='0'/>"
                + "<xs:element name='HOSTS' type='Hosts' minOccurs='0'/></xs:all></xs:complexType>"
                + "<xs:complexType name='Address'><xs:all><xs:element name='CITY' type='xs:string'/></xs:all></xs:complexType>"
                + "<xs:complexType name='Hosts'><xs:sequence><xs:element name='HOST' type='xs:string' maxOccurs='3'/>"
                + "</xs:sequence></xs:complexType></xs:schema>");
        ConfigServer cs = new ConfigServer();
        cs.parseConfigTypes("urn:s", schema.getPath());
        IConfigBean bean = cs.createConfigBean("Shop", "1", "/s");

        // The test casts the child made for the ADDRESS group to IAttributeMap.
        IAttributeMap address = (IAttributeMap)ConfigHelper.createChild(bean, ConfigFactory.createConfigPath("ADDRESS"));
        address.setAttribute("CITY", "Oslo");
        // A value set on the returned map is visible through the bean, which proves they are one
        // object.
        assertEquals("Oslo", ((IAttributeMap)bean.getAttribute("ADDRESS")).getAttribute("CITY"));
        // HOSTS, a sequence type, is checked by identity directly.
        assertSame(ConfigHelper.createChild(bean, ConfigFactory.createConfigPath("HOSTS")), bean.getAttribute("HOSTS"));
    }
}
