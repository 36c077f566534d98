/*
 * Runs a configuration admin shell. Each input line is read, split into a command word and
 * comma-separated arguments, and dispatched by reflection to a static no-argument method of this
 * class. The instance holds per-line parsing state. The parsed arguments (m_arguments) and the
 * connection (m_utility) are static, so the static command methods can read them. Every bean, type
 * and list command first checks for a connection, so connect must run before them; disconnect
 * clears it so connect can run again. main runs each -s script and then reads standard input if no
 * script could be opened.
 */
package com.bradetec.mx.config.tools.admin;

import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;
import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigType;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.StringTokenizer;

public final class ConfigCommandLine {
	private static final boolean DEBUG =  false;
    private static final String OVERRIDE = "override";
    private static final String DEFAULT_USER = "Administrator";
    private static final String DEFAULT_PASSWORD = "Administrator";
    private static final String DEFAULT_DOMAIN = "Domain1";
    private static final String HELP_STRING = "help";
    private static final String PROMPT_WORD = "ConfigAdmin> ";
    /**
     * Filled by parseArgument for the current line and read by index in the command methods. A
     * null slot means the argument was omitted: connect replaces it with a default, the override
     * flags treat it as false, and required arguments reject it.
     */
    private static String m_arguments[];
    /**
     * Toggled by the echo command and static, so it persists across lines and across script files.
     */
    private static boolean  m_echo = false;
    /**
     * Non-null only while connected; connect sets it, disconnect clears it, and checkConnected and
     * checkNotConnected test it.
     */
    private static ConfigServerUtility m_utility = null;
    
    /**
     * Handler chosen for the current line, invoked only after all its words are parsed; cleanInput
     * resets it, so a line with no command runs nothing.
     */
    private Method m_commandMethod;
    private String m_inputCommand;
    /**
     * Number of argument slots used on this line, empty ones included; once it is nonzero, later
     * words skip the command lookup and go straight to parseArgument.
     */
    private int m_argumentCount;    
    private boolean m_bye = false;
    /**
     * Once set it ends the word loop in getCommand; cleanInput does not reset it.
     */
    private boolean m_help = false;
    private Method m_newCommandMethod;

    /**
     * Maps lowercase command words to handlers; several words share one handler, such as exit and
     * bye, or help and ?.
     */
    private Hashtable m_commands = new Hashtable();
    
    // class whose static methods implement the commands
    private Class m_AdminclassObject = ConfigCommandLine.class;

    /**
     * Default Constructor for ConfigCommandLine
     */
    public ConfigCommandLine() {
        // Each put runs only after its getDeclaredMethod succeeds, so if a name is missing, the
        // entries registered before it stay and the later ones are absent.
        try {
            m_commands.put("exit", m_AdminclassObject.getDeclaredMethod("exit", new Class[] {}));
            m_commands.put("bye", m_AdminclassObject.getDeclaredMethod("exit", new Class[] {}));
            m_commands.put("help", m_AdminclassObject.getDeclaredMethod("help", new Class[] {}));
            m_commands.put("?", m_AdminclassObject.getDeclaredMethod("help", new Class[] {}));
            m_commands.put("connect", m_AdminclassObject.getDeclaredMethod("connect", new Class[] {}));
            m_commands.put("disconnect", m_AdminclassObject.getDeclaredMethod("disconnect", new Class[] {}));
            m_commands.put("import-bean", m_AdminclassObject.getDeclaredMethod("importBean", new Class[] {}));
            m_commands.put("export-bean", m_AdminclassObject.getDeclaredMethod("exportBean", new Class[] {}));
            m_commands.put("import-view-bean", m_AdminclassObject.getDeclaredMethod("importViewBean", new Class[] {}));
            m_commands.put("delete-bean", m_AdminclassObject.getDeclaredMethod("deleteBean", new Class[] {}));
            m_commands.put("delete-view-bean", m_AdminclassObject.getDeclaredMethod("deleteViewBean", new Class[] {}));
            m_commands.put("list", m_AdminclassObject.getDeclaredMethod("list", new Class[] {}));
            m_commands.put("import-type", m_AdminclassObject.getDeclaredMethod("importType", new Class[] {}));
            m_commands.put("delete-type", m_AdminclassObject.getDeclaredMethod("deleteType", new Class[] {}));
            m_commands.put("echo", m_AdminclassObject.getDeclaredMethod("echo", new Class[] {}));
        } catch (NoSuchMethodException e) {
            System.err.println(e.getMessage());
        }
    }

	public void getCommand()
	{
		// Reads commands from standard input until exit or end of input.
		getCommand(new BufferedReader( new InputStreamReader ( System.in ) ));
	}

	public void getCommand(BufferedReader commandBufferedReader)
	{
		boolean unbalancedQuotes;
		String input = null;
		String commandLine = null;
		m_bye = false;
		while (!m_bye)
		{
			unbalancedQuotes = false;
			// Resets per-line state before each prompt, so the command and arguments of the
			// previous line cannot carry over.
			cleanInput();
			prompt ();
			try
			{
				commandLine = commandBufferedReader.readLine();
				// Only the exact lowercase words are caught here; other spellings go through the
				// command table. exit() ends the process. End of input returns to main, which runs
				// the next -s script or ends the program.
				if (commandLine == null)
					return;
				if (commandLine.equals("exit") 
										|| commandLine.equals("bye") )
				{
					m_bye = true;
					exit();
				}
				if (m_echo == true)
				{
					System.out.println(commandLine);
					System.out.flush();
				}
				// Because delimiters are returned as tokens, each whitespace character arrives as
				// its own token; the check below skips these tokens.
				String delim_input = " \n\t\r";
				String delim_arg = "\"";
				int last_delim_arg = 0;
				int temp = 0; 
				StringTokenizer st = new StringTokenizer(commandLine, delim_input, true);
				while (st.hasMoreElements() && !m_help && !unbalancedQuotes)
				{
					if (((input = st.nextToken(delim_input)) != null) && 
						((delim_input.indexOf(input)) == -1))// if it is not a delim char
					{
						// A word with an odd number of double quotes starts a quoted argument that
						// holds whitespace. For connect "a b",user, the word "a has one quote,
						// nextToken with the quote delimiter returns " b", and the next token is
						// the closing quote, so input becomes "a b". The word ,user is then read
						// on the next pass.
						if ((last_delim_arg = input.indexOf(delim_arg)) != -1)
						{
							temp = 1;
							while ((last_delim_arg = input.indexOf(delim_arg, last_delim_arg + 1)) != -1)
								temp++;
							if (temp % 2 != 0)
							{
								if (st.hasMoreTokens())
								{
									// Passing a delimiter set switches the tokenizer to quote-only
									// splitting; the nextToken call at the loop head switches it
									// back to whitespace.
									input = input + st.nextToken(delim_arg);
									// When no closing quote follows, as in "a b with nothing after
									// it, the whole line is rejected and no command runs.
									if (st.hasMoreTokens() && st.nextToken().equals(delim_arg))
										input = input + delim_arg;
									else
										unbalancedQuotes = true;
								}
								else
									unbalancedQuotes = true;
							}
						}
						if (!unbalancedQuotes)
						{
							try
							{
								// A false result means the first word named no command, so the
								// rest of the line is skipped.
								if (!dealWithInput (input))
									break;
							}
							catch (NoSuchMethodException e)
							{
								System.err.println(e.getMessage());
							}
						}
					}
				}
				if (unbalancedQuotes)
					System.err.println("UNBALANCED_QUOTES");
				else if (m_commandMethod != null)
				{
                    try {
                        // The handlers are static, so the target object is ignored and null
                        // supplies no arguments; the handlers read their input from m_arguments.
                        m_commandMethod.invoke(m_AdminclassObject, null);
                    } catch(InvocationTargetException e) {
                        // Unwrapping the exception shows the handler's own message, such as "Not
                        // connected to a domain.".
                        showError(e.getTargetException());
                    } catch(Exception e) {
                        showError(e);
                    }
				}
			}		
			catch (IOException e)
			{
				// A read failure ends the whole program, not just the current script.
				System.err.println ("cannot process the command" + e.getMessage());
				exit ();
			}
		}
	}

	private boolean dealWithInput(String input)	throws NoSuchMethodException
	{
		boolean isValid = true;
		// Words are joined with single spaces so the lookup below sees everything typed on the
		// line so far.
		if (m_inputCommand != null && !m_inputCommand.equals("")) 
		{// if it is not the first word entered
			m_inputCommand = m_inputCommand + " " + input;
		}
		else 
		{// if it is the first word entered
			m_inputCommand = input;
		}

		if (m_argumentCount == 0)
		{	
			// The lookup is case-insensitive because the keys are lowercase and the typed text is
			// lowercased.
			m_newCommandMethod = (Method)m_commands.get(m_inputCommand.toLowerCase());
			if (m_newCommandMethod == null)
			{
				// A word that matches no command after a command was already found is its argument
				// text, e.g. host,user after connect.
				if (m_commandMethod != null)
					parseArgument (input);
				else
				{
					//invalid input
					System.err.println ("Unknown command : " + m_inputCommand);
					System.err.println ("  Type 'help' to view the list of available commands");
					isValid = false;
				}
			}
			else 
				m_commandMethod = m_newCommandMethod;
		}
		else
			parseArgument (input);
		// Reached only when no command has been chosen and the word is exactly help; m_help then
		// stops the word loop in getCommand.
		if (m_commandMethod == null && input.compareTo(HELP_STRING) == 0)
		{
			m_commandMethod = m_AdminclassObject.getDeclaredMethod("help", new Class[] {});
			if (m_inputCommand.compareTo(HELP_STRING) == 0)
				m_inputCommand = "";
			else
				m_inputCommand = m_inputCommand.substring(0, m_inputCommand.length() - 2);
			m_help = true;
		}
		return isValid ;
	}
    
	private void parseArgument (String input)
	{
		// Commas split arguments and quotes toggle a quoted state; spaces and tabs also come back
		// as tokens, so they stay inside the word.
		StringTokenizer st = new StringTokenizer(input, ",\"\t ", true);
		String word;
		boolean arg;
		boolean isQuot;
		boolean lead = true;
		while (st.hasMoreTokens())
		{
			word = "";
			isQuot = false;
			arg = false;
			while (!arg)
			{
				String token = st.nextToken();
				// A comma inside quotes is kept as text, so "a,b" becomes one argument.
				if (token.compareTo(",") == 0)
				{
					if (isQuot)
						word += token;
					else
						arg = true;
				}
				else if (token.compareTo("\"") == 0)
				{
					isQuot = isQuot ? false : true;
					word += token;
				}
				else
					word += token;
				if (!st.hasMoreTokens())
					arg = true;
			}
			if (word.length() > 0)
			{
				// Surrounding quotes are stripped; "" gives an empty string, not null, so it
				// counts as supplied for defaults but still fails the length checks on required
				// arguments.
				if (word.charAt(0) == '"' && word.charAt (word.length() - 1) == '"')
				{
					if (word.length() == 2)
						word = "";
					else
						word = word.substring(1, word.length() - 1);
				}					
				// Example: host:port,,,Domain2 stores slots 0 and 3 and leaves 1 and 2 null, so
				// connect uses the default user and password with domain Domain2.
				m_arguments[m_argumentCount++] = word;
			}
			// A lone comma that opens the input only ends the argument before it; any later one,
			// as in a,,b, leaves an omitted (null) argument.
			else if (!lead)
				m_argumentCount++;
			lead = false;
		}
	}

	private void cleanInput()
	{
		// A fresh array on each line keeps earlier arguments out of omitted slots.
		m_arguments = new String[75];
		m_argumentCount = 0;
		m_commandMethod = null;
		m_newCommandMethod = null;
		m_inputCommand = "";
	}

    public static void exit() {
		System.err.println("Shutting down...");
        // Ends the JVM with status 0, so no caller in getCommand or main continues past this call.
        System.exit(0);
     }

    private void showError(Throwable e) {
        // For a ProxyRuntimeException, the message of its wrapped target exception is shown
        // instead of its own.
        String msg = (e instanceof ProxyRuntimeException)
            ? ((ProxyRuntimeException)e).getTargetException().getMessage()
            : e.getMessage();
        System.err.println("Error: " + msg);
    }    

    private static void checkNotConnected() throws Exception
    {
        if (m_utility != null) 
        	throw new Exception ("Already connected to a domain.");
    }
    
    private static void checkConnected() throws Exception
    {
        if (m_utility == null) 
        	throw new Exception ("Not connected to a domain.");
    }

    public static void connect() throws Exception
    {
        // Refuses to replace an existing connection; disconnect has to run first.
        checkNotConnected();
        String brokerUrl = m_arguments[0];
        String user      = m_arguments[1];
        String password  = m_arguments[2];
        String domain    = m_arguments[3];
        
        if (brokerUrl == null || brokerUrl.length() == 0)
        	throw new Exception("Broker URL is not specified");
        // Only null, meaning omitted, gets a default; an empty "" argument is passed on as an
        // empty string.
        if (user == null) user = DEFAULT_USER;
        if (password == null) password = DEFAULT_PASSWORD;
        if (domain == null) domain = DEFAULT_DOMAIN;
    
    	System.out.println("Connecting to domain " + domain + " on " + brokerUrl + " ...");
    	
    	try
    	{
	    	m_utility = new ConfigServerUtility();
	        m_utility.connect(domain,user,password,brokerUrl,true);
	    	System.out.println("    Connected to Configuration Server for domain " + domain + 
	    						" on " + brokerUrl);
    	}
    	catch (Exception e)
    	{
    		// Clearing the half-built utility lets a later connect pass checkNotConnected.
    		m_utility = null;
    		throw e;
    	}
    }

    public static void disconnect() throws Exception
    {
    	checkConnected();
    	
    	System.out.println("Disconnecting from domain ...");
        // If this throws, m_utility stays set and the session still counts as connected.
        m_utility.disconnect();
        m_utility = null;
    	System.out.println("    Done");
    }
    
    public static void importBean() throws Exception
    {
    	checkConnected();
        
        String docURL;
        String override;

        docURL = m_arguments[0];
        if (docURL == null || docURL.length() == 0)
        	throw new Exception("Document URL is not specified");
        // The optional second argument turns on override only if it equals override in any letter
        // case; any other value, or none, leaves it false.
        override = m_arguments[1];
        boolean bOverride = false;
        if (override != null) 
        	if (override.equalsIgnoreCase(OVERRIDE)) bOverride = true;

        IConfigBean bean = m_utility.importBean(docURL, bOverride);
    	System.out.println("Imported Bean ...");
    	System.out.println("    name    = " + bean.getName());
    	System.out.println("    type    = " + bean.getConfigType().getName());
    	System.out.println("    version = " + bean.getConfigType().getVersion());
    }
    
    public static void exportBean() throws Exception
    {
    	checkConnected();

        String name, filename;
        
        // Arguments: bean name, then target file name; both are required.
        name = m_arguments[0];
        if (name == null || name.length() == 0)
        	throw new Exception("Name is not specified");
        filename = m_arguments[1];
        if (filename == null || filename.length() == 0)
        	throw new Exception("Filename is not specified");
        
        m_utility.exportBean(name, filename);
    	System.out.println("Exported Bean ...");
    	System.out.println("    name     = " + name);
    	System.out.println("    filename = " + filename);
    }

    public static void importViewBean() throws Exception
    {
    	checkConnected();
        
        String docURL;
        String viewName;
        String override;

        docURL = m_arguments[0];
        if (docURL == null || docURL.length() == 0)
        	throw new Exception("Document URL is not specified");
        	
        // The view name is required here, and the override flag moves to the third slot.
        viewName = m_arguments[1];
        if (viewName == null || viewName.length() == 0)
        	throw new Exception("View name is not specified");

        override = m_arguments[2];
        boolean bOverride = false;
        if (override != null) 
        	if (override.equalsIgnoreCase(OVERRIDE)) bOverride = true;

        IConfigBean bean = m_utility.importViewBean(docURL, viewName, bOverride);
    	
    	System.out.println("Imported Bean ...");
    	System.out.println("    name      = " + bean.getName());
    	System.out.println("    view name = " + viewName);
    	System.out.println("    type      = " + bean.getConfigType().getName());
    	System.out.println("    version   = " + bean.getConfigType().getVersion());
    }
    
    public static void deleteBean() throws Exception
    {
    	checkConnected();

        String name;
        
        // Both delete commands take only a name in slot 0 and pass it on unchanged.
        name = m_arguments[0];
        if (name == null || name.length() == 0)
        	throw new Exception("Name is not specified");
                
        m_utility.deleteBean(name);
    	
    	System.out.println("Deleted Bean ...");
    	System.out.println("    name = " + name);
    }

    public static void deleteViewBean() throws Exception
    {
    	checkConnected();

        String name;
        
        name = m_arguments[0];
        if (name == null || name.length() == 0)
        	throw new Exception("Name is not specified");
                
        m_utility.deleteViewBean(name);
    	
    	System.out.println("Deleted Bean ...");
    	System.out.println("    name      = " + name);
    }

    public static void importType() throws Exception
    {
    	checkConnected();

        String docURL, namespace;
        String override;

        docURL = m_arguments[0];
        if (docURL == null || docURL.length() == 0)
        	throw new Exception("Document URL is not specified");

        namespace = m_arguments[1];
        if (namespace == null || namespace.length() == 0)
        	throw new Exception("Namespace URI is not specified");

        // The override flag is the third argument, after the document URL and namespace URI.
        override = m_arguments[2];
        boolean bOverride = false;
        if (override != null) 
        	if (override.equalsIgnoreCase(OVERRIDE)) bOverride = true;
                
        // One document can define several types, and each returned type is printed with its
        // version.
        IConfigType[] types = m_utility.importType(docURL, namespace, bOverride);
    	
    	System.out.println("Imported Type ...");
        for (int i = 0; i < types.length; ++i)
        {
        	System.out.println("    type = " + types[i].getName() + 
                               " version = " + types[i].getVersion());
        }
    }
    
    public static void list() throws Exception
    {
    	checkConnected();

        String path;
        
        path = m_arguments[0];
        if (path == null || path.length() == 0)
        	throw new Exception("Path is not specified");
        
        // The required path is passed as typed, and each returned element name is printed on its
        // own line.
        String[] elements = m_utility.listConfigElements(path);

    	System.out.println("Listing for path " + path + " ...");

    	for (int i = 0; i < elements.length; ++i)
    	{
    		System.out.println("    element = " + elements[i]);
    	}
    }

    public static void deleteType() throws Exception
    {
    	checkConnected();
    	
        String name, version;
        
        name = m_arguments[0];
        if (name == null || name.length() == 0)
        	throw new Exception("Name is not specified");

        // A type is identified by both name and version, so both are required.
        version = m_arguments[1];
        if (version == null || version.length() == 0)
        	throw new Exception("Version is not specified");

        m_utility.deleteType(name, version);
    	
    	System.out.println("Deleted Type ...");
    	System.out.println("    type    = " + name);
    	System.out.println("    version = " + version);
    }

    private static void prompt()
    {
        System.out.print(PROMPT_WORD);
        System.out.flush();
    }

    public static void help ()
    {
        // Prints only a warning line and does not list the commands.
        System.out.println ("Warning: This tool is not intended for customer use");
    }

    public static void echo ()
    {
        // When echo is on, getCommand prints each line it reads before parsing it, which shows
        // script input in the output.
        m_echo = !m_echo;
        System.out.println(m_echo ? "echo ON" : "echo OFF");
    }
    
    public static void main(String args[]) 
	{
        final String DASH_S = "-s";

        ConfigCommandLine cl = new ConfigCommandLine();

        // Arguments are scanned from first to last. Each one starting with -s takes the following
        // argument as a script file, run in turn. A missing or unreadable file is printed and
        // scanning continues.
        boolean script = false;
        for (int i=0; i < args.length; i++) 
        {
            String option = args[i];

            if (option.startsWith(DASH_S)) 
            {
                try 
                {
                    // When -s is the last argument there is no file name; the resulting exception
                    // is printed in the same way as a missing file.
                    String sourceFileName = args[i+1];

                    FileInputStream fs = new FileInputStream(sourceFileName);
                    // Set only after the file opens, so a script that cannot be opened does not
                    // suppress the interactive session.
                    script = true;
                    BufferedReader in = new BufferedReader(new InputStreamReader(fs));
                    cl.getCommand(in);
                } 
                catch(Exception e) 
                {
                    e.printStackTrace(System.err);
                }
            }
        }
        // getCommand returns at the end of its input. This interactive session starts when no
        // script file could be opened.
        if (!script)
            cl.getCommand();
        // Reached once every input has ended; exit prints the shutdown message and ends with
        // status 0.
        exit();
    }
        
}
