package com.bradetec.mx.config;

import com.bradetec.mx.config.impl.ConfigPathImpl;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Factory for <em>IConfigPath</em>s and other config objects.
 *
 */
public class ConfigFactory
{

    ///////////////////////////////////////////////////////////////////////////////////
    // public
    ///////////////////////////////////////////////////////////////////////////////////

    /**
     * Create a globally unique ID.<p>
     *
     * Uses the hex form of the local <em>host address</em>, followed by
     * <em>System.currentTimeMillis()</em> and then a per millisecond counter.
     * @return String guid
     */
    public static synchronized String createGUID()
    {
        // The result has the form HEX-MILLIS-INDEX. If the host lookup fails, the hex part and its
        // dash are left out, giving MILLIS-INDEX.
        StringBuffer buf = new StringBuffer();

        // Use host address
        try
        {
            InetAddress inet = InetAddress.getLocalHost();
            byte[] hostIpAddr = inet.getAddress();
            for (int i = 0; i < hostIpAddr.length; i++)
            {
                // Masking turns the signed byte into 0..255, so a byte of -1 becomes "FF" and not
                // a negative hex string.
                int intVal = hostIpAddr[i] & 0xFF;

                // pad single hex digits with a leading zero
                if (intVal < 16)
                {
                    buf.append("0");
                }

                buf.append(Integer.toString(intVal, 16).toUpperCase());
            }
            buf.append("-");
        }
        catch (Exception e)
        {
            // A failed lookup is only printed. A GUID is still returned, without the address
            // prefix.
            e.printStackTrace();
        }

        // Add time
        long now = System.currentTimeMillis();
        // The time is appended in decimal.
        buf.append(now);

        // Maintain a per millisecond index
        if (now == s_lastTime)
        {
            // Calls within the same millisecond get 0, 1, 2, and so on, so ids with equal
            // timestamps still differ.
            ++s_lastIndex;
        }
        else
        {
            // The index restarts at 0 whenever the clock reading differs from the previous call's,
            // whether it moved forward or back.
            s_lastIndex = 0;
            s_lastTime = now;
        }
        buf.append('-').append(s_lastIndex);

        return buf.toString();
    }
    
    /**
     * Create a new directory string by substituting unique ids for
     * all instances of patterns matching <code>{\d+}</code>.
     * For example, suppose that the passed in string is 
     * <pre>
     * <code>/MQRouter/{0}/Queues/{0}-{1}</code>
     * </pre> 
     * The first instance of <code>{0}</code> is replaced with some
     * GUID. The next instance of <code>{0}</code> is replaced with
     * the same GUID. Next, <code>{1}</code> is replaced with a new GUID.<p>
     * 
     * This provides a convenient way to specify directory names
     * that are repeated but have the parts in random order such as when
     * creating new elements in a configuration change view or when
     * creating SOAPElements.<p>
     * 
     * The string resulting from creating the example above may look something like this
     * <pre>
     * <code>/MQRouter/GUID_1/Queues/GUID_1-GUID_2</code>
     * </pre>
     * 
     * @param templateName The template directory name that 
     * may contain <code>{\d+}</code>'s
     * 
     * @return a new directory string or null if the string is invalid, i.e. the
     * unique ids are out of sequence (<code>{1}</code> is followed by <code>{3}</code>) 
     */    
    public static String generateDSName(String templateName) {
    	StringBuffer dsName = new StringBuffer();
    	ArrayList values = new ArrayList();
    	
    	// Braces are delimiters and are dropped. "/Q/{0}-{1}" yields the tokens "/Q/", "0", "-"
    	// and "1".
    	StringTokenizer toks = new StringTokenizer(templateName,"{}");    	
    	
    	while ( toks.hasMoreTokens() ) {
    		String curTok = toks.nextToken();
    		
    		try {    			
    			int index = Integer.parseInt(curTok);
    			        			
				// Placeholders must first appear in the order 0, 1, 2 and so on. An index equal to
				// the number of ids minted so far mints the next one.
				if (index == values.size()) {
					// create new unique id and save
					String newId = createGUID();
					values.add(newId);
					dsName.append(newId);
				}
				else if (index < values.size()) {
					// A repeated index reuses its GUID, so "{0}/{0}" gives the same id twice.
					dsName.append(values.get(index));
				}
				else {
					System.out.println("ConfigFactory::generateDSName value "+index+" is out of sequence");
					// For example, "{0}{2}" ends here, because 2 is greater than the one id minted
					// so far.
					return null;
				}
				
    		}
    		catch (NumberFormatException nfe) {
    			// Non-numeric text is copied as is, including text that stood inside braces, so
    			// "{name}" becomes "name".
    			dsName.append(curTok);
    		}
    		    		    		
    	}
    	
    	// An empty template gives an empty string.
    	return dsName.toString();
    }

    /**
     * Create an empty Config Path.
     * @return IConfigPath.
     */
    public static IConfigPath createConfigPath()
    {
        return new ConfigPathImpl();
    }

    /**
     * Create a Config Path from the specified path.
     * @return IConfigPath.
     */
    public static IConfigPath createConfigPath(IConfigPath parentPath)
    {
        return new ConfigPathImpl(parentPath);
    }

    /**
     * Create a Config Path with the string representation of the path.
     * @param pathString The string representation of the aspect in the config file.
     * @return IConfigPath.
     */
    public static IConfigPath createConfigPath(String pathString)
    {
        return new ConfigPathImpl(pathString);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // private
    ///////////////////////////////////////////////////////////////////////////////////
    private static long s_lastTime;
    private static int s_lastIndex;
}
