/*
 * Connects to a directory service over a JMS connector, exports a directory as XML (or, if that
 * fails, the single element at that path) and writes it to a file or to standard output. The
 * constructor performs the whole run in order: parseArgs overwrites the default field values, then
 * the connection, the export and the write use those fields. main reports any exception with its
 * message and the usage text and ends with exit status 1.
 */
package com.bradetec.mx.config.tools.admin;

import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Hashtable;

import javax.management.ObjectName;

public class DSDumper
{
	public DSDumper ( String[] args ) throws Exception
	{
		// Must run before anything else, since every later step reads the fields it sets.
		parseArgs ( args );

		System.out.println ( "Dump the contents of a DS directory:" );
		System.out.println ( "    Broker URL  = " + m_url );
		System.out.println ( "    User        = " + m_user );
		System.out.println ( "    Password    = ********" );
		System.out.println ( "    Domain      = " + m_domain );
		System.out.println ( "    Directory   = " + m_directory );
		System.out.println ( "    Output File = " + (m_file==null?"System.out":m_file) );

		JMSConnectorClient client = new JMSConnectorClient();

		Hashtable addrProps = new Hashtable();
		
		addrProps.put( "BrokerURL" , m_url );
		addrProps.put( "DefaultUser" , m_user );
		addrProps.put( "DefaultPassword" , m_password );
		
		JMSConnectorAddress addr = new JMSConnectorAddress( addrProps );
		client.connect( addr );

		// The MBean name is the domain plus a fixed suffix; with the default domain this gives
		// "Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE".
		ObjectName name = new ObjectName( m_domain + 
			   	  ".DIRECTORY SERVICE:ID=DIRECTORY SERVICE" );

		DirectoryServiceProxy ds = new DirectoryServiceProxy( client, name );

		String content = null;
		
		try
		{
			content = ds.exportDirectoryToXML( m_directory );
		}
		
		catch (Exception e)
		{
			// When the path cannot be exported as a directory it is retried as one element; if
			// this also fails, the exception reaches main.
			content = ds.exportElementToXML( m_directory );
		}
		
		Writer out = null;
		
		if ( m_file != null )
		{
			out = new FileWriter( m_file );
		}
		else
		{
			out = new PrintWriter( System.out );
		}
		
		out.write( content );
		out.flush();
		out.close();
	}
	
	private void parseArgs( String[] args ) 
		throws Exception
	{
		// Each option takes the next argument as its value through ++i, so a repeated option keeps
		// its last value. An option given last with no value throws
		// ArrayIndexOutOfBoundsException, which main reports like a bad argument.
		for ( int i = 0; i < args.length; i += 1 )
		{
			if ( args[i].equals( "-url" ) )
			{
				m_url = args[++i];
			}
			else if ( args[i].equals( "-user" ) )
			{
				m_user = args[++i];
			}
			else if ( args[i].equals( "-password" ) )
			{
				m_password = args[++i];
			}
			else if ( args[i].equals( "-domain" ) )
			{
				m_domain = args[++i];
			}
			else if ( args[i].equals( "-directory" ) )
			{
				m_directory = args[++i];
			}
			else if ( args[i].equals( "-file" ) )
			{
				m_file = args[++i];
			}
			else
			{
				throw new Exception( "Invalid argument " + args[i] );
			}
		}
	}

	/**
	 * Each field starts from its default and is replaced only when the matching option appears.
	 */
	private String m_url 		= DEFAULT_URL;;
	private String m_user 		= DEFAULT_USER;;
	private String m_password 	= DEFAULT_PASSWORD;;
	private String m_domain 	= DEFAULT_DOMAIN;;
	private String m_directory 	= DEFAULT_DIRECTORY;;
	private String m_file 		= null;
	
	private static final String DEFAULT_URL 		= "localhost";
	private static final String DEFAULT_USER 		= "Administrator";
	private static final String DEFAULT_PASSWORD 	= "Administrator";
	private static final String DEFAULT_DOMAIN 		= "Domain1";
	private static final String DEFAULT_DIRECTORY 	= "/";

	private static void printUsage()
	{
		System.out.println ( "com.bradetec.mx.config.tools.admin.DSDumper " ); 
		System.out.println ( "    [-url url]             (Default = " + DEFAULT_URL + ")" ); 
		System.out.println ( "    [-user user]           (Default = " + DEFAULT_USER + ")" ); 
		System.out.println ( "    [-password password]   (Default = " + DEFAULT_PASSWORD + ")"); 
		System.out.println ( "    [-domain domain]       (Default = " + DEFAULT_DOMAIN + ")"); 
		System.out.println ( "    [-directory directory] (Default = " + DEFAULT_DIRECTORY + ")");
		System.out.println ( "    [-file filename]       (Default = System.out)"); 
	}

	public static void main( String[] args )
	{
		try
		{
			new DSDumper ( args );
		}
		catch ( Exception e )
		{
			// Any failure, including a bad argument, prints the message and the usage, and ends
			// with exit status 1.
			System.out.println( e.toString() );
			printUsage();
			System.exit( 1 );
		}

		System.exit( 0 );
	}
}
