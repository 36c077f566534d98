/*
 * Drives ConfigServerUtility against a directory service kept in a temporary XML file. Each test
 * connects through connectToFile, which also imports the shell schema's type, and then imports,
 * lists, exports and deletes beans and view links through the utility. The last test checks the
 * error keys for a missing file, an empty export path and a call after disconnect.
 */
package com.bradetec.mx.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ConfigServerUtility connected to a DS XML file (an in-memory directory service), and its own
 * branches. The shell tests drive the same calls over the stand-in server.
 */
public class ConfigServerUtilityTest
{
    /**
     * A relative path resolves against the working directory, so the tests must run from the
     * project root.
     */
    private static final String SCHEMA = new File("src/test/resources/shell/shell.xsd").getAbsolutePath();

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Each call writes a new file, so every test starts with an empty domain named FileDomain that
     * holds only the ShellBean type imported here.
     */
    private ConfigServerUtility connectToFile() throws Exception
    {
        File ds = m_tmp.newFile();
        Files.writeString(ds.toPath(), "<directoryService domain='FileDomain'/>");
        ConfigServerUtility utility = new ConfigServerUtility();
        utility.connect(ds.getPath(), true);
        utility.importType(SCHEMA, "urn:test:shell", false);
        return utility;
    }

    /**
     * Writes a ShellBean document whose name attribute is the bean's path and whose TEXT element
     * holds the text. Both are pasted in as they are, so they must not contain quotes or markup.
     */
    private String bean(String name, String text) throws Exception
    {
        File doc = m_tmp.newFile();
        Files.writeString(doc.toPath(), "<ShellBean xmlns='urn:test:shell' name='" + name
                + "' version='1.0'><TEXT>" + text + "</TEXT></ShellBean>");
        return doc.getPath();
    }

    @Test
    public void fileConnectImportsListsExportsAndDeletes() throws Exception
    {
        ConfigServerUtility utility = connectToFile();
        assertEquals("FileDomain", utility.getDomain());
        utility.importBean(bean("/f/b", "one"), false);
        // The listing gives full paths, not names relative to the folder.
        assertArrayEquals(new String[] {"/f/b"}, utility.listConfigElements("/f"));
        File out = m_tmp.newFile();
        // exportBean returns the XML it wrote, so the returned text must equal the file's
        // contents. Parsing that file back must also give the original TEXT value.
        assertEquals(utility.exportBean("/f/b", out.getPath()), Files.readString(out.toPath()));
        assertEquals("one", utility.getConfigServer().parseConfigBean(out.getPath()).getAttribute("TEXT"));
        utility.deleteBean("/f/b");
        assertEquals(0, utility.listConfigElements("/f").length);
        // Deleting a type that was never imported raises no error and leaves the imported
        // ShellBean type in its version folder.
        utility.deleteType("ShellGone", "1.0");
        assertArrayEquals(new String[] {"/mx/configTypes/1.0/ShellBean"},
                utility.listConfigElements("/mx/configTypes/1.0"));
        utility.disconnect();
    }

    @Test
    public void importViewBeanWithOverwriteMovesTheLinkAndDeleteViewBeanDropsIt() throws Exception
    {
        ConfigServerUtility utility = connectToFile();
        String doc = bean("/f/v", "x");
        // The first import stores the bean and links it at /V/a. Importing it again to another
        // link without overwrite is refused with csu-import-vbean-failed.
        utility.importViewBean(doc, "/V/a", false);
        try
        {
            utility.importViewBean(doc, "/V/b", false);
            fail();
        }
        catch (ConfigServiceException e)
        {
            assertEquals("csu-import-vbean-failed", e.getErrorKey());
        }
        // With overwrite the link moves rather than being added, so afterwards only /V/b points to
        // /f/v.
        utility.importViewBean(doc, "/V/b", true);
        // the view as the directory service stores it
        assertArrayEquals(new String[] {"/V/b"}, utility.m_dsProxy.getView().lookupLink("/f/v"));
        // deleteViewBean removes both the view link and the bean itself.
        utility.deleteViewBean("/f/v");
        assertEquals(0, utility.m_dsProxy.getView().lookupLink("/f/v").length);
        assertEquals(0, utility.listConfigElements("/f").length);
    }

    @Test
    public void importViewBeanStoresAPlaceholderNameAsTheGeneratedNameItLinks() throws Exception
    {
        ConfigServerUtility utility = connectToFile();
        // The {0} in the bean's name is replaced by a generated name. The stored bean and its view
        // link both use that generated name, not the pattern.
        String name = utility.importViewBean(bean("/f/{0}", "x"), "/V/p", false).getName();
        assertTrue(name, name.matches("/f/[^{}]+"));
        assertArrayEquals(new String[] {name}, utility.listConfigElements("/f"));
        assertArrayEquals(new String[] {"/V/p"}, utility.m_dsProxy.getView().lookupLink(name));
    }

    @Test
    public void refusesWithoutConnectionReadableFileOrOutputPath() throws Exception
    {
        ConfigServerUtility utility = new ConfigServerUtility();
        try
        {
            // Connecting to a file that does not exist is refused before anything is created.
            utility.connect(new File(m_tmp.getRoot(), "none.xml").getPath(), true);
            fail();
        }
        catch (ConfigServiceException e)
        {
            assertEquals("csu-connect-file-not-found", e.getErrorKey());
        }
        utility = connectToFile();
        utility.importBean(bean("/f/e", "x"), false);
        try
        {
            // An empty output path is refused even though the bean exists.
            utility.exportBean("/f/e", "");
            fail();
        }
        catch (ConfigServiceException e)
        {
            assertEquals("csu-export-filename-invalid", e.getErrorKey());
        }
        utility.disconnect();
        try
        {
            // After disconnect, listing is refused with csu-not-connected rather than failing on a
            // missing connection.
            utility.listConfigElements("/f");
            fail();
        }
        catch (ConfigServiceException e)
        {
            assertEquals("csu-not-connected", e.getErrorKey());
        }
    }
}
