/*
 * Exercises AttributeMapImpl and AttributeListImpl as views over IDirElement attributes, with
 * directories held in memory by LocalDirectoryServiceProxy or in files by a directory service.
 * Edits go to a writable clone, MergeUtil.mergeModifications copies them to the stored element,
 * and doneUpdate yields what setElement stores; DeltaConfigElement then exposes a delta as
 * DeltaMap and DeltaList. Other tests subclass a template element to check values shown through
 * from it and their metadata, and store an element and a view in files, export them as XML and
 * read them back.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.MergeUtil;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.view.ILink;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.framework.directory.LocalDirectoryServiceProxy;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The project's attribute maps and lists over the directory element model: edits land in the
 * element and come back as deltas, template values show through, elements survive the XML form.
 */
public class DirElementModelTest
{
    /**
     * The map wraps the element's live attribute set, so its puts and removes change the element;
     * the cast picks the constructor that takes a ConfigServer, here null.
     */
    private static AttributeMapImpl mapOf(IDirElement writableClone)
    {
        return new AttributeMapImpl(writableClone.getAttributes(), (ConfigServer)null);
    }

    /**
     * Name arrays are compared as sets, so their order does not matter.
     */
    private static HashSet<String> set(String... names)
    {
        return new HashSet<String>(Arrays.asList(names));
    }

    @Test
    public void editsThroughMapsAndListsComeBackAsDelta() throws Exception
    {
        LocalDirectoryServiceProxy ds = new LocalDirectoryServiceProxy("<directoryService/>");
        // A new element named /a/e with type T and release 1.0 that has not been stored yet.
        IDirElement stored = ElementFactory.createElement("/a/e", "T", "1.0");
        IDirElement clone = (IDirElement)stored.createWritableClone();
        AttributeMapImpl map = mapOf(clone);
        map.put("s", "one");
        map.put("gone", Integer.valueOf(1));
        AttributeMapImpl sub = new AttributeMapImpl((ConfigServer)null);
        sub.put("x", "1");
        map.put("sub", sub);
        AttributeListImpl list = new AttributeListImpl((ConfigServer)null);
        list.add("a");
        list.add("b");
        map.put("list", list);
        // Merging copies the clone's edits into stored, which stays dirty until doneUpdate.
        MergeUtil.mergeModifications(stored, clone);
        assertTrue(stored.isDirty());
        // never stored: the element itself
        assertSame(stored, stored.doneUpdate());
        ds.setElement(stored, null);

        stored = ds.getElement("/a/e");
        assertEquals(1, stored.getIdentity().getVersion());
        clone = (IDirElement)stored.createWritableClone();
        // A fresh writable clone is needed because an element read from the directory is
        // read-only, as the last check shows.
        map = mapOf(clone);
        map.put("s", "two");
        map.remove("gone");
        map.put("n", Long.valueOf(5));
        ((AttributeMapImpl)map.get("sub")).put("x", "2");
        ((AttributeListImpl)map.get("list")).set(0, "z");
        ((AttributeListImpl)map.get("list")).add("c");
        assertTrue(clone.isDirty());
        MergeUtil.mergeModifications(stored, clone);
        // For a stored element doneUpdate returns a delta based on version 1 and clears the dirty
        // flag of both the element and its clone.
        IBasicElement delta = stored.doneUpdate();
        assertFalse(stored.isDirty() || clone.isDirty());
        assertEquals(1, delta.getIdentity().getVersion());

        DeltaMap dm = (DeltaMap)new DeltaConfigElement((IDeltaElement)delta).getDeltaAttributes();
        // s, sub and list count as modified, n as new and gone as deleted; a change inside sub or
        // list marks the whole attribute modified, with a nested delta as its new value.
        assertEquals(set("s", "sub", "list"), set(dm.getModifiedAttributesNames()));
        assertEquals(set("n"), set(dm.getNewAttributesNames()));
        assertEquals(set("gone"), set(dm.getDeletedAttributesNames()));
        assertEquals("two", dm.getNewValue("s"));
        assertEquals("2", ((DeltaMap)dm.getNewValue("sub")).getNewValue("x"));
        DeltaList dl = (DeltaList)dm.getNewValue("list");
        // The list delta keeps the replacement of index 0 by z apart from the appended c.
        assertEquals(Collections.singletonMap(Integer.valueOf(0), "z"), dl.getModifiedItems());
        assertEquals(Collections.singleton("c"), dl.getNewItems());

        // the directory applies the delta; the next version is what it stores
        INextVersionToken token = ds.setElement(delta, null);
        // The token from setElement turns the local version 1 into version 2, equal to what the
        // directory now holds, without reading it again.
        IDirElement next = stored.getNextVersion(token);
        assertEquals(2, next.getIdentity().getVersion());
        assertEquals(ds.getElement("/a/e"), next);
        AttributeMapImpl reread = mapOf(next);
        assertEquals("two", reread.get("s"));
        assertNull(reread.get("gone"));
        // a and b became z and b, and then c was appended.
        assertEquals(Arrays.asList("z", "b", "c"), new ArrayList((AttributeListImpl)reread.get("list")));
        try
        {
            // getElement returns a read-only element, so writing to it directly throws
            // ReadOnlyException; edits go through createWritableClone.
            ds.getElement("/a/e").getAttributes().setStringAttribute("s", "x");
            fail("an element from the directory is read-only");
        }
        catch (ReadOnlyException expected)
        {
        }
    }

    @Test
    public void templateValueShowsThroughUntilOverridden() throws Exception
    {
        LocalDirectoryServiceProxy ds = new LocalDirectoryServiceProxy("<directoryService/>");
        IDirElement proto = ElementFactory.createElement("/p/proto", "T", "1.0", true);
        IDirElement protoClone = (IDirElement)proto.createWritableClone();
        mapOf(protoClone).put("a", "protoA");
        mapOf(protoClone).put("b", "protoB");
        MergeUtil.mergeModifications(proto, protoClone);
        // doneUpdateForSubclassing hands the template to subclassElement, which creates /p/inst
        // with /p/proto as its super element and records it in the template's subclassed list.
        IDirElement inst = ds.subclassElement(proto.doneUpdateForSubclassing(), "/p/inst");
        assertEquals("/p/proto", inst.getSuperElementName());
        assertEquals(Arrays.asList("/p/inst"), Arrays.asList(ds.getElement("/p/proto").getSubclassedList()));

        IDirElement instClone = (IDirElement)inst.createWritableClone();
        AttributeMapImpl map = mapOf(instClone);
        assertEquals("protoA", map.get("a"));
        // The instance has no value of its own for a yet, so the metadata marks it as coming from
        // the prototype.
        assertTrue(map.getAttributeMetaData("a").isFromPrototype());
        map.put("a", "own");
        MergeUtil.mergeModifications(inst, instClone);
        IBasicElement delta = inst.doneUpdate();
        // the override is the instance's own new attribute
        DeltaMap dm = (DeltaMap)new DeltaConfigElement((IDeltaElement)delta).getDeltaAttributes();
        // Overriding a template value adds the attribute to the instance, so the delta lists a as
        // new and nothing as modified.
        assertEquals(set("a"), set(dm.getNewAttributesNames()));
        assertEquals(0, dm.getModifiedAttributesNames().length);
        ds.setElement(delta, null);

        // a template update reaches the values the instance has not overridden
        IDirElement storedProto = ds.getElement("/p/proto");
        protoClone = (IDirElement)storedProto.createWritableClone();
        mapOf(protoClone).put("a", "protoA2");
        mapOf(protoClone).put("b", "protoB2");
        MergeUtil.mergeModifications(storedProto, protoClone);
        // Only the template is updated and stored here; /p/inst is not touched.
        ds.setElement(storedProto.doneUpdate(), null);

        AttributeMapImpl reread = mapOf(ds.getElement("/p/inst"));
        assertEquals("own", reread.get("a"));
        // The override stays the instance's own value, while b, never overridden, now shows the
        // template's new protoB2.
        assertTrue(reread.getAttributeMetaData("a").isFromConfigBean());
        assertEquals("protoB2", reread.get("b"));
        assertTrue(reread.getAttributeMetaData("b").isFromPrototype());

        // Unsubclassing leaves b at protoB2 in the instance but no longer marked as from the
        // template, and empties the template's subclassed list.
        assertEquals("protoB2", ds.unsubclassElement("/p/inst").getAttributes().getAttribute("b"));
        assertFalse(ds.getElement("/p/inst").getAttributes().getAttributeMetaData("b").isFromTemplate());
        assertEquals(0, ds.getElement("/p/proto").getSubclassedList().length);
    }

    @Test
    public void templateListItemsKeepTheirMetaDataThroughCloneInsertAndRemove() throws Exception
    {
        LocalDirectoryServiceProxy ds = new LocalDirectoryServiceProxy("<directoryService/>");
        IDirElement proto = ElementFactory.createElement("/p/proto", "T", "1.0", true);
        IDirElement protoClone = (IDirElement)proto.createWritableClone();
        AttributeListImpl protoList = new AttributeListImpl((ConfigServer)null);
        protoList.add("a");
        protoList.add("b");
        mapOf(protoClone).put("list", protoList);
        MergeUtil.mergeModifications(proto, protoClone);
        IDirElement inst = ds.subclassElement(proto.doneUpdateForSubclassing(), "/p/inst");
        // The instance clone shows the template's list of a and b, both from the prototype.
        AttributeListImpl list = (AttributeListImpl)mapOf((IDirElement)inst.createWritableClone()).get("list");

        // The copy is discarded; the checks below show that making it left the original's item
        // metadata in place.
        list.clone();
        list.add(0, "z");
        // Inserting z at 0 shifts a and b to 1 and 2; z is the instance's own item, and b at 2
        // keeps its prototype metadata.
        assertTrue(list.getAttributeMetaData(0).isFromConfigBean());
        assertTrue(list.getAttributeMetaData(2).isFromPrototype());
        // Removing z moves a back to index 0 with its prototype metadata, and index 2 now holds no
        // item, so its metadata is null.
        list.remove(0);
        assertTrue(list.getAttributeMetaData(0).isFromPrototype());
        assertNull(list.getAttributeMetaData(2));
    }

    @Test
    public void elementAndViewSurviveStoreAndXml() throws Exception
    {
        // With FS_STORAGE the directory lives in files under this temporary folder, so a second
        // service created on it reads what the first stored.
        File folder = Files.createTempDirectory("ds").toFile();
        Hashtable props = new Hashtable();
        props.put("STORAGE_TYPE_ATTRIBUTE", "FS_STORAGE");
        props.put("HOST_DIRECTORY_ATTRIBUTE", folder.getPath());
        IDirectoryAdminService ds = (IDirectoryAdminService)new DirectoryServiceFactory(props).createDirectoryService("D");

        IDirElement element = ElementFactory.createElement("/x/e", "T", "1.0");
        AttributeMapImpl map = mapOf(element);
        // The values stress the XML form: markup characters, quotes, a newline and trailing space
        // in a string, a negative int, a long past 32 bits, a decimal with a trailing zero, a
        // date, bytes including -1 and a list holding an empty map.
        map.put("s", "a <b> & \"c\"\n d ");
        map.put("i", Integer.valueOf(-3));
        map.put("l", Long.valueOf(1L << 40));
        map.put("d", new BigDecimal("12.50"));
        map.put("t", Boolean.TRUE);
        map.put("w", new Date(123456789L));
        map.put("y", new byte[] {0, 1, -1});
        AttributeListImpl list = new AttributeListImpl((ConfigServer)null);
        list.add("one");
        list.add(new AttributeMapImpl((ConfigServer)null));
        map.put("list", list);
        // A never-stored element gives itself from doneUpdate, so it is stored whole.
        ds.setElement(element.doneUpdate(), null);

        ViewProvider provider = new ViewProvider(ds);
        IView view = provider.getView();
        // Links /x/e under the name e in a new folder A of the view, and the link gets an
        // attribute of its own.
        ILink link = view.getRootFolder().createFolder("A").link("e", "/x/e");
        link.getAttributes().setAttribute("k", "v");
        // Only the view delta is stored, with no elements, and the result goes back to updateView
        // so the provider's view matches the directory.
        provider.updateView(ds.setElements(new IBasicElement[0], null, view.doneUpdate()));
        assertEquals(Arrays.asList("/A/e"), Arrays.asList(provider.getView().lookupLink("/x/e")));
        // The service is closed before a second one opens the same folder.
        ds.close();

        // a new instance on the same folder, then its export read by a local proxy
        IDirectoryService reopened = new DirectoryServiceFactory(props).createDirectoryService("D");
        // Exporting from / gives the whole directory, from which the proxy builds an in-memory
        // copy that also knows the domain D.
        LocalDirectoryServiceProxy local = new LocalDirectoryServiceProxy(reopened.exportDirectoryToXML("/"));
        assertEquals("D", local.getDomain());
        IDirElement copy = local.getElement("/x/e");
        assertEquals(reopened.getElement("/x/e"), copy);
        // The string with markup and whitespace and the byte array come back unchanged after the
        // files and the XML.
        assertEquals("a <b> & \"c\"\n d ", mapOf(copy).get("s"));
        assertTrue(Arrays.equals(new byte[] {0, 1, -1}, (byte[])mapOf(copy).get("y")));
        // An element exported on its own and imported again equals the one in the proxy.
        assertEquals(copy, ElementFactory.importFromXML(local.exportElementToXML("/x/e"), null));
        // The link and its attribute also survive, read through a ViewProvider over the proxy.
        ILink reread = (ILink)new ViewProvider(local).getView().getElement("/A/e");
        assertEquals("v", reread.getAttributes().getAttribute("k"));
    }
}
