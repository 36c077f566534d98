package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;

import java.util.EmptyStackException;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 *	Parser and validator for configurations stored as xml
 */
public class ConfigBeanDocument
{
    /*
     * Static methods
     */
    
    /**
     * Parse an XML document and return the config bean as in the IConfigBean
     * interface.
     */
    public static IConfigBean parse(
        String systemId,
        IConfigServer configServer) throws ConfigServiceException
    {
        try
        {
            // A new handler is needed for every parse because it holds per-document state (the
            // root flag and both stacks), and nothing resets that state.
            Handler handler = new Handler(configServer);
            
            // use SAX to parse document
            XMLReader reader =
                XMLReaderFactory.createXMLReader(DEFAULT_PARSER_NAME);
            // do not resolve external entities
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // Parameter entities are turned off as well as general entities, so a DTD cannot pull
            // in external content either.
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setContentHandler(handler);
            // The handler builds the bean during parse(), and it is returned only if the whole
            // document parsed without error.
            reader.parse(systemId);
            
            //throw the newly-constructed config bean up the stack to the caller
            return handler.m_bean;
        }
        catch (SAXException e)
        {
            // Handler callbacks wrap ConfigServiceExceptions in SAXException(e), so the wrapped
            // cause is unwrapped here and the caller gets the original failure rather than the SAX
            // wrapper.
            Exception exceptionToWrap = e.getException();
            if (exceptionToWrap != null)
            {
                throw new ConfigServiceException("cbd-parse-failed", exceptionToWrap);
            }
            else
            {
                throw new ConfigServiceException("cbd-parse-failed",e);
            }
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("cbd-parse-failed", e);
        }
    }
    
    
    
    /*
     * Handler class for SAX parser
     * extends org.xml.sax.helpers.DefaultHandler and is used to parse,
     * one element at a time, an xml document that represents a ConfigBean.
     */
    public static class Handler extends DefaultHandler
    {
        /**
         * The config server is used to look up the config type for the root element and is passed
         * into the new bean.
         */
        public Handler(IConfigServer configServer)
        {
            m_configServer = configServer;
        }
    
        
        /**
         * Set a Locator object that provides real-time information about the
         * document being parsed.  This is used to report setup errors that
         * refer to the exact position in the XML where the error occurred
         */
        public void setDocumentLocator(Locator locator)
        {
            //save the locator
            m_locator = locator;        
        }
    
        
        /**
         * Receive notification of the start of an element in the XML
         * document.
         * 
         * See the SAX documentation of DefaultHandler for details. 
         */
        public void startElement(String namespaceURI,
                                 String localName,
                                 String qualifiedName,
                                 Attributes atts)
            throws SAXException
        {        
            //set up config bean, config bean attrib type, and name
            if (! m_startedRootElement)
            {
                // The flag is set first, so only the first element of the document takes this
                // branch and every later element is treated as a child.
                m_startedRootElement = true;
                
                String beanName = null;
                String version = null;
                
                // Attributes are matched by local name only. If two attributes with different
                // prefixes share a local name, the last one wins.
                for (int i=0,n=atts.getLength(); i<n; i++)
                {
                    if (atts.getLocalName(i).equals("name"))
                    {
                        beanName = atts.getValue(i);
                    }
                    else if (atts.getLocalName(i).equals("version"))
                    {
                        version = atts.getValue(i);
                    }
                }
                
                // The root must carry both 'name' and 'version'. The name becomes the bean name
                // and the version selects the type revision.
                if (beanName == null)
                {
                    throw new SAXException("Error in configuration document '"
                            + m_locator.getSystemId() + "' "
                            + "at line number '"
                            + m_locator.getLineNumber() + "' "
                            + "column number '"
                            + m_locator.getColumnNumber() + "' "
                            + ": config bean element '"
                            + localName
                            + "' has no 'name' attribute defined.");
                }
                
                if (version == null)
                {
                    throw new SAXException("Error in configuration document '"
                            + m_locator.getSystemId() + "' "
                            + "at line number '"
                            + m_locator.getLineNumber() + "' "
                            + "column number '"
                            + m_locator.getColumnNumber() + "' "
                            + ": config bean element '"
                            + localName
                            + "' has no 'version' attribute defined.");
                }
                
                
                //check that the element name matches the name of the config
                // bean type in config server.  If the config type object has
                // not been retrieved for this parse operation, retrieve it now
                // and set it
                if (m_configType != null)
                {
                    // When a type is already held, the root element name must equal that type's
                    // name.
                    if (!m_configType.getName().equals(localName))
                    {
                        throw new SAXException("Error in configuration document '"
                            + m_locator.getSystemId() + "' "
                            + "at line number '"
                            + m_locator.getLineNumber() + "' "
                            + "column number '"
                            + m_locator.getColumnNumber() + "' "
                            + ": configuration type '"
                            + localName + "' does not match "
                            + m_configType.getName() + "."
                        );
                    }
                }
                else
                {
                    try
                    {
                        // The root element's local name is the config type name. For example, root
                        // element <X version="2"> loads type X, revision "2".
                        m_configType = m_configServer.loadConfigType(localName, version);
                        if (m_configType == null)
                        {
                            throw new SAXException("Error in configuration document '"
                                + m_locator.getSystemId() + "' "
                                + "at line number '"
                                + m_locator.getLineNumber() + "' "
                                + "column number '"
                                + m_locator.getColumnNumber() + "' "
                                + ": configuration type '"
                                + localName + "' does not exist in config server."
                            );
                        }
                    }
                    catch (ConfigServiceException e)
                    {
                        // A lookup failure is reported with the same message as a type that is not
                        // found.
                        throw new SAXException("Error in configuration document '"
                                + m_locator.getSystemId() + "' "
                                + "at line number '"
                                + m_locator.getLineNumber() + "' "
                                + "column number '"
                                + m_locator.getColumnNumber() + "' "
                                + ": configuration type '"
                                + localName + "' does not exist in config server."
                        );
                    }
                }
                
                //push a reference to the root attrib description onto the object
                // description stack.
                IAttributeDescription rootAttribDesc = ((ConfigTypeImpl)m_configType)
                    .getMyAttributeDescription();
                // Invariant: this description stack holds one entry per open element, including
                // leaves. The object stack below only grows for the root and for map or list
                // elements. endElement relies on both to pop and peek in step.
                m_configObjectDescs.push(rootAttribDesc);

                //construct the root config bean and push a reference to it onto the
                // object stack.
                try
                {
                    // The bean constructor loads the config type again from the server by the same
                    // name and version.
                    m_bean = new ConfigBeanImpl(
                            beanName, localName, version, (ConfigServer)m_configServer
                    );
                    // The bean sits at the bottom of the object stack, so top-level children are
                    // set directly into it.
                    m_parentConfigObjects.push(m_bean);
                }
                catch (ConfigServiceException e)
                {
                    throw new SAXException(e);
                }
            }

            //this is a child of a root element.  Peek at contents of the
            // object description stack to get the parent object's attribute description, 
            // then get the attribute description of the current object, and push that
            // onto the top of the object description stack
            else
            {
                IAttributeDescription parentObjectDesc = (IAttributeDescription)m_configObjectDescs.peek();
                if (parentObjectDesc == null)
                {
                    throw new SAXException("Configuration bean document parser encountered"
                        + " an internal error while parsing configuration document '"
                        + m_locator.getSystemId() + "' "
                        + "at line number '"
                        + m_locator.getLineNumber() + "' "
                        + "column number '"
                        + m_locator.getColumnNumber() + "' "
                        + ": An attribute description for the parent of the element '"
                        + localName
                        + "' does not exist.");                
                }
                    
                // Only children declared in the parent's description are accepted. An undeclared
                // element name aborts the parse.
                IAttributeDescription currentObjectDesc = parentObjectDesc.getAttributeDescriptions()
                    .getAttributeDescription(localName);
                if (currentObjectDesc == null)
                {
                    throw new SAXException("Configuration bean document parser encountered"
                        + " an internal error while parsing configuration document '"
                        + m_locator.getSystemId() + "' "
                        + "at line number '"
                        + m_locator.getLineNumber() + "' "
                        + "column number '"
                        + m_locator.getColumnNumber() + "' "
                        + ": An attribute description for the element '"
                        + localName
                        + "' does not exist.");                
                }
                    
                // The description is pushed before any check that can still fail, so every started
                // element has exactly one entry for endElement to pop.
                m_configObjectDescs.push(currentObjectDesc);
                
                //if the attribute map being parsed is an "unenumerated
                // attribute map", then make note of the name of the
                // "key" element in the map entry
                if (parentObjectDesc.getProperties().getProperty(
                    IAttributeDescription.UNENUM_MAP_PROPERTY) != null)
                {
                    String unenumAttributeMapKeyName = null;
                    for (int i=0,n=atts.getLength(); i<n; i++)
                    {
                        if (atts.getLocalName(i).equals("name"))
                        {
                            unenumAttributeMapKeyName = atts.getValue(i);
                            // Only the first 'name' attribute is used as the map key.
                            break;
                        }
                    }
                    if (unenumAttributeMapKeyName == null)
                    {
                        throw new SAXException("Error in configuration document '"
                            + m_locator.getSystemId() + "' "
                            + "at line number '"
                            + m_locator.getLineNumber() + "' "
                            + "column number '"
                            + m_locator.getColumnNumber() + "' "
                            + ": element '"
                            + localName
                            + "' in unenumerated attribute map does not have"
                            + " 'name' attribute defined.");
                    }
                
                    //set the key name as the value of a special property on the
                    // attribute description for the element name.
                    try
                    {
                        currentObjectDesc.getProperties().setProperty(
                            UNENUM_NAME, unenumAttributeMapKeyName
                        );
                    }
                    catch (ConfigServiceException e)
                    {
                        throw new SAXException(e);
                    }
                }
    
    
                //if this element has an attribute map as its type, push an instance of
                // AttributeMap onto the object stack.
                //if this element has an attribute list as its type, push an instance of
                // AttributeList onto the object stack.
                //otherwise, this is a leaf element (simple type or scalar array).  Create
                // a string buffer on the character content member and start collecting
                // the character data for this element.  The character content will be
                // validated and set in the parent object once the end element event
                // has occurred.
                if (currentObjectDesc.getType().equals(IAttributeMap.class))
                {
                    // The map is pushed so that its children are set into it. It is popped and
                    // attached to its own parent in endElement.
                    AttributeMapImpl map = new AttributeMapImpl(currentObjectDesc);
                    m_parentConfigObjects.push(map);
                }
                else if (currentObjectDesc.getType().equals(IAttributeList.class))
                {
                    // The list is pushed so that its children are appended to it in document
                    // order.
                    AttributeListImpl list = new AttributeListImpl(currentObjectDesc);
                    m_parentConfigObjects.push(list);
                }
                else
                {
                    //this is a leaf element, and its character content will be 
                    //collected until the end element event occurs.
                    m_characterContent = new StringBuffer();
                }
            }        
        }
    
    
        /**
         * Receive notification of character data inside an element in the XML
         * document
         * 
         * See the SAX documentation of DefaultHandler for details. 
         */
        public void characters(char[] ch, int start, int length)
            throws SAXException
        {
            // Only a leaf sets the buffer, and endElement clears it, so whitespace between
            // container elements is dropped. SAX may deliver one element's text in several calls,
            // hence the appending.
            if (m_characterContent != null)
            {
                m_characterContent.append(ch, start, length);
            }
        }
        
        
        /**
         * Receive notification of the end of an element in the XML document
         * 
         * See the SAX documentation of DefaultHandler for details. 
         */
        public void endElement(String namespaceURI,
                               String localName,
                               String qualifiedName)
            throws SAXException
        {
            Object currentObjectValue = null;
    
            //pop the description of the current object off the top of the description
            // stack.  Then peek the parent object off the top of the parent stack,
            // and set the current object in its parent.
            IAttributeDescription currentObjectDesc =
                (IAttributeDescription)m_configObjectDescs.pop();

            
            //if this element has an attribute map as its type, remove the top object
            // from the object stack (which is the attribute map).
            //if this element has an attribute list as its type, remove the top object
            // from the object stack (which is the attribute list).
            //otherwise, this is a leaf element (simple type or scalar array).  Get the
            // character contents and validate them
            if (currentObjectDesc.getType().equals(IAttributeMap.class))
            {
                // A container is complete once its end tag is reached. It is taken off the object
                // stack and becomes the value handed to its parent.
                currentObjectValue = m_parentConfigObjects.pop();
            }
            else if (currentObjectDesc.getType().equals(IAttributeList.class))
            {
                currentObjectValue = m_parentConfigObjects.pop();
            }
           
            else
            {
                //this is a leaf element.  Synthesize an object using the string buffer
                // contents and the attribute description.
                String elementStringValue = m_characterContent.toString();
                m_characterContent = null;
                
                try
                {                    
                    // validate turns the collected text into the typed value. An empty leaf
                    // element is validated as the empty string.
                    currentObjectValue = currentObjectDesc.validate(elementStringValue);
                }
                catch (ConfigServiceException e)
                {
                    throw new SAXException(e);
                }
            }
            
            //try to access the parent object's attribute description of the top of the 
            // stack.  If it is empty, we are processing the end element of the config
            // bean's root element, and there is no such description, so catch the resulting
            // EmptyStackException and ignore it
            try
            {
                //access and set the current object in its parent object   
                IAttributeDescription parentObjectDesc =
                    (IAttributeDescription)m_configObjectDescs.peek();
                
                //if the parent has an attribute map as its type, set the value in the
                // parent attribute map.
                //if the parent has an attribute list as its type, add the value to the
                // parent attribute list.
                //otherwise, the parent element type is unknown
                if (parentObjectDesc.getType().equals(IAttributeMap.class))
                {
                    try
                    {
                        IAttributeMap parentMap =
                            (IAttributeMap)m_parentConfigObjects.peek();
                        
                        //if this object corresponds to a non-enumerated map entry, get
                        // the non-enumerated attribute key name from the property of
                        // the current object attribute description.  This property will have
                        // been set when this element was read.
                        //
                        //also note that we are removing the property from the description.
                        String unenumName = (String)
                            currentObjectDesc.getProperties().removeProperty(UNENUM_NAME);
                        // The key is removed as it is read, so it cannot carry over to a later
                        // sibling sharing the same description. Without a key, the element name is
                        // used as the entry name.
                        if (unenumName != null)
                        {
                            parentMap.setAttribute(unenumName, currentObjectValue);
                        }
                        
                        //if this object corresponds to a member of the parent attribute map,
                        // then use its element name as the entry name
                        else
                        {
                            parentMap.setAttribute(localName, currentObjectValue);
                        }
                    }
                    catch (ConfigServiceException e)
                    {
                        throw new SAXException(e);
                    }
                }
                else if (parentObjectDesc.getType().equals(IAttributeList.class))
                {
                    try
                    {
                        IAttributeList parentList =
                            (IAttributeList)m_parentConfigObjects.peek();
                        // List elements carry no key, so entries are appended in the order they
                        // appear.
                        parentList.addAttribute(currentObjectValue);
                    }
                    catch (ConfigServiceException e)
                    {
                        throw new SAXException(e);
                    }
                }
                else
                {
                    // A parent description must be a map or a list. Anything else means the
                    // document nests values under a leaf type.
                    throw new SAXException("Configuration bean document parser encountered"
                        + " an internal error while parsing configuration document '"
                        + m_locator.getSystemId() + "' "
                        + "at line number '"
                        + m_locator.getLineNumber() + "' "
                        + "column number '"
                        + m_locator.getColumnNumber() + "' "
                        + ": element '"
                        + localName
                        + "' has unknown parent element type.");
                }
            }
            catch (EmptyStackException e)
            {
                //end of the root element: there is no parent to set the value in
            }
        }
    
    
    
        /*
         * Members
         */
         
        /// The config bean constructed from its type configuration document
        ConfigBeanImpl m_bean = null;
        
        /// Whether the root element has been started
        private boolean m_startedRootElement = false;
        
        /// Parent objects being constructed while parsing is in progress
        Stack m_parentConfigObjects = new Stack();
            
        /// Object descriptions for those objects under construction
        Stack m_configObjectDescs = new Stack();
        
        /// Character content for elements that do not have child elements
        StringBuffer m_characterContent = null;
        
        /// The config server in which to store the object
        IConfigServer m_configServer = null;
    
        /// The config bean type object of this element
        IConfigType m_configType = null;
        
        /// The locator in use by the XML parser
        Locator m_locator = null;
                
        /// the name of the attribute map key ("name" field) upon completion of a map entry
        private final static String UNENUM_NAME =
            "com.bradetec.mx.config.impl.ConfigBeanDocument.unenumName";
    }
    
    
    /**
     * Only the static parse() is meant to be used.
     */
    private ConfigBeanDocument()
    {
        // non instantiatable
    }


    /*
     * Debug
     */
    
   public static final boolean DEBUG = false;

   
   /*
    * Constants
    */
    
    /// The name of the default SAX parser.
   protected static final String DEFAULT_PARSER_NAME =
        "org.apache.xerces.parsers.SAXParser";
}
