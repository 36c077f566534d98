/*
 * Tests ConfigServer over a LocalDirectoryServiceProxy that starts with an empty Domain1, with a
 * fresh server and the Queue type stored before each test. Most tests store a Queue bean through
 * one server and check it through a second ConfigServer on the same proxy, which has nothing
 * cached and so must read the directory. Other tests cover prototypes, change listeners, view
 * deltas, directories and queries, and type descriptions. The last test connects through
 * ConfigServerFactory to a directory server given by a system property.
 */
package com.bradetec.mx.config.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.config.query.FromDirectory;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.framework.directory.LocalDirectoryServiceProxy;
import com.bradetec.mx.config.ConfigServerFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigTypeException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigElementChange;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigurationChange;
import com.bradetec.mx.config.IConfigurationChangeListener;
import com.bradetec.mx.config.IViewProvider;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The config server over an in-memory directory service (and one test over the stand-in server).
 */
public class ConfigServerTest
{
    /**
     * Holds the schema and exported bean files; the rule deletes them after each test.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Shared by every ConfigServer a test creates, so elements stored through one server are seen
     * by the others.
     */
    private LocalDirectoryServiceProxy m_ds;

    private ConfigServer m_cs;

    @Before
    public void setUp() throws Exception
    {
        // A new proxy for each test, so every test starts from an empty directory in domain
        // Domain1.
        m_ds = new LocalDirectoryServiceProxy("<directoryService domain='Domain1'/>");
        m_cs = new ConfigServer(m_ds, false);
        // A null overwrite list is enough because the directory is empty. Storing the type over an
        // existing one needs its path, as the server test passes.
        storeTypes(m_cs, null);
    }

    /** Parses and stores the type Queue (version 1): NAME, a string, and SIZE, an int in 1..100. */
    private void storeTypes(IConfigServer cs, String[] overwrite) throws Exception
    {
        // The schema imports the base namespace without a schemaLocation, and Queue joins the
        // cfg:config-bean substitution group and carries cfg:version. Both are needed for the
        // element to be read as a config type. SIZE has minOccurs 0, so a bean may lack it.
        File schema = m_tmp.newFile();
        FileWriter writer = new FileWriter(schema);
        writer.write("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:cfg='http://www.bradetec.com/mx/config'"
            + " xmlns:q='urn:q' targetNamespace='urn:q' elementFormDefault='qualified'>"
            + "<xs:import namespace='http://www.bradetec.com/mx/config'/>"
            + "<xs:element name='Queue' type='q:QueueType' substitutionGroup='cfg:config-bean' cfg:version='1'/>"
            + "<xs:complexType name='QueueType'><xs:all><xs:element name='NAME' type='xs:string'/>"
            + "<xs:element name='SIZE' type='q:Size' minOccurs='0'/></xs:all></xs:complexType>"
            + "<xs:simpleType name='Size'><xs:restriction base='xs:int'>"
            + "<xs:minInclusive value='1'/><xs:maxInclusive value='100'/></xs:restriction></xs:simpleType></xs:schema>");
        writer.close();
        // The schema has one global element, so exactly one type must come back.
        Collection types = cs.parseConfigTypes("urn:q", schema.getPath());
        assertEquals(1, types.size());
        // The type is stored under /mx/configTypes/1/Queue, the path that later tests load and
        // overwrite.
        cs.storeConfigElements((IConfigElement[])types.toArray(new IConfigElement[1]), overwrite);
    }

    private static IConfigBean newQueue(IConfigServer cs, String name, int size) throws Exception
    {
        // Arguments are the type name, its version and the element path. setAttribute checks
        // values against the type, so size must lie in 1..100.
        IConfigBean bean = cs.createConfigBean("Queue", "1", name);
        bean.setAttribute("NAME", "q");
        bean.setAttribute("SIZE", Integer.valueOf(size));
        return bean;
    }

    @Test
    public void beanStoredListedLoadedElsewhereAndUpdated() throws Exception
    {
        IConfigBean bean = newQueue(m_cs, "/q/q1", 5);
        m_cs.storeConfigElement(bean);
        assertEquals(Collections.singleton("/q/q1"), m_cs.listConfigElements("/q"));

        // A second server on the same proxy has nothing cached. loadLocalConfigElement finds
        // nothing until loadConfigElement reads the bean from the directory.
        ConfigServer other = new ConfigServer(m_ds, false);
        assertNull(other.loadLocalConfigElement("/q/q1"));
        IConfigBean loaded = (IConfigBean)other.loadConfigElement("/q/q1");
        assertEquals("Queue", loaded.getConfigType().getName());
        assertEquals(Integer.valueOf(5), loaded.getAttribute("SIZE"));
        assertEquals("q", loaded.getAttribute("NAME"));
        // A second load returns the same object, which is also in the local cache from now on.
        assertSame(loaded, other.loadConfigElement("/q/q1"));
        assertSame(loaded, other.loadLocalConfigElement("/q/q1"));

        loaded.setAttribute("SIZE", Integer.valueOf(7));
        // Storing clears the modified flag. Refreshing the first server's copy then pulls in the
        // change made through the second.
        other.storeConfigElement(loaded);
        assertFalse(loaded.isModified());
        bean.refresh();
        assertEquals(Integer.valueOf(7), bean.getAttribute("SIZE"));

        // the stored bean takes further updates as changes, not as a new element
        bean.setAttribute("SIZE", Integer.valueOf(8));
        m_cs.storeConfigElement(bean);
        loaded.refresh();
        assertEquals(Integer.valueOf(8), loaded.getAttribute("SIZE"));
    }

    @Test
    public void exportedBeanParsesBackEqual() throws Exception
    {
        m_cs.storeConfigElement(newQueue(m_cs, "/q/q1", 5));
        // The export is written to a file so that parseConfigBean can read it back by URI on a
        // server that never loaded the bean.
        String xml = m_cs.exportConfigBean("/q/q1");
        File file = m_tmp.newFile("q1.xml");
        FileWriter writer = new FileWriter(file);
        writer.write(xml);
        writer.close();

        ConfigServer other = new ConfigServer(m_ds, false);
        IConfigBean parsed = other.parseConfigBean(file.toURI().toString());
        assertEquals("/q/q1", parsed.getName());
        assertEquals(Integer.valueOf(5), parsed.getAttribute("SIZE"));
        // Round trip: exporting the parsed bean must give exactly the same text.
        assertEquals(xml, other.exportConfigBean(parsed));
    }

    @Test
    public void valueOutsideFacetsRefusedWithTheTypesMessage() throws Exception
    {
        IConfigBean bean = newQueue(m_cs, "/q/q1", 5);
        try
        {
            // 1000 is above the maxInclusive of 100, so the type refuses it.
            bean.setAttribute("SIZE", Integer.valueOf(1000));
            fail();
        }
        catch (ConfigServiceException e)
        {
            // The type error can be wrapped in one or more ConfigServiceExceptions. The loop
            // follows getLinkedException down to the ConfigTypeException.
            Exception cause = e;
            while (!(cause instanceof ConfigTypeException))
            {
                cause = ((ConfigServiceException)cause).getLinkedException();
            }
            // The key is the schema constraint that failed, and the message must name the limit,
            // 100.
            assertEquals("cvc-maxInclusive-valid", ((ConfigTypeException)cause).getErrorKey());
            assertTrue(cause.getMessage(), cause.getMessage().contains("100"));
        }
        // A refused value leaves the previous one in place.
        assertEquals(Integer.valueOf(5), bean.getAttribute("SIZE"));
    }

    @Test
    public void prototypeInstanceInheritsUntilOverriddenAndUnshared() throws Exception
    {
        // The prototype is made from a bean that was never stored and holds SIZE 5. Its instance
        // reads values from the prototype until it sets its own.
        IConfigPrototype proto = newQueue(m_cs, "/q/base", 5).createPrototype("/q/proto");
        IConfigBean instance = (IConfigBean)proto.newInstance("/q/i1");
        assertEquals(Integer.valueOf(5), instance.getAttribute("SIZE"));
        assertTrue(((AttributeMetaData)instance.getAttributeMetaData("SIZE")).isFromPrototype());
        assertEquals(Collections.singleton(instance), proto.getPrototypeInstances());

        // The instance's own 9 must reach the directory while the prototype keeps 5. A fresh
        // server still sees an instance, with NAME inherited.
        instance.setAttribute("SIZE", Integer.valueOf(9));
        m_cs.storeConfigElement(instance);
        ConfigServer other = new ConfigServer(m_ds, false);
        IConfigBean loaded = (IConfigBean)other.loadConfigElement("/q/i1");
        assertTrue(loaded.isPrototypeInstance());
        assertEquals(Integer.valueOf(9), loaded.getAttribute("SIZE"));
        assertEquals("q", loaded.getAttribute("NAME"));
        assertEquals(Integer.valueOf(5), ((IConfigElement)proto).getAttribute("SIZE"));

        // unshare copies the inherited values into the instance and cuts the link. NAME stays q
        // but is now the instance's own, and the prototype lists no instances.
        instance.unshare();
        assertFalse(instance.isPrototypeInstance());
        assertEquals("q", instance.getAttribute("NAME"));
        assertFalse(((AttributeMetaData)instance.getAttributeMetaData("NAME")).isFromPrototype());
        assertTrue(proto.getPrototypeInstances().isEmpty());
    }

    @Test
    public void loadingPicksTheClassOfEachElement() throws Exception
    {
        IConfigElement plain = m_cs.createConfigElement("/e/plain");
        plain.setAttribute("A", "x");
        m_cs.storeConfigElements(new IConfigElement[] { plain, newQueue(m_cs, "/q/q1", 5) }, null);
        ((IConfigPrototype)plain.createPrototype("/e/proto")).newInstance("/e/i1");
        ((IConfigPrototype)newQueue(m_cs, "/q/base", 5).createPrototype("/q/proto")).newInstance("/q/i1");

        // The prototypes and instances were never passed to a store call, yet a fresh server loads
        // them here.
        ConfigServer other = new ConfigServer(m_ds, false);
        // Each path must load as the class matching what was stored there: type, plain element,
        // bean, element prototype or bean prototype.
        assertEquals(ConfigTypeImpl.class, other.loadConfigElement("/mx/configTypes/1/Queue").getClass());
        assertEquals(ConfigElementImpl.class, other.loadConfigElement("/e/plain").getClass());
        assertEquals(ConfigBeanImpl.class, other.loadConfigElement("/q/q1").getClass());
        assertEquals(ConfigElementPrototype.class, other.loadConfigElement("/e/proto").getClass());
        assertEquals(ConfigBeanPrototype.class, other.loadConfigElement("/q/proto").getClass());
        // An instance's prototype is the same object the server returns for the prototype's path,
        // and the instance reads A through it.
        assertSame(other.loadConfigElement("/e/proto"), other.loadConfigElement("/e/i1").getPrototype());
        assertEquals("x", other.loadConfigElement("/e/i1").getAttribute("A"));
    }

    @Test
    public void listenerHearsAddUpdateAndDelete() throws Exception
    {
        // Records the change type of each notification in the order heard.
        final List heard = new ArrayList();
        IConfigurationChangeListener listener = new IConfigurationChangeListener()
        {
            public void configurationChanged(IConfigurationChange change)
            {
                heard.add(Short.valueOf(change.getChangeType()));
            }
        };
        // The listener is registered on the folder, so it hears about elements stored under it.
        m_cs.registerElementChangeListener("/q", listener);
        IConfigBean bean = newQueue(m_cs, "/q/q1", 5);
        m_cs.storeConfigElement(bean);
        bean.setAttribute("SIZE", Integer.valueOf(6));
        m_cs.storeConfigElement(bean);
        m_cs.removeConfigElement("/q/q1");
        // One notification for each call: 0 for the first store, 1 for the update and 2 for the
        // remove.
        assertEquals(List.of(Short.valueOf((short)0), Short.valueOf((short)1), Short.valueOf((short)2)), heard);

        m_cs.unregisterElementChangeListener("/q", listener);
        m_cs.storeConfigElement(newQueue(m_cs, "/q/q2", 5));
        // After unregistering, a further store adds nothing to the three heard.
        assertEquals(3, heard.size());
    }

    @Test
    public void removedBeanAndTypeAreGone() throws Exception
    {
        IConfigBean bean = newQueue(m_cs, "/q/q1", 5);
        m_cs.storeConfigElement(bean);
        ConfigServer other = new ConfigServer(m_ds, false);
        // The second server holds its own object, so it learns of the removal only on refresh.
        IConfigElement loaded = other.loadConfigElement("/q/q1");

        m_cs.removeConfigElement("/q/q1");
        // The removing server marks its own object removed at once and no longer finds the path.
        assertTrue(bean.isRemoved());
        assertNull(m_cs.loadConfigElement("/q/q1"));
        loaded.refresh();
        assertTrue(loaded.isRemoved());

        // A fresh server is used so the check reads the directory, not a cache that still holds
        // the type.
        m_cs.removeConfigType("Queue", "1");
        assertNull(new ConfigServer(m_ds, false).loadConfigType("Queue", "1"));
    }

    @Test
    public void storingOverAnExistingElementNeedsItsName() throws Exception
    {
        m_cs.storeConfigElement(newQueue(m_cs, "/q/q1", 5));
        ConfigServer other = new ConfigServer(m_ds, false);
        IConfigElement loaded = other.loadConfigElement("/q/q1");
        // A new bean for a path that already exists, made on a server that has already loaded that
        // path.
        IConfigBean again = newQueue(other, "/q/q1", 6);
        try
        {
            // Without the path in the overwrite list, storing over an existing element fails with
            // cs-store-failed.
            other.storeConfigElements(new IConfigElement[] { again }, null);
            fail();
        }
        catch (ConfigServiceException e)
        {
            assertEquals("cs-store-failed", e.getErrorKey());
        }
        // the refused bean is not taken for the stored one
        assertEquals(Integer.valueOf(5), other.loadConfigElement("/q/q1").getAttribute("SIZE"));
        assertEquals(Integer.valueOf(5), loaded.getAttribute("SIZE"));

        // With the path listed for overwrite, the new bean replaces the stored one and becomes the
        // object loaded for that path.
        other.storeConfigElements(new IConfigElement[] { again }, new String[] { "/q/q1" });
        assertSame(again, other.loadConfigElement("/q/q1"));
        assertEquals(Integer.valueOf(6), new ConfigServer(m_ds, false).loadConfigElement("/q/q1").getAttribute("SIZE"));
    }

    @Test
    public void deltaViewGoesWithTheStoredAndRemovedElements() throws Exception
    {
        // View changes are put on the provider as a delta, which the next store or remove sends
        // along and then clears.
        IViewProvider provider = m_cs.getViewProvider();
        IView view = provider.getView();
        view.getRootFolder().link("q1", "/q/q1");
        provider.setDeltaView(view.doneUpdate());
        m_cs.storeConfigElement(newQueue(m_cs, "/q/q1", 5));
        // Null after the store: the delta has been used.
        assertNull(provider.getDeltaView());
        // A fresh server reads the view from the directory, so this proves the link was sent with
        // the store.
        assertEquals(1, new ConfigServer(m_ds, false).getViewProvider().getView().lookupLink("/q/q1").length);

        view = provider.getView();
        view.getRootFolder().unlink("q1");
        provider.setDeltaView(view.doneUpdate());
        // The unlink delta goes out with the remove, so the link to /q/q1 is gone.
        m_cs.removeConfigElement("/q/q1");
        assertEquals(0, new ConfigServer(m_ds, false).getViewProvider().getView().lookupLink("/q/q1").length);
    }

    @Test
    public void aRefusedStoreDropsTheViewChangesSentWithIt() throws Exception
    {
        m_cs.storeConfigElement(newQueue(m_cs, "/q/q1", 5));
        IViewProvider provider = m_cs.getViewProvider();
        IView view = provider.getView();
        // The link is set as a delta, then a store is made that fails because /q/q1 exists and no
        // overwrite is given.
        view.getRootFolder().link("phantom", "/q/q1");
        provider.setDeltaView(view.doneUpdate());
        try
        {
            m_cs.storeConfigElement(newQueue(m_cs, "/q/q1", 6));
            fail();
        }
        catch (ConfigServiceException e)
        {
            assertEquals("cs-store-failed", e.getErrorKey());
        }
        // A later successful store must not carry the link from the refused one, so a fresh server
        // finds no link to /q/q1.
        m_cs.storeConfigElement(newQueue(m_cs, "/q/q2", 5));
        assertEquals(0, new ConfigServer(m_ds, false).getViewProvider().getView().lookupLink("/q/q1").length);
    }

    @Test
    public void refreshDropsAnAttributeRemovedElsewhere() throws Exception
    {
        IConfigBean bean = newQueue(m_cs, "/q/q1", 5);
        m_cs.storeConfigElement(bean);
        ConfigServer other = new ConfigServer(m_ds, false);
        IConfigBean loaded = (IConfigBean)other.loadConfigElement("/q/q1");
        // The attribute is removed on the second server and stored. Refresh on the first must
        // delete SIZE as well as update the values still present, and the export must lose it too.
        loaded.removeAttribute("SIZE");
        other.storeConfigElement(loaded);
        bean.refresh();
        assertNull(bean.getAttribute("SIZE"));
        assertFalse(m_cs.exportConfigBean("/q/q1").contains("SIZE"));
    }

    @Test
    public void directoriesAndQueries() throws Exception
    {
        // /d was never created explicitly, yet it can be listed, and listDirectories returns the
        // full paths of its subfolders.
        m_cs.createDirectory("/d/e");
        assertEquals(Collections.singleton("/d/e"), m_cs.listDirectories("/d"));
        m_cs.deleteDirectory("/d/e");
        assertTrue(m_cs.listDirectories("/d").isEmpty());

        IConfigBean bean = newQueue(m_cs, "/q/q1", 5);
        m_cs.storeConfigElement(bean);
        // Listing and loading through a query on folder /q. The loaded set must hold the same
        // object that was stored.
        Query query = new Query();
        query.setFrom(new FromDirectory("/q"));
        assertEquals(Collections.singleton("/q/q1"), m_cs.listConfigElements(query));
        assertEquals(Collections.singleton(bean), m_cs.loadConfigElements(query));
        // Types live under /mx/configTypes/<version>, so querying that folder with loadConfigTypes
        // finds Queue.
        query.setFrom(new FromDirectory("/mx/configTypes/1"));
        assertEquals(Collections.singleton(bean.getConfigType()), m_cs.loadConfigTypes(query));
    }

    @Test
    public void containerBootConfigurationIsTheElementUnderTheInstanceName() throws Exception
    {
        // The element is never stored; the export only needs it in memory.
        IConfigElement container = m_cs.createConfigElement("/containers/c1");
        container.setAttribute("PORT", Integer.valueOf(2506));
        // The result is XML, parsed back with ElementFactory to check that it is named by the
        // instance name, not the element's path, and keeps PORT.
        IDirElement boot = ElementFactory.importFromXML(m_cs.exportContainerBootConfiguration(container, "/Container1"), null);
        assertEquals("/Container1", boot.getIdentity().getName());
        assertEquals(Integer.valueOf(2506), boot.getAttributes().getAttribute("PORT"));
    }

    @Test
    public void typeRenamedToItsOwnNameStaysLoaded() throws Exception
    {
        ConfigTypeImpl type = (ConfigTypeImpl)m_cs.loadConfigType("Queue", "1");
        // Renaming the type to the slash form of its own name must not drop it from lookup by name
        // and version.
        type.setName("/Queue");
        assertSame(type, m_cs.loadConfigType("Queue", "1"));
    }

    @Test
    public void typeNamesComeFromAllSupersAndACloneDescribesItself() throws Exception
    {
        ConfigTypeImpl queue = (ConfigTypeImpl)m_cs.loadConfigType("Queue", "1");
        // Middle and Leaf exist only in memory, chained Leaf to Middle to Queue.
        ConfigTypeImpl middle = new ConfigTypeImpl("Middle", "1", m_cs);
        middle.setSuper(queue);
        ConfigTypeImpl leaf = new ConfigTypeImpl("Leaf", "1", m_cs);
        leaf.setSuper(middle);
        // Description names are gathered from every super, so Leaf sees SIZE from two levels up.
        assertTrue(leaf.getAttributeDescriptionNames().contains("SIZE"));

        // SIZE is removed from the clone, and the check reads the clone's own descriptions.
        ConfigTypeImpl clone = (ConfigTypeImpl)queue.clone();
        clone.removeAttributeDescription("SIZE");
        assertNull(clone.getMyAttributeDescription().getAttributeDescriptions().getAttributeDescription("SIZE"));
    }

    /** Over the stand-in directory server (mx.test.brokerUrl, default localhost; domain Domain1). */
    @Test
    public void beanStoredAndLoadedThroughTheServer() throws Exception
    {
        String url = System.getProperty("mx.test.brokerUrl", "localhost");
        // nanoTime keeps the path unique, so runs against a server that keeps its data do not
        // clash.
        String name = "/cstest/q" + System.nanoTime();
        // Two separate connections take the place of the two servers in the earlier tests.
        IConfigServer cs = ConfigServerFactory.connectConfigServer("Domain1", "user", "password", url, false);
        IConfigServer other = ConfigServerFactory.connectConfigServer("Domain1", "user", "password", url, false);
        try
        {
            // The type may already be on the server from an earlier run, so its path is given for
            // overwrite.
            storeTypes(cs, new String[] { "/mx/configTypes/1/Queue" });
            cs.storeConfigElement(newQueue(cs, name, 5));
            IConfigElement loaded = other.loadConfigElement(name);
            assertEquals(Integer.valueOf(5), loaded.getAttribute("SIZE"));
            // A removal through one connection is seen by the other only after refresh.
            cs.removeConfigElement(name);
            loaded.refresh();
            assertTrue(loaded.isRemoved());
        }
        finally
        {
            // Both connections are closed in finally, so a failed assertion does not leave them
            // open.
            cs.disconnect();
            other.disconnect();
        }
        try
        {
            // A domain the server does not know is refused with cs-connect-failed.
            ConfigServerFactory.connectConfigServer("NoSuchDomain", "user", "password", url, false);
            fail();
        }
        catch (ConfigServiceException e)
        {
            assertEquals("cs-connect-failed", e.getErrorKey());
        }
    }
}
