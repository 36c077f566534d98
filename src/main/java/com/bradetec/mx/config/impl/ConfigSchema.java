package com.bradetec.mx.config.impl;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.psvi.XSModel;
import org.apache.xerces.impl.xs.psvi.XSNamedMap;
import org.apache.xerces.impl.xs.traversers.ConfigSchemaHandler;

/**
* ConfigSchema is a wrapper class of organising configuration schema
* 
* This class extracts the schema info into a model and lets the client get a specifc class of component as needed
*/

public class ConfigSchema {
  
    protected ConfigSchemaHandler m_schemaHandler = null;
    protected XSModel xsModel = null;
    
    public ConfigSchema(SchemaGrammar schemaGrammar, ConfigSchemaHandler schemaHandler)
    {
        // The grammar is converted to an XSModel once here, and every getter below queries that
        // model.
        xsModel = schemaGrammar.toXSModel();
        m_schemaHandler = schemaHandler;
    }
    
    /**
     * Returns the top-level attribute declarations
     */
    public XSNamedMap getGlobalAttrDecls()
    {
        // Each getter asks the model for one kind of component, as its own doc states, selected by
        // the short passed to getComponents.
        return xsModel.getComponents((short) 1);
    }
    
    /**
     * Returns the top-level attribute group declarations
     */
    public XSNamedMap getGlobalAttrGrpDecls()
    {
        return xsModel.getComponents((short) 5);
    }
    
    /**
     * Returns the top-level element declarations
     */
    public XSNamedMap getGlobalElemDecls()
    {
        return xsModel.getComponents((short) 2);
    }
    
    /**
     * Returns the top-level model group declarations
     */
    public XSNamedMap getGlobalGroupDecls()
    {
        return xsModel.getComponents((short) 6);
    }
    
    /**
     * Returns the top-level notation declarations
     */
    public XSNamedMap getGlobalNotationDecls()
    {
        return xsModel.getComponents((short) 11);
    }
    
    /**
     * Returns the top-level ID constraint definitions.
     */
    public XSNamedMap getGlobalIDConstraintDecls()
    {
        return xsModel.getComponents((short) 10);
    }
    
    /**
     * Returns the top-level type definitions.
     */
    public XSNamedMap getGlobalTypeDecls()
    {
        return xsModel.getComponents((short) 3);
    }
    
    /**
     * Gets the version of the element
     */
    public String getElementVersion(String elementName)
    {
        // Version and document location come from the schema handler, not from the XSModel.
        return m_schemaHandler.getElementVersion(elementName);
    }
    
    /**
     * Gets the document location of the element
     */
    public String getElementDocumentLocation(String elementName)
    {
        return m_schemaHandler.getElementDocumentLocation(elementName);
        
    }
}
