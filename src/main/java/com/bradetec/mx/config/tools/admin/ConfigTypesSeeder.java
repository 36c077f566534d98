package com.bradetec.mx.config.tools.admin;

import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mx.config.IConfigType;
import com.bradetec.mx.config.impl.ConfigServer;
import com.bradetec.mx.config.impl.ConfigTypeImpl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * This program seeds config type definitions into the DS.
 * 
 */

public final class ConfigTypesSeeder
{

	private static final String DIRECTORY_PREFIX = "/mx/configTypes/";
	
	private static final String DOMAIN_NAME = "@DOMAIN_NAME@";
	
	public static void main(String[] args) throws Exception
	{
		// printUsage() ends the JVM, so past this check args[0] always exists.
		if (args.length < 1 || args[0].equals("?"))
			printUsage();

		String importTypeList = args[0];
		String dsBootFile = null;
		
		if (args.length > 1)
			dsBootFile = args[1];
		
		try
		{
			new ConfigTypesSeeder(importTypeList, dsBootFile);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.exit(1);
		}
	}
	
		
	/**
	 * Construct a DS. Then read a list of config types and seed each one into
	 * the DS as a config type element. Finally, export the whole DS to a
	 * <import list>.seed file unless a DS boot file has been specified, in
	 * which case the data is seeded directly into the specified directory store.
	 */
	private ConfigTypesSeeder(String importFile, String dsBootFile)
		throws Exception
	{		
		// Stays null when a boot file is given. The finally block deletes this directory only when
		// it was created here.
		File ds_dir = null; 
		
	    if(dsBootFile == null)
	    {
			String temp_dir = System.getProperty("java.io.tmpdir");
			
			if (temp_dir == null || temp_dir.trim().length() == 0)
				throw new Exception("System temporary directory is not defined");

			// The store is the folder "ds" inside the temp directory, with or without a trailing
			// separator in its name.
			ds_dir = 
				new File(temp_dir, "ds");
			
			ds_dir.mkdir();
					
			m_ds = createDSInstance(ds_dir);
	    }
		
		else
		{
			m_ds = 
				createDSInstance(this.getXMLStringFromFile(dsBootFile));
		}
		
		ConfigServer configServer = new ConfigServer();
		
		try
		{
			try
			{
				// Any failure is ignored so that reruns against an existing store continue.
				m_ds.createDirectory("/mx");
				m_ds.createDirectory("/mx/configTypes/");
			}
			catch (Throwable trash)
			{
				// it's OK if the directory already exists
			}
			
			//Each line of importFile holds a schema file name and a type namespace,
			//separated by a space
			String import_dir = 
				new File(importFile).getAbsoluteFile().getParent() + File.separator;
			
			List importList = getImportListFromFile(importFile);
			
			for (int i = 0; i < importList.size(); i++)
			{
				String importEntry = (String) importList.get(i);

				// Splits at the first space only. "a.xsd urn:b c" gives name "a.xsd" and namespace
				// "urn:b c".
				int spaceIndex = importEntry.indexOf(' ');
				
                if (spaceIndex == -1)
                	throw new Exception("Namespace is not defined for " +
									importEntry);

				String localName = importEntry.substring(0, spaceIndex);
				String typesNamespace = importEntry.substring(spaceIndex + 1);
				
				if (localName.trim().length() == 0)
					throw new Exception("Name is not defined for " +
									importEntry);

				if (typesNamespace.trim().length() == 0)
					throw new Exception("Namespace is not defined for " +
									importEntry);
				
				// Schema names are resolved against the import list's own directory, not the
				// working directory.
				String path = import_dir + localName;
				
				System.out.println("Importing Config Type from " + path);
				
				

				Collection configTypes = configServer.parseConfigTypes(typesNamespace, path);				
            
				Iterator configTypesIter = configTypes.iterator();
				
				while (configTypesIter.hasNext())
				{
					IConfigType configType = (IConfigType) configTypesIter.next();
					
					try
					{
						m_ds.createDirectory(configType.getDSDirectory());
					}
					
					catch(Exception e)
					{
						// Directory already exists...
					}
					
					// Deleting before setting makes a rerun replace a type that is already stored.
					m_ds.deleteElement(((ConfigTypeImpl)configType).getDSName(), null);
					m_ds.setElement(configType.doneUpdate(), null);
				}
			}
			
			// /_MFSchema is removed before the export so the output does not carry it.
			m_ds.deleteElements(new String[] { "/_MFSchema/view" });
			m_ds.deleteDirectory("/_MFSchema");
			
			String configTypes = m_ds.exportDirectoryToXML("/");
			
			if (dsBootFile == null)
			{
				// write out our DS into <import list>.seed
			    String outputFile = null;

				// "types.lst" becomes "types.seed"; a name with no dot, such as "types", becomes
				// "types.seed", and so does "v1.2/types", whose dot is in a directory name.
				int del_index = importFile.lastIndexOf('.');
                
				if (del_index == -1 || del_index < importFile.lastIndexOf(File.separatorChar))
				    outputFile = importFile + ".seed";
				else
					outputFile = 
						importFile.substring(0, del_index) + ".seed";
				
				BufferedWriter writer = 
					new BufferedWriter(new FileWriter(outputFile));
            
				writer.write(configTypes);
            
				writer.flush();
				writer.close();
				System.out.println("Successfully generated Config Types to " + outputFile);
			}
			else
			{
				System.out.println("Seeding directory store ...");
				m_ds.importFromXML(configTypes);
				System.out.println("Successfully seeded directory store");
			}
		}
		finally
		{
			// The store is closed before its files are deleted.
			if(m_ds != null)
				m_ds.close();
            
			if(ds_dir != null)
			{
				System.out.println("Deleting temporary DS file system");
				deleteDir(ds_dir);
			}
		}
		// Reached only on success; an exception skips this and ends in main with exit status 1.
		System.exit(0);
	}

	/**
	 * Deletes depth-first, because a directory can only be removed once it is empty.
	 */
	private void deleteDir(File f) throws IOException
	{
		File[] files = f.listFiles();
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				deleteDir(files[i]);
			}
			else
			{
				files[i].delete();
			}
		}

		f.delete();
	}

	private static void printUsage()
	{
		System.out.println();
		System.out.println("Usage: com.bradetec.mx.config.tools.admin.ConfigTypesSeeder <import.lst> [ds.xml]");
		System.out.println();
		System.out.println("Where: <import.lst>   File containing names of type schemas to import.");
		System.out.println("           <ds.xml>   A DS boot file. If this is specified the seeder will");
        System.out.println("                      seed the data directly into the DS.");                
		System.exit(1);
	}
	
	
	
	/**
	 * This method reads the input file and returns its lines as a List of Strings.
	 */
	private List getImportListFromFile(String input_file) throws IOException
	{
		BufferedReader reader = 
			new BufferedReader(new FileReader(input_file));
		String nextLine;
		List schemas = new ArrayList();

		while ((nextLine = reader.readLine()) != null)
		{
			schemas.add(nextLine);
		}
		reader.close();
		
		return schemas;
	}

	
	
	/**
	 * This method reads the input XML file and returns its contents as a String.
	 */
	private String getXMLStringFromFile(String input_file) throws Exception
	{
		FileInputStream file = new FileInputStream(input_file);
		byte[] bytes = new byte[file.available()];
		file.read(bytes);
		file.close();
		// Bytes are decoded with the platform default charset.
		return new String(bytes);
	}

	
	
	/**
	 * Create a DirectoryService instance.
	 *
	 * @param   dsDir  the directory service store directory.
	 *
	 * @return  a new directory service instance
	 *
	 * @exception  Exception  an error of some sort
	 */
	private IDirectoryService createDSInstance(File dsDir) throws Exception
	{
		System.out.println("Creating temporary DS in "+ dsDir.toString());

		// create the DS instance
		m_domainName = DOMAIN_NAME;
		Hashtable dsProps = new Hashtable();
		dsProps.put("STORAGE_TYPE_ATTRIBUTE",
					"FS_STORAGE");
		dsProps.put("HOST_DIRECTORY_ATTRIBUTE",
					dsDir.toString());
		return 
			(new DirectoryServiceFactory(dsProps)).createDirectoryService(DOMAIN_NAME);
	}
   

	
	/**
	 * The boot XML must hold DOMAIN_NAME and a FILE_SYSTEM_STORAGE attribute set. Its
	 * HOST_DIRECTORY and PASSWORD entries are optional.
	 */
	private IDirectoryService createDSInstance(String dsXML) throws Exception
	{
		System.out.println("Seeding directly to specified DS location");
		
        IAttributeSet ds_attr_set = ElementFactory.importFromXML(dsXML, null).getAttributes();
				
		String hostDir = (String)
			ds_attr_set.getAttribute("HOST_DIRECTORY");
		String domainName = (String)
			ds_attr_set.getAttribute("DOMAIN_NAME");
		Object fsStorage = 
			ds_attr_set.getAttribute("FILE_SYSTEM_STORAGE");
		String directoryHost = null;
		String dsPass = null;
		
		if ((domainName == null) || (fsStorage == null))
		{
					throw new MFRuntimeException(
							"Bad Directory Service Configuration - must" +
							" contain DOMAIN_NAME and FILE_SYSTEM_STORAGE.");
		}
				
		if (!(fsStorage instanceof IAttributeSet))
		{
					throw new MFRuntimeException(
							"Bad Directory Service Configuration - " +
							"FILE_SYSTEM_STORAGE" +
							" must be an attribute set.");
		}
				
		m_domainName = domainName;
				
		IAttributeSet fiss = ((IAttributeSet)fsStorage);
		Object attrValue = fiss.getAttribute("HOST_DIRECTORY");
				
		if(attrValue != null)
			directoryHost = (String)attrValue;
				
		if((attrValue = fiss.getAttribute("PASSWORD")) != null)
			dsPass = (String)attrValue;
				
		// create the DS instance
		Hashtable dsProps = new Hashtable();
		
		dsProps.put("STORAGE_TYPE_ATTRIBUTE",
					"FS_STORAGE");
		
		if (directoryHost != null)
			dsProps.put("FS_HOST_DIRECTORY_ATTRIBUTE",
					directoryHost);
				
		if(hostDir != null)
			dsProps.put("HOST_DIRECTORY_ATTRIBUTE", 
					hostDir);

				
		// An empty password is treated the same as no password.
		if (dsPass != null && dsPass.length() != 0)
			dsProps.put("PASSWORD", dsPass);
		
		return (new DirectoryServiceFactory(dsProps)).createDirectoryService(domainName);
	}
			
	private IDirectoryService				 m_ds;
    private String                           m_domainName;
}
