/*
 * Checks DSDumper against a running directory server of domain Domain1, reached through a JMS
 * connector at URL. seedDirectory connects with JMSConnectorClient and writes two elements under a
 * uniquely named directory through DirectoryServiceProxy, then disconnects. dump runs DSDumper
 * with command-line style arguments into a temporary file and returns that file's text, so each
 * test seeds first and dumps second.
 */
package com.bradetec.mx.config.tools.admin;

import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.management.ObjectName;

import org.junit.Assert;
import org.junit.Test;

/**
 * DSDumper against the stand-in directory server that the build starts for the tests (domain
 * Domain1, at the broker URL of the system property mx.test.brokerUrl, default localhost).
 */
public class DSDumperTest
{
    /**
     * The mx.test.brokerUrl system property lets the build point the tests at its server; without
     * it, localhost is used.
     */
    private static final String URL = System.getProperty("mx.test.brokerUrl", "localhost");

    /** A new directory holding the elements first (color blue) and second (color red). */
    private String seedDirectory() throws Exception
    {
        JMSConnectorClient client = new JMSConnectorClient();
        Hashtable props = new Hashtable();
        props.put("BrokerURL", URL);
        client.connect(new JMSConnectorAddress(props));
        try
        {
            DirectoryServiceProxy ds = new DirectoryServiceProxy(client,
                new ObjectName("Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE"));
            // The nanoTime suffix gives each run a directory of its own, so earlier runs against
            // the same server cannot add elements to the dump.
            String dir = "/dumperTest" + System.nanoTime();
            ds.createDirectory(dir);
            String[][] elements = {{"first", "blue"}, {"second", "red"}};
            for (int i = 0; i < elements.length; i++)
            {
                IDirElement element = ElementFactory.createElement(dir + "/" + elements[i][0], "Sample", "1.0");
                element.getAttributes().setStringAttribute("color", elements[i][1]);
                // Each element is stored before the next is built; the elements stay on the server
                // after the disconnect below.
                ds.setElement(element, null);
            }
            return dir;
        }
        finally
        {
            client.disconnect();
        }
    }

    private String dump(String domain, String path) throws Exception
    {
        File file = File.createTempFile("dsdump", ".xml");
        file.deleteOnExit();
        // DSDumper does its whole job in its constructor, so its errors reach the caller as
        // exceptions.
        new DSDumper(new String[] {"-url", URL, "-domain", domain, "-directory", path, "-file", file.getPath()});
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void dumpsDirectoryOrElement() throws Exception
    {
        String dir = seedDirectory();

        String directory = dump("Domain1", dir);
        // A leading "<" is taken as the sign of an XML dump.
        Assert.assertTrue(directory, directory.startsWith("<"));
        Assert.assertTrue(directory, directory.contains(dir + "/first") && directory.contains("blue"));
        Assert.assertTrue(directory, directory.contains(dir + "/second") && directory.contains("red"));

        // not a directory: dumped as the one element
        String element = dump("Domain1", dir + "/first");
        Assert.assertTrue(element, element.contains("blue"));
        // The absence of "red" shows that only the named element was dumped, not its sibling.
        Assert.assertFalse(element, element.contains("red"));
    }

    @Test
    public void wrongDomainIsAnError() throws Exception
    {
        try
        {
            dump("NoSuchDomain", "/");
            Assert.fail("dumped a directory of an unknown domain");
        }
        catch (ProxyRuntimeException e)
        {
            // The server's failure arrives wrapped in ProxyRuntimeException; its target exception
            // must name the unknown domain.
            Assert.assertTrue(e.getTargetException().getMessage(), e.getTargetException().getMessage().contains("NoSuchDomain"));
        }
    }
}
