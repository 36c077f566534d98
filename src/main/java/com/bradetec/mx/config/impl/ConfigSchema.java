package com.bradetec.mx.config.impl;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.psvi.XSConstants;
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
        // the component type passed to getComponents.
        return xsModel.getComponents(XSConstants.ATTRIBUTE_DECLARATION);
    }
    
    /**
     * Returns the top-level attribute group declarations
     */
    public XSNamedMap getGlobalAttrGrpDecls()
    {
        return xsModel.getComponents(XSConstants.ATTRIBUTE_GROUP);
    }
    
    /**
     * Returns the top-level element declarations
     */
    public XSNamedMap getGlobalElemDecls()
    {
        return xsModel.getComponents(XSConstants.ELEMENT_DECLARATION);
    }
    
    /**
     * Returns the top-level model group declarations
     */
    public XSNamedMap getGlobalGroupDecls()
    {
        return xsModel.getComponents(XSConstants.MODEL_GROUP_DEFINITION);
    }
    
    /**
     * Returns the top-level notation declarations
     */
    public XSNamedMap getGlobalNotationDecls()
    {
        return xsModel.getComponents(XSConstants.NOTATION_DECLARATION);
    }
    
    /**
     * Returns the top-level ID constraint definitions.
     */
    public XSNamedMap getGlobalIDConstraintDecls()
    {
        return xsModel.getComponents(XSConstants.IDENTITY_CONSTRAINT);
    }
    
    /**
     * Returns the top-level type definitions.
     */
    public XSNamedMap getGlobalTypeDecls()
    {
        return xsModel.getComponents(XSConstants.TYPE_DEFINITION);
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
