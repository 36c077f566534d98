/*
 * Runs ConfigCommandLine in a child JVM on script files and checks the text it prints, against a
 * directory server whose URL comes from the mx.test.brokerUrl system property. Once per class the
 * test schema's types are imported through ConfigServerUtility; each test then writes its script
 * lines to a temporary file, launches the shell with -s, expects exit code 0 and searches the
 * combined output. Beans go under DIR, a path unique to each run, and tests that check stored
 * state afterwards open a fresh connection.
 */
package com.bradetec.mx.config.tools.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.view.ILink;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ConfigAdmin shell run as its users run it, "-s script" in a JVM of its own, against the
 * stand-in directory server at mx.test.brokerUrl (domain Domain1).
 */
public class ConfigCommandLineTest
{
    /**
     * Falls back to localhost when the property is not set.
     */
    private static final String URL = System.getProperty("mx.test.brokerUrl", "localhost");
    private static final String CONNECT = "connect " + URL;
    /**
     * The current time written in base 36 keeps the beans of one run apart from those of earlier
     * runs on the same server.
     */
    private static final String DIR = "/shelltest/" + Long.toString(System.currentTimeMillis(), 36);
    private static final String SCHEMA = new File("src/test/resources/shell/shell.xsd").getAbsolutePath();

    private static ConfigServerUtility s_utility;

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @BeforeClass
    public static void importTypes() throws Exception
    {
        // The types are imported through the API before any test, so the ShellBean documents the
        // shell imports have a stored type.
        s_utility = connect();
        s_utility.importType(SCHEMA, "urn:test:shell", true);
    }

    @AfterClass
    public static void disconnect() throws Exception
    {
        if (s_utility != null)
            s_utility.disconnect();
    }

    /** A fresh connection, so nothing cached before the shell ran is seen. */
    private static ConfigServerUtility connect() throws Exception
    {
        ConfigServerUtility utility = new ConfigServerUtility();
        // Scripts connect to the same URL through CONNECT, so both sides see the same domain.
        utility.connect("Domain1", "Administrator", "Administrator", URL, true);
        return utility;
    }

    /** Runs the lines as a shell script; returns what the shell printed (stdout and stderr). */
    private String shell(String... lines) throws Exception
    {
        return run("-s", script(lines));
    }

    private String script(String... lines) throws Exception
    {
        File script = m_tmp.newFile();
        Files.write(script.toPath(), Arrays.asList(lines));
        return script.getPath();
    }

    /** Runs the shell on the arguments; returns what it printed. */
    private String run(String... args) throws Exception
    {
        // The child runs the java launcher of the current JVM with its class path, so it loads the
        // same classes.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        // the Xerces DOM interfaces patched into java.xml, as in this JVM
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
            if (arg.startsWith("--patch-module"))
                command.add(arg);
        // The main class follows the class path, and every further argument goes to the shell.
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), ConfigCommandLine.class.getName()));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so error lines appear in the returned text where they were
        // printed.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe while the
        // test waits for it.
        String out = new String(process.getInputStream().readAllBytes());
        // Scripts with refused commands are still expected to exit with 0, and on any other code
        // the output becomes the failure message.
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    /** Writes a ShellBean document for the bean DIR/name; returns its path. */
    private String bean(String name, String text) throws Exception
    {
        File doc = m_tmp.newFile();
        // The name attribute places the bean under DIR, and the text is inserted without escaping,
        // so callers pass plain words.
        Files.writeString(doc.toPath(), "<ShellBean xmlns='urn:test:shell' name='" + DIR + "/" + name
                + "' version='1.0'><TEXT>" + text + "</TEXT></ShellBean>");
        return doc.getPath();
    }

    private static void assertHas(String out, String... parts)
    {
        for (String part : parts)
            assertTrue(part + " not in:\n" + out, out.contains(part));
    }

    @Test
    public void helpAndQuestionMarkPrintTheHelp() throws Exception
    {
        String out = shell("help", "?");
        // Splitting on the banner gives one more part than it occurs, so this expects exactly two
        // prints, one for help and one for ?.
        assertEquals(out, 2, out.split("This tool is not intended for customer use").length - 1);
    }

    @Test
    public void byeInAnySpellingEndsTheShell() throws Exception
    {
        String out = shell("Bye", "help");
        // Bye ends the script, so the help after it never prints.
        assertHas(out, "Shutting down...");
        assertFalse(out, out.contains("customer use"));
    }

    @Test
    public void everyScriptRunsInTheGivenOrder() throws Exception
    {
        // With two -s options both scripts run in the order given, so the help text comes before
        // echo ON.
        String out = run("-s", script("help"), "-s", script("echo"));
        int help = out.indexOf("customer use");
        assertTrue(out, help >= 0 && help < out.indexOf("echo ON"));
    }

    @Test
    public void echoPrintsEachLineUntilTurnedOff() throws Exception
    {
        String out = shell("echo", "frob", "echo", "frob");
        assertHas(out, "echo ON", "ConfigAdmin> frob\n", "echo OFF");
        // Only the frob between the two echo commands is printed with the prompt; after echo OFF
        // the second frob is not.
        assertEquals(out, 1, out.split("> frob\n").length - 1);
    }

    @Test
    public void commandBeforeConnectIsRefused() throws Exception
    {
        // The only line needs a connection, so it is refused.
        assertHas(shell("list /mx"), "Error: Not connected to a domain.");
    }

    @Test
    public void missingArgumentsAreNamed() throws Exception
    {
        // Each command lacks an argument: connect its URL, import-bean its document, export-bean
        // the file after the bean name, and delete-type the version after the type name; CONNECT
        // lets the later commands reach these checks.
        assertHas(shell("connect", CONNECT, "import-bean", "export-bean /a", "delete-type ShellGone"),
                "Error: Broker URL is not specified", "Error: Document URL is not specified",
                "Error: Filename is not specified", "Error: Version is not specified");
    }

    @Test
    public void unknownCommandIsNamed() throws Exception
    {
        assertHas(shell("frob x"), "Unknown command : frob");
    }

    @Test
    public void connectOnceThenDisconnect() throws Exception
    {
        // The second connect is refused while connected, disconnect prints Done, and the list
        // afterwards is refused again.
        assertHas(shell(CONNECT, CONNECT, "disconnect", "list /mx"),
                "Connected to Configuration Server for domain Domain1 on " + URL,
                "Error: Already connected to a domain.", "    Done", "Error: Not connected to a domain.");
    }

    @Test
    public void importTypeStoresEveryTypeOfTheSchema() throws Exception
    {
        // Listing the version folder shows both types of the schema stored under
        // /mx/configTypes/1.0.
        String out = shell(CONNECT, "import-type " + SCHEMA + ",urn:test:shell,override", "list /mx/configTypes/1.0");
        assertHas(out, "type = ShellBean version = 1.0", "type = ShellGone version = 1.0",
                "element = /mx/configTypes/1.0/ShellGone");
    }

    @Test
    public void deleteTypeRemovesIt() throws Exception
    {
        // Relies on ShellGone having been stored, which importTypes does before any test.
        String out = shell(CONNECT, "delete-type ShellGone,1.0", "list /mx/configTypes/1.0");
        assertHas(out, "Deleted Type ...", "element = /mx/configTypes/1.0/ShellBean");
        assertFalse(out, out.contains("element = /mx/configTypes/1.0/ShellGone"));
    }

    @Test
    public void importBeanKeepsAStoredBeanUnlessOverride() throws Exception
    {
        File first = m_tmp.newFile(), second = m_tmp.newFile();
        // Both documents name the same bean DIR/b, one with the text one and the other with two.
        String one = bean("b", "one"), two = bean("b", "two");
        // The plain import of two leaves the stored bean, so the first export holds one; the
        // import with override replaces it, so the second export holds two.
        String out = shell(CONNECT, "import-bean " + one, "import-bean " + two, "export-bean " + DIR + "/b," + first,
                "import-bean " + two + ",override", "export-bean " + DIR + "/b," + second);
        assertHas(out, "name    = " + DIR + "/b", "type    = ShellBean");
        // Imported Bean appears twice, for the first import and for the override, and not for the
        // plain second import.
        assertEquals(out, 2, out.split("Imported Bean").length - 1);
        assertHas(Files.readString(first.toPath()), ">one<");
        assertHas(Files.readString(second.toPath()), ">two<");
    }

    @Test
    public void exportedBeanParsesBackToTheSameBean() throws Exception
    {
        File file = m_tmp.newFile();
        shell(CONNECT, "import-bean " + bean("e", "exported"), "export-bean " + DIR + "/e," + file);
        // The exported file is parsed back by the server of the class-wide connection.
        IConfigBean back = s_utility.getConfigServer().parseConfigBean(file.getPath());
        assertEquals(DIR + "/e", back.getName());
        assertEquals("exported", back.getAttribute("TEXT"));
        // Serialising the parsed bean gives back exactly the text of the exported file.
        assertEquals(Files.readString(file.toPath()), back.toXML());
    }

    @Test
    public void deleteBeanRemovesItFromTheList() throws Exception
    {
        String out = shell(CONNECT, "import-bean " + bean("d", "x"), "list " + DIR, "delete-bean " + DIR + "/d",
                "list " + DIR);
        int deleted = out.indexOf("Deleted Bean");
        // The bean is listed before the deletion and missing from every listing printed after it.
        assertTrue(out, out.indexOf("element = " + DIR + "/d") < deleted);
        assertFalse(out, out.substring(deleted).contains("element = " + DIR + "/d"));
    }

    @Test
    public void importViewBeanStoresAndLinksTheBean() throws Exception
    {
        // The link path under /ShellView mirrors the bean path, so it is unique per run as well.
        String link = "/ShellView" + DIR + "/v";
        assertHas(shell(CONNECT, "import-view-bean " + bean("v", "x") + "," + link), "view name = " + link);
        // A fresh connection, so the element and view are read from the server and not from what
        // the class-wide utility cached.
        ConfigServerUtility utility = connect();
        try
        {
            IConfigServer server = utility.getConfigServer();
            assertNotNull(server.loadConfigElement(DIR + "/v"));
            IView view = server.getViewProvider().getView();
            assertArrayEquals(new String[] {link}, view.lookupLink(DIR + "/v"));
            IAttributeSet attributes = ((ILink) view.getElement(link)).getAttributes();
            // The link carries the bean's type and release version as attributes.
            assertEquals("ShellBean", attributes.getAttribute("ELEMENT_TYPE"));
            assertEquals("1.0", attributes.getAttribute("RELEASE_VERSION"));
        }
        finally
        {
            // Disconnecting in finally keeps a failed check from leaving this connection open.
            utility.disconnect();
        }
    }

    @Test
    public void deleteViewBeanRemovesItsLinksAndTheBean() throws Exception
    {
        String out = shell(CONNECT, "import-view-bean " + bean("g", "x") + ",/ShellView" + DIR + "/g",
                "delete-view-bean " + DIR + "/g", "list " + DIR);
        assertHas(out, "Deleted Bean ...");
        assertFalse(out, out.contains("element = " + DIR + "/g"));
        ConfigServerUtility utility = connect();
        try
        {
            // No link to the deleted bean remains in the view.
            assertEquals(0, utility.getConfigServer().getViewProvider().getView().lookupLink(DIR + "/g").length);
        }
        finally
        {
            utility.disconnect();
        }
    }
}
