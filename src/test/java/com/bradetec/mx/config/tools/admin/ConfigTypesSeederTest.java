/*
 * Runs the ConfigTypesSeeder main class in a child JVM and checks what that run leaves behind.
 * Each test builds its input in a JUnit temporary folder and calls runSeeder. runSeeder records
 * the exit status in m_status and returns the child's merged stdout and stderr. The test then
 * checks that text, that status and the files written beside the import list. The last test
 * reopens the seeded file store with DirectoryServiceFactory to read the seeded types back.
 */
package com.bradetec.mx.config.tools.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ConfigTypesSeeder run as its users run it: a separate JVM (it ends with System.exit).
 */
public class ConfigTypesSeederTest
{
    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards; it also serves as
     * the child JVM's java.io.tmpdir.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /** The exit status of the last runSeeder. */
    private int m_status;

    /** The example import list and its two schemas, copied to a temporary folder. */
    private File exampleList() throws Exception
    {
        // A new subfolder per call, so two lists in one test would not overwrite each other.
        File dir = m_tmp.newFolder();
        String[] names = { "types.lst", "broker.xsd", "logger.xsd" };
        for (int i = 0; i < names.length; i++)
        {
            // The source paths are relative to the working directory, so the tests only find the
            // examples when run from the directory that holds examples/types.
            Files.copy(new File("examples/types", names[i]).toPath(), new File(dir, names[i]).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
        }
        // The seed file is expected beside this list, in the same temporary subfolder.
        return new File(dir, "types.lst");
    }

    /**
     * Writes with the platform default charset and replaces any earlier content of the file.
     */
    private static void write(File file, String text) throws Exception
    {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    /**
     * Runs the seeder on the arguments with this JVM's class path and the temporary folder, named
     * without a trailing separator, as java.io.tmpdir; returns its output.
     */
    private String runSeeder(String[] args) throws Exception
    {
        List command = new ArrayList();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // the JVM options the schema parser needs (see README), when given on the command line
        String jdkOptions = System.getenv("JDK_JAVA_OPTIONS");
        // Only --patch-module options are copied from this JVM. They are skipped when
        // JDK_JAVA_OPTIONS already names one, because the child inherits that environment variable
        // and its launcher applies it again, so the option would otherwise be given twice.
        for (Iterator iter = ManagementFactory.getRuntimeMXBean().getInputArguments().iterator(); iter.hasNext(); )
        {
            String option = (String) iter.next();
            if (option.startsWith("--patch-module") && (jdkOptions == null || jdkOptions.indexOf("--patch-module") < 0))
            {
                command.add(option);
            }
        }
        // File.getPath of the root carries no trailing separator, so the seeder's temporary store
        // path reads as root plus "/ds", which writesSeedFileOfTheImportList matches exactly.
        command.add("-Djava.io.tmpdir=" + m_tmp.getRoot().getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(ConfigTypesSeeder.class.getName());
        for (int i = 0; i < args.length; i++)
        {
            command.add(args[i]);
        }
        // Merging stderr into stdout lets one stream be drained completely before waitFor. If that
        // stream were left unread, the child could block on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Decoded with the platform default charset; the assertions only look for ASCII text.
        String output = new String(process.getInputStream().readAllBytes());
        m_status = process.waitFor();
        return output;
    }

    /**
     * Seeds the example list with no boot file, so the seeder works in a temporary store and
     * writes types.seed.
     */
    @Test
    public void writesSeedFileOfTheImportList() throws Exception
    {
        File list = exampleList();
        String output = runSeeder(new String[] { list.getPath() });

        assertEquals(output, 0, m_status);
        assertTrue(output, output.contains("Creating temporary DS in " + new File(m_tmp.getRoot(), "ds")));
        File seedFile = new File(list.getParentFile(), "types.seed");
        assertTrue(output, seedFile.exists());
        String seed = new String(Files.readAllBytes(seedFile.toPath()));
        // The seed must not carry schema bookkeeping elements whose names contain _MFSchema.
        assertFalse(seed.contains("_MFSchema"));
        // The two arrays pair by index: the Broker type must declare PORT, Acceptor must declare
        // BROKER and the 2.0 Logger must declare LEVEL.
        String[] types = { "/mx/configTypes/1.0/Broker", "/mx/configTypes/1.0/Acceptor", "/mx/configTypes/2.0/Logger" };
        String[] attributes = { "PORT", "BROKER", "LEVEL" };
        for (int i = 0; i < types.length; i++)
        {
            int start = seed.indexOf("name=\"" + types[i] + "\"");
            assertTrue(types[i], start >= 0);
            // The slice runs from the type's name attribute to the next closing element tag. An
            // attribute found there therefore belongs to that type and not to a later one.
            String element = seed.substring(start, seed.indexOf("</element>", start));
            assertTrue(element, element.contains("name=\"" + attributes[i] + "\""));
        }
    }

    /**
     * The one-line schema puts element T in the cfg:config-bean substitution group but gives it no
     * cfg:version attribute.
     */
    @Test
    public void configBeanWithoutVersionFails() throws Exception
    {
        File dir = m_tmp.newFolder();
        write(new File(dir, "t.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'"
                        + " xmlns:cfg='http://www.bradetec.com/mx/config' targetNamespace='urn:t'>"
                        + "<xs:import namespace='http://www.bradetec.com/mx/config'/>"
                        + "<xs:element name='T' substitutionGroup='cfg:config-bean'>"
                        + "<xs:complexType><xs:all/></xs:complexType></xs:element></xs:schema>");
        // Each list line pairs a schema file, named relative to the list, with its target
        // namespace.
        write(new File(dir, "t.lst"), "t.xsd urn:t\n");

        String output = runSeeder(new String[] { new File(dir, "t.lst").getPath() });

        assertTrue(output, output.contains("Element declaration 'T' does not have a version."));
        // The failure must end the run with status 1 and write no partial seed file.
        assertEquals(output, 1, m_status);
        assertFalse(new File(dir, "t.seed").exists());
    }

    @Test
    public void bootFileSeedsTheNamedStore() throws Exception
    {
        File list = exampleList();
        File store = m_tmp.newFolder();
        File bootFile = new File(list.getParentFile(), "ds.xml");
        // The boot element names domain Domain1 and a file-system store in its own temporary
        // folder; the seeder takes it as the second argument.
        write(bootFile, "<element name='/boot/ds' type='MF_DIRECTORY_SERVICE' releaseVersion='1.0'>"
                        + "<string name='DOMAIN_NAME'>Domain1</string><set name='FILE_SYSTEM_STORAGE'>"
                        + "<string name='HOST_DIRECTORY'>" + store.getPath() + "</string></set></element>");

        String output = runSeeder(new String[] { list.getPath(), bootFile.getPath() });
        assertTrue(output, output.contains("Successfully seeded directory store"));

        // These factory properties open the same file-system store directly, with no running
        // server, so the seeded elements can be read back.
        Hashtable props = new Hashtable();
        props.put("STORAGE_TYPE_ATTRIBUTE", "FS_STORAGE");
        props.put("FS_HOST_DIRECTORY_ATTRIBUTE", store.getPath());
        IDirectoryService ds = new DirectoryServiceFactory(props).createDirectoryService("Domain1");
        try
        {
            assertNotNull(ds.getElement("/mx/configTypes/1.0/Broker"));
            assertNotNull(ds.getElement("/mx/configTypes/2.0/Logger"));
        }
        finally
        {
            // Closing in finally releases the store even when an assertion fails.
            ds.close();
        }
    }
}
