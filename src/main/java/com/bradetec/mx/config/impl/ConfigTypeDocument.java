/*
 * Reads an XML Schema document through Xerces internals and turns each global element whose
 * substitution group chain reaches "config-bean" into a ConfigTypeImpl describing its attributes.
 * parse checks its arguments, stores the server in the static s_configServer, parses the schema
 * with TypeBuilder.parseSchema and then calls buildConfigType for each config bean not yet in the
 * server's type cache. The builders read s_configServer whenever they create description objects,
 * so parse must run before any of them. Building recurses: a model group becomes a map or list of
 * attribute descriptions, each element is classified by its content type, and atomic types map XML
 * primitive kinds to Java classes and record their facets. Schema problems reach ErrorHandler,
 * which throws XNIException, and parse rewraps that as ConfigServiceException.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigTypeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeDescriptionMap;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigType;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;

import org.apache.xerces.impl.XMLEntityManager;
import org.apache.xerces.impl.XMLErrorReporter;
import org.apache.xerces.impl.dv.DatatypeException;
import org.apache.xerces.impl.dv.ValidationContext;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.xpath.regex.RegularExpression;
import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.impl.xs.XSAttributeDecl;
import org.apache.xerces.impl.xs.XSAttributeUseImpl;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.impl.xs.XSElementDecl;
import org.apache.xerces.impl.xs.XSGrammarBucket;
import org.apache.xerces.impl.xs.psvi.StringList;
import org.apache.xerces.impl.xs.psvi.XSAttributeDeclaration;
import org.apache.xerces.impl.xs.psvi.XSAttributeUse;
import org.apache.xerces.impl.xs.psvi.XSComplexTypeDefinition;
import org.apache.xerces.impl.xs.psvi.XSConstants;
import org.apache.xerces.impl.xs.psvi.XSElementDeclaration;
import org.apache.xerces.impl.xs.psvi.XSModelGroup;
import org.apache.xerces.impl.xs.psvi.XSNamedMap;
import org.apache.xerces.impl.xs.psvi.XSObjectList;
import org.apache.xerces.impl.xs.psvi.XSParticle;
import org.apache.xerces.impl.xs.psvi.XSSimpleTypeDefinition;
import org.apache.xerces.impl.xs.psvi.XSTypeDefinition;
import org.apache.xerces.impl.xs.traversers.ConfigSchemaHandler;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;

/**
 * Builds configuration types from the config bean element declarations of an XML schema document.
 */
public class ConfigTypeDocument {
    /**
     * No instances are made. All work goes through the static parse method and the static nested
     * classes.
     */
    private ConfigTypeDocument() {}

    /**
     * Installed on the XMLErrorReporter in TypeBuilder.parseSchema. All three callbacks build the
     * same message and throw, so the first problem of any severity stops the schema parse.
     */
    public static class ErrorHandler implements XMLErrorHandler {
        /**
         * Warnings are treated like errors and always throw. The part before the first '.' is the
         * rule and the rest is the part; for example "src-resolve.4" gives rule "src-resolve" and
         * part "4". A key without a '.' gives the whole key as both.
         */
        public void warning(String domain, String key, XMLParseException exception) throws XNIException {
            String schConstraintId = key.substring(key.indexOf(".") + 1);
            String normativeRule = key.indexOf(".") < 0 ? key : key.substring(0, key.indexOf("."));
            StringBuffer msg = new StringBuffer();
            // The message combines the expanded system id, line and column from the exception with
            // the split key and the domain. For domain "D" and key "cos-all-limited.2" it reads
            // "... schema violates part '2' of the normative constraint 'cos-all-limited' : please
            // refer to W3C Recommendation 'D' ...".
            msg.append("Error in schema document ").append("'").append(exception.getExpandedSystemId()).append("'")
            .append(" ").append("at line number ").append("'").append(exception.getLineNumber()).append("'")
            .append(" ").append("column number ").append("'").append(exception.getColumnNumber()).append("'").append(
                            " ");
            msg.append(": schema violates part ").append("'").append(schConstraintId).append("' ").append(
                            "of the normative constraint ");
            msg.append("'").append(normativeRule).append("' ").append(
                            ": please refer to W3C Recommendation ");
            msg.append("'").append(domain).append("' ").append("for description of normative constraints.");
            // The parse exception is kept as the cause. parse catches XNIException and rethrows it
            // as a "parse-failed" ConfigServiceException carrying the schema URL.
            throw new XNIException(msg.toString(), exception);
        }

        /**
         * Same key split and message as warning, so an error cannot be told apart from a warning
         * by its text.
         */
        public void error(String domain, String key, XMLParseException exception) throws XNIException {
            // A key without '.' gives indexOf -1, so substring(0) yields the whole key as the
            // part.
            String schConstraintId = key.substring(key.indexOf(".") + 1);
            String normativeRule = key.indexOf(".") < 0 ? key : key.substring(0, key.indexOf("."));
            StringBuffer msg = new StringBuffer();
            msg.append("Error in schema document ").append("'").append(exception.getExpandedSystemId()).append("'")
            .append(" ").append("at line number ").append("'").append(exception.getLineNumber()).append("'")
            .append(" ").append("column number ").append("'").append(exception.getColumnNumber()).append("'").append(
                            " ");
            msg.append(": schema violates part ").append("'").append(schConstraintId).append("' ").append(
                            "of the normative constraint ");
            msg.append("'").append(normativeRule).append("' ").append(
                            ": please refer to W3C Recommendation ");
            msg.append("'").append(domain).append("' ").append("for description of normative constraints.");
            throw new XNIException(msg.toString(), exception);
        }

        /**
         * Fatal errors get the same treatment as warnings and errors. Throwing here ends the parse
         * at the point the reporter was called.
         */
        public void fatalError(String domain, String key, XMLParseException exception) throws XNIException {
            String schConstraintId = key.substring(key.indexOf(".") + 1);
            String normativeRule = key.indexOf(".") < 0 ? key : key.substring(0, key.indexOf("."));
            StringBuffer msg = new StringBuffer();
            msg.append("Error in schema document ").append("'").append(exception.getExpandedSystemId()).append("'")
            .append(" ").append("at line number ").append("'").append(exception.getLineNumber()).append("'")
            .append(" ").append("column number ").append("'").append(exception.getColumnNumber()).append("'").append(
                            " ");
            msg.append(": schema violates part ").append("'").append(schConstraintId).append("' ").append(
                            "of the normative constraint ");
            msg.append("'").append(normativeRule).append("' ").append(
                            ": please refer to W3C Recommendation ");
            msg.append("'").append(domain).append("' ").append("for description of normative constraints.");
            throw new XNIException(msg.toString(), exception);
        }
    }

    /**
     * Static helpers that walk the Xerces schema component model. buildConfigType is the entry
     * point. It hands the all group of a config bean to buildAttributeMapDescription, which calls
     * buildAttributeDescription per element. That method dispatches to the composite, empty or
     * atomic builders, and the composite builder recurses back into the map and list builders. The
     * protected constructor allows subclasses, but every member shown is static.
     */
    public static class TypeBuilder {
        private static final boolean DEBUG = false;

        protected TypeBuilder() {}

        /**
         * Compared against the local names of substitution group heads in isConfigBeanDecl; the
         * head's namespace is not checked.
         */
        private static final String CONFIG_BEAN_ELEMENT_NAME = "config-bean";

        /**
         * Name at which the base type walks in isAttributeMapDecl and isAttributeListDecl stop.
         */
        private static final String ANY_TYPE_NAME = "anyType";

        /**
         * A base type with this name anywhere above an element's own type marks the element as an
         * attribute map.
         */
        private static final String ATTRIBUTE_MAP_TYPE_NAME = "attributeMap";

        /**
         * A base type with this name anywhere above an element's own type marks the element as an
         * attribute list.
         */
        private static final String ATTRIBUTE_LIST_TYPE_NAME = "attributeList";

        /**
         * An XML attribute with this name and a fixed value becomes the description text of an
         * attribute description rather than a named property.
         */
        private static final String DESCRIPTION_ATTRIBUTE = "description";

        /**
         * Message fragments are concatenated around an element or type name, for example INV_ATTR
         * + name + INV_ATTR_MIXED_CONTENT.
         */
        private static final String INV_CFG_TYPE = "Invalid configuration type: ";

        private static final String INV_CFG_TYPE_SIMPLE_CONTENT = " : simple content: configuration bean element can not "
                +
                "contain text.";

        private static final String INV_CFG_TYPE_MIXED_CONTENT = " : mixed content: configuration bean element can not "
                +
                "contain text.";

        private static final String INV_CFG_TYPE_UNKNOWN_CONTENT = " : unknown content type.";

        private static final String INV_CFG_TYPE_SIMPLE_TYPE = " : simple type: configuration bean element can not "
                +
                "contain text.";

        /**
         * Prefix used when a repeated element is found in an attribute map that allows each entry
         * at most once.
         */
        private static final String INV_ATTR_MAP = "Invalid attribute map type: ";

        private static final String INV_ATTR_MAP_RPT_ELMT = " : repeated element: attribute element can occur in " +
                "attribute map at most once.";

        private static final String INV_ATTR_MAP_OPTRPT_GRP = " : optional or repeated all group: a group of " +
                "attribute elements must occur in attribute map exactly once.";

        private static final String INV_ATTR_MAP_SEQ_GRP = " : sequence group: attribute elements of an attribute map " +
                "must be specified within a choice group.";

        private static final String INV_ATTR_MAP_WILD_CARD = " : wild card: an attribute map can not contain a wild " +
                "card element.";

        private static final String INV_ATTR_MAP_CHC_GRP = " : choice group: attribute elements of an attribute map " +
                "must be specified within a choice group.";

        private static final String INV_ATTR_MAP_EMPT_GRP = " : empty group.";

        private static final String INV_ATTR_MAP_UNK_GRP = " : unknown group type.";

        /**
         * Prefix for rejected attribute elements; the suffixes below name the reason, such as
         * mixed content or an unsupported simple type variety.
         */
        private static final String INV_ATTR = "Invalid attribute type: ";

        private static final String INV_ATTR_MIXED_CONTENT = " : mixed content: attribute element can not contain "
                +
                "both text and child elements.";

        private static final String INV_ATTR_UNK_CONTENT = " : unknown content type.";

        private static final String INV_ATTR_LIST_TYPE = " : list simple type: list simple types for attribute values " +
                "are not supported";

        private static final String INV_ATTR_UNION_TYPE = " : union simple type: union simple types for attribute " +
                "values are not supported";

        private static final String INV_ATTR_WILDCARD_TYPE = " : wildcard simple type: wildcard simple types for " +
                "attribute values are not supported";

        private static final String INV_ATTR_UNK_TYPE = " : unknown simple type.";

        private static final String INV_ATTR_WILDCARD_CONTENT = " : wild card: an attribute map can not contain a wild " +
                "card element.";

        private static final String INV_ATTR_CHOICE_CONTENT = " : choice group: attribute elements of an attribute map " +
                "must be specified within an all group.";

        private static final String INV_ATTR_EMPTY_CONTENT = " : empty group.";

        private static final String INV_ATTR_UNKNOWN_CONTENT = " : unknown group type.";

        private static final String INV_ATTR_PROPERTY_NOT_FIXED = " : no fixed value: user defined attribute " +
                "properties must have a fixed value.";

        private static final String INV_ATTR_DESCRIPTION_NOT_STRING = " : description not a string: attribute " +
                "description must be a string.";

        private static final String INV_ATTR_UNSUPPORTED_PRIM_TYPE = "unsupported primitive type";

        private static final String INV_ATTR_INVALID_PRIM_TYPE = "invalid primitive type";

        /**
         * Prefix also reused in several map and non-element particle messages, not only in list
         * messages.
         */
        private static final String INV_ATTR_LIST = "Invalid attribute list type: ";

        private static final String INV_ATTR_LIST_MULT_ELEMS = " : multiple element types: attribute lists can only " +
                "contain a single type of element.";

        /**
         * Builds a new string with each space replaced by "%20" and all other characters copied as
         * they are. For example "C:/my schemas/a.xsd" becomes "C:/my%20schemas/a.xsd". This runs
         * before XMLEntityManager.expandSystemId so the system id carries no literal spaces.
         */
        private static String quoteSpaces(String expandedSchemaUrl) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < expandedSchemaUrl.length(); i++) {
                char ch = expandedSchemaUrl.charAt(i);
                if (ch == ' ') {
                    sb.append("%20");
                }
                else {
                    sb.append(ch);
                }
            }

            return sb.toString();
        }

        /**
         * Wires the Xerces schema components together by hand, resolves the document at
         * schemaDocURI and lets ConfigSchemaHandler build the grammar. Returns a ConfigSchema
         * wrapping the grammar and the handler, which parse later queries for element versions and
         * locations, or null when no grammar comes back. An IOException while opening the document
         * becomes a "cant-open-schema-document" ConfigServiceException naming the expanded
         * location.
         */
        private static ConfigSchema parseSchema(String namespaceURI, String schemaDocURI) throws ConfigServiceException {
            XMLErrorReporter errorReporter = new XMLErrorReporter();
            // Registering ErrorHandler under the reporter's internal error-handler property makes
            // every reported schema problem throw instead of being collected.
            errorReporter.setProperty("http://apache.org/xml/properties/internal/error-handler", new ErrorHandler());

            XMLEntityManager entityManager = new XMLEntityManager();
            SymbolTable symbolTable = new SymbolTable();
            // An empty base URI and an empty root name are handed to reset below.
            String schemaDocBaseUri = new String();
            String schemaRootName = new String();
            XMLGrammarPoolImpl grammarPool = new XMLGrammarPoolImpl();
            XSGrammarBucket grammarBucket = new XSGrammarBucket();
            // Location pairs start empty and are shared by resolveDocument and the handler's
            // parseSchema call.
            Hashtable locationPairs = new Hashtable();

            ConfigSchemaHandler schemaHandler = new ConfigSchemaHandler(grammarBucket);

            // reset must come before the handler's parseSchema call below so that the handler
            // works with these reporter, entity manager, symbol table and pool instances.
            schemaHandler.reset(errorReporter, entityManager, symbolTable, schemaDocBaseUri, schemaRootName,
                            grammarPool);

            // Spaces are escaped first, then the entity manager expands the id against the current
            // base to an absolute system id.
            String expandedSchemaDocURI = XMLEntityManager.expandSystemId(quoteSpaces(schemaDocURI));

            // Both strings go through the symbol table, so the description carries the table's own
            // instances of the namespace and the location.
            String schemaURINSSymbol = symbolTable.addSymbol(namespaceURI);
            String schemaLocationUriSymbol = symbolTable.addSymbol(expandedSchemaDocURI);

            String[] locationUrls = {
                schemaLocationUriSymbol
            };
            // The description tells the loader which namespace to expect and where to find the
            // document.
            XSDDescription schemaDesc = new XSDDescription();
            // Marks this as a top-level preparse rather than an import or include from another
            // schema.
            schemaDesc.setContextType(XSDDescription.CONTEXT_PREPARSE);
            schemaDesc.setTargetNamespace(schemaURINSSymbol);
            // Exactly one location hint: the expanded and interned schema URI.
            schemaDesc.setLocationHints(locationUrls);

            XMLInputSource schemaSource = null;
            try {
                // resolveDocument turns the description and its hint into an input source using
                // the entity manager set up above.
                schemaSource = XMLSchemaLoader.resolveDocument(schemaDesc, locationPairs, entityManager);
            }
            catch (IOException e) {
                throw new ConfigServiceException("cant-open-schema-document", new Object[] {
                    schemaLocationUriSymbol
                }, e);
            }

            // Any schema problem raised during this call reaches ErrorHandler and leaves this
            // method as XNIException.
            SchemaGrammar schemaGrammar = schemaHandler.parseSchema(schemaSource, schemaDesc, locationPairs);
            // A null grammar makes this method return null, and parse then returns an empty
            // collection.
            if (schemaGrammar != null) {
                return new ConfigSchema(schemaGrammar, schemaHandler);
            }

            return null;
        }

        /**
         * check whether the given element is a config bean declaration.
         */
        private static boolean isConfigBeanDecl(XSElementDeclaration elementDecl) {
            // Walks upward through substitution group heads, starting with the element's own head.
            // The element's own name is never compared. For example, if A substitutes for B and B
            // substitutes for config-bean, the loop stops at the second head and A is a config
            // bean. An element with no head, or whose chain ends without a "config-bean" head,
            // gives false.
            XSElementDeclaration headElem = elementDecl.getSubstitutionGroupAffiliation();
            while (headElem != null) {
                if (headElem.getName().equals(CONFIG_BEAN_ELEMENT_NAME)) {
                    break;
                }
                headElem = headElem.getSubstitutionGroupAffiliation();
            }

            return (headElem != null);
        }

        /**
         * check whether the given element is an attribute map declaration.
         */
        private static boolean isAttributeMapDecl(XSElementDeclaration elementDecl) {
            // The walk starts at the base type of the element's type, so a type named attributeMap
            // only counts when it is an ancestor. For example, a type myMap derived from
            // attributeMap gives true on the first step. The loop relies on every chain reaching a
            // type named anyType to end.
            XSTypeDefinition typeDefinition = elementDecl.getTypeDefinition().getBaseType();
            while (!typeDefinition.getName().equals(ANY_TYPE_NAME)) {
                if (typeDefinition.getName().equals(ATTRIBUTE_MAP_TYPE_NAME)) {
                    return true;
                }
                typeDefinition = typeDefinition.getBaseType();
            }

            return false;
        }

        /**
         * check whether the given element is an attribute list declaration.
         */
        private static boolean isAttributeListDecl(XSElementDecl elementDecl) {
            // Same walk as isAttributeMapDecl, but it looks for an ancestor named attributeList
            // and takes Xerces's XSElementDecl implementation class.
            XSTypeDefinition typeDefinition = elementDecl.getTypeDefinition().getBaseType();
            while (!typeDefinition.getName().equals(ANY_TYPE_NAME)) {
                if (typeDefinition.getName().equals(ATTRIBUTE_LIST_TYPE_NAME)) {
                    return true;
                }
                typeDefinition = typeDefinition.getBaseType();
            }

            return false;
        }

        /**
         * Config type properties are set before the type's content is checked, so a declaration
         * rejected below has already written nillable, fixed, default and schema names into the
         * passed ConfigTypeImpl. A fixed constraint is stored as the fixed value and a default
         * constraint as the default; both are read from fDefault and converted with convertValue.
         */
        public static void buildConfigType(ConfigTypeImpl configType, XSElementDeclaration elementDecl)
                        throws ConfigServiceException {

            // Nillable is stored as a Boolean through the properties object, while the schema
            // names below go through configType.setProperty directly.
            configType.getProperties().setProperty(IAttributeDescription.NILLABLE_PROPERTY, new Boolean(elementDecl.getIsNillable()));

            // The cast to XSElementDecl reaches the stored constraint value, so the declaration
            // must be Xerces's implementation class; parse always passes one.
            if (elementDecl.getConstraintType() == XSConstants.VC_FIXED) {
                Object convertedValue = convertValue(((XSElementDecl) elementDecl).fDefault.actualValue, elementDecl
                                .getTypeDefinition());
                configType.getProperties().setProperty(IAttributeDescription.FIXED_PROPERTY, convertedValue);
            }

            // A default constraint is stored as the default value and also printed; both the fixed
            // and the default checks run, although an element carries only one constraint type.
            if (elementDecl.getConstraintType() == XSConstants.VC_DEFAULT) {
                Object convertedValue = convertValue(((XSElementDecl) elementDecl).fDefault.actualValue, elementDecl
                                .getTypeDefinition());
                // Writes one line per defaulted config type to standard error, for example
                // "ConfigType: name = pool: " followed by the default property key, " = " and the
                // converted value.
                System.err.println("ConfigType: name = " + elementDecl.getName() + ": " +
                                IAttributeDescription.DEFAULT_PROPERTY + " = " + convertedValue);
                configType.getProperties().setProperty(IAttributeDescription.DEFAULT_PROPERTY, convertedValue);
            }

            // Records the name of the element's type definition.
            configType.setProperty(IAttributeDescription.SCHEMA_TYPE_NAME, elementDecl.getTypeDefinition().getName());
            // Records the namespace of the element declaration here, whereas addElementProperties
            // records the namespace of the type definition.
            configType.setProperty(IAttributeDescription.SCHEMA_NAMESPACE, elementDecl.getNamespace());

            // A simple type cannot be a config bean, since the bean element may not contain text.
            if (elementDecl.getTypeDefinition().getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE) {
                throw new ConfigServiceException(INV_CFG_TYPE_SIMPLE_CONTENT + elementDecl.getName() +
                                INV_CFG_TYPE_SIMPLE_TYPE);
            }

            // The simple type check above leaves only complex types, so this cast holds.
            XSComplexTypeDefinition typeDefinition = (XSComplexTypeDefinition) elementDecl.getTypeDefinition();

            // The content particle must hold a model group; a bare element or wildcard term is
            // rejected.
            if (!(typeDefinition.getParticle().getTerm() instanceof XSModelGroup)) {
                throw new ConfigServiceException(INV_CFG_TYPE + elementDecl.getName() +
                                ": the element declaring this config type " + "does not contain model group: " +
                                "the item in a config type must be declared within a model group.");
            }

            XSModelGroup modelGroup = (XSModelGroup) typeDefinition.getParticle().getTerm();
            // Only an all compositor passes. A config bean whose content is a sequence or choice
            // throws here, even though composite attributes accept those compositors.
            if (modelGroup.getCompositor() != XSModelGroup.COMPOSITOR_ALL) {
                throw new ConfigServiceException(INV_CFG_TYPE + elementDecl.getName() +
                                ": the element declaring this config type " + "does not contain sequence model group: " +
                                "the items in a config type must be declared within an all model group.");
            }

            // The config type itself serves as the description map, so each child element's
            // description is added straight into it.
            buildAttributeMapDescription(configType, modelGroup);
        }

        /**
         * processes an all model group within complex type declaration for attribute map type.
         */
        private static void buildAttributeMapDescription(AttributeDescriptionMapImpl attrDescrMap,
                        XSModelGroup modelGroup) throws ConfigServiceException {

            // Only all groups are accepted here; buildUnenumAttributeMapDescription handles
            // choice groups.
            if (modelGroup.getCompositor() != XSModelGroup.COMPOSITOR_ALL) {
                // For the calls shown, this check repeats one already made by the caller:
                // buildConfigType tests the compositor and the composite switch only routes all
                // groups here.
                throw new ConfigServiceException(INV_ATTR_LIST + ": element declaration's type " +
                                "does not contain sequence model group: " + "the items in an attribute map type must " +
                                "be declared within an all model group.");
            }

            // true turns on the maxOccurs check, so each entry of an enumerated map may appear at
            // most once.
            buildAttributeMapDescription(attrDescrMap, modelGroup, true);

        }

        /**
         * processes a choice model group within complex type declaration for unenumerated attribute map type.
         */
        private static void buildUnenumAttributeMapDescription(AttributeDescriptionMapImpl attrDescrMap,
                        XSModelGroup modelGroup) throws ConfigServiceException {

            // Only choice groups are accepted here.
            if (modelGroup.getCompositor() != XSModelGroup.COMPOSITOR_CHOICE) {
                throw new ConfigServiceException(INV_ATTR_LIST + ": element declaration's type " +
                                "does not contain sequence model group: " + "the items in an attribute map type must " +
                                "be declared within an all model group.");
            }

            // false skips the maxOccurs check, so entries of a choice-based map may repeat.
            buildAttributeMapDescription(attrDescrMap, modelGroup, false);

        }

        /**
         * Shared loop for both map kinds. Each particle must be an element declaration. Its
         * description is built recursively, the particle's occurrence bounds are added, and the
         * result is stored under the element's local name. An empty group leaves the map
         * unchanged. The first invalid particle throws and stops the loop, so entries added before
         * it stay in the map.
         */
        private static void buildAttributeMapDescription(IAttributeDescriptionMap map, XSModelGroup modelGroup,
                        boolean atMostOnce) throws ConfigServiceException {
            // iterate through the model group to obtain all particle terms
            XSObjectList particles = modelGroup.getParticles();
            for (int i = 0; i < particles.getLength(); i++) {
                XSParticle particle = (XSParticle) particles.getItem(i);

                if (atMostOnce) {
                    // check that the particle was declared to occur at most
                    // once
                    if (particle.getMaxOccurs() > 1) {
                        throw new ConfigServiceException(INV_ATTR_MAP + INV_ATTR_MAP_RPT_ELMT);
                    }
                }

                // Nested groups and wildcards are rejected; only elements directly inside the
                // group are allowed.
                if (!(particle.getTerm() instanceof XSElementDeclaration)) {
                    throw new ConfigServiceException(INV_ATTR_LIST + ": model group contains non-element particle: " +
                                    "the items in an attribute map type must be declared as elements directly " +
                                    "within an all model group.");
                }

                XSElementDeclaration attrDecl = (XSElementDeclaration) particle.getTerm();

                // The description is tied to s_configServer, which parse sets before any building
                // starts.
                AttributeDescriptionImpl attrType = new AttributeDescriptionImpl(s_configServer);

                // Recursion happens here, so nested maps and lists are fully built before this
                // entry's occurrence bounds are recorded.
                buildAttributeDescription(attrType, attrDecl);

                // Occurrence bounds come from the particle, not from the element declaration, and
                // are stored as Long values.
                attrType.setProperty(IAttributeDescription.MIN_OCCURS_PROPERTY, new Long(particle.getMinOccurs()));
                attrType.setProperty(IAttributeDescription.MAX_OCCURS_PROPERTY, new Long(particle.getMaxOccurs()));

                // The element's local name is the key, so elements from different namespaces with
                // the same local name share one key.
                map.setAttributeDescription(attrDecl.getName(), attrType);
            }
        }

        private static void buildAttributeDescription(AttributeDescriptionImpl attrType, XSElementDeclaration attrDecl)
                        throws ConfigServiceException {

            if (attrDecl.getTypeDefinition().getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE) {
                // Content type decides the shape. Element-only content becomes a list or map,
                // empty content becomes a map or list with no items, simple content becomes an
                // atomic value, and mixed content is rejected.
                switch (((XSComplexTypeDefinition) attrDecl.getTypeDefinition()).getContentType()) {
                case XSComplexTypeDefinition.CONTENTTYPE_ELEMENT:
                    buildCompositeAttributeDescription(attrType, attrDecl);
                    break;
                case XSComplexTypeDefinition.CONTENTTYPE_EMPTY:
                    buildEmptyAttributeDescription(attrType, attrDecl);
                    break;
                case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:
                    buildAtomicAttributeDescription(attrType, attrDecl);
                    break;
                case XSComplexTypeDefinition.CONTENTTYPE_MIXED:
                    throw new ConfigServiceException(INV_ATTR + attrDecl.getName() + INV_ATTR_MIXED_CONTENT);
                default:
                    throw new ConfigServiceException(INV_ATTR + attrDecl.getName() + INV_ATTR_UNK_CONTENT);
                }
            }
            else {
                // A simple-typed element goes straight to the simple-type overload. It has no XML
                // attributes, so no user-defined properties are read.
                buildAtomicAttributeDescription(attrType, (XSSimpleTypeDefinition) attrDecl.getTypeDefinition());
            }

            // Element-level properties are added after the shape is set, for every branch that did
            // not throw.
            addElementProperties(attrType, attrDecl);
        }

        private static void addElementProperties(IAttributeDescription description, XSElementDeclaration elementDecl)
                        throws ConfigServiceException {
            // Nillable comes from the element declaration and is stored as a Boolean.
            description.getProperties().setProperty(IAttributeDescription.NILLABLE_PROPERTY,
                            new Boolean(elementDecl.getIsNillable()));

            // A fixed constraint is stored as the fixed value and a default constraint as the
            // default; an element has at most one of the two.
            if (elementDecl.getConstraintType() == XSConstants.VC_FIXED) {
                // The constraint value is converted to the element type's Java form; for example,
                // fixed "5" on an xs:int element becomes Integer 5.
                description.getProperties().setProperty(IAttributeDescription.FIXED_PROPERTY,
                                convertValue(((XSElementDecl) elementDecl).fDefault.actualValue, elementDecl
                                                .getTypeDefinition()));
            }
            else if (elementDecl.getConstraintType() == XSConstants.VC_DEFAULT) {
                Object convertedValue = convertValue(((XSElementDecl) elementDecl).fDefault.actualValue, elementDecl
                                .getTypeDefinition());
                description.getProperties().setProperty(IAttributeDescription.DEFAULT_PROPERTY, convertedValue);
            }

            // Records the name and namespace of the type definition, whereas buildConfigType
            // records the element's namespace.
            description.getProperties().setProperty(IAttributeDescription.SCHEMA_TYPE_NAME,
                            elementDecl.getTypeDefinition().getName());
            description.getProperties().setProperty(IAttributeDescription.SCHEMA_NAMESPACE,
                            elementDecl.getTypeDefinition().getNamespace());
        }

        /**
         * Reads the XML attribute uses of the element's complex type and keeps only those with a
         * fixed value. A fixed value on the attribute use wins over one on the global attribute
         * declaration. Defaulted or unconstrained attributes are skipped. For example, an
         * attribute "unit" fixed to "ms" becomes property "unit" with value "ms", while
         * "description" becomes the description text. Callers must pass an element with a complex
         * type because of the cast below.
         */
        private static void addUserDefinedAttributeProperties(AttributeDescriptionImpl attribute,
                        XSElementDeclaration elementDecl) throws ConfigServiceException {
            XSObjectList attrUses = ((XSComplexTypeDefinition) elementDecl.getTypeDefinition()).getAttributeUses();
            for (int i = 0; i < attrUses.getLength(); i++) {
                XSAttributeUse attrUse = (XSAttributeUse) attrUses.getItem(i);

                XSAttributeDeclaration attrDecl = attrUse.getAttrDeclaration();

                Object value = null;
                // The use-level value is read from Xerces's XSAttributeUseImpl field, so the
                // attribute use must be that implementation class.
                if (attrUse.getConstraintType() == XSConstants.VC_FIXED) {
                    value = convertValue(((XSAttributeUseImpl) attrUse).fDefault.actualValue,
                                    attrDecl.getTypeDefinition());
                }
                else if (attrDecl.getConstraintType() == XSConstants.VC_FIXED) {
                    // Falls back to the fixed value on the attribute declaration itself when the
                    // use adds no constraint of its own.
                    value = convertValue(((XSAttributeDecl) attrDecl).getValInfo().actualValue, attrDecl
                                    .getTypeDefinition());
                }
                else {
                    // Attributes without a fixed value give no property at all.
                    continue;
                }

                if (attrDecl.getName().equals(DESCRIPTION_ATTRIBUTE)) {
                    // convertValue returns Integer, Long, BigDecimal, a reference or bytes for the
                    // matching types, so a description attribute typed, for example, as xs:int
                    // fails this test and throws.
                    if (value instanceof String) {
                        attribute.setDescription((String) value);
                    }
                    else {
                        throw new ConfigServiceException(INV_ATTR + elementDecl.getName() +
                                        INV_ATTR_DESCRIPTION_NOT_STRING);
                    }
                }
                else {
                    // Any other fixed attribute becomes a property keyed by the attribute's local
                    // name, overwriting a property of the same name.
                    attribute.setProperty(attrDecl.getName(), value);
                }
            }
        }

        /**
         * Empty content carries no child elements. An element whose type has attributeMap as an
         * ancestor becomes a map, and every other empty element becomes a list, both with no item
         * descriptions. For example, a complex type with only XML attributes and no attributeMap
         * ancestor is typed as IAttributeList.
         */
        private static void buildEmptyAttributeDescription(AttributeDescriptionImpl attrType,
                        XSElementDeclaration elementDecl) throws ConfigServiceException {
            if (TypeBuilder.isAttributeMapDecl(elementDecl)) {
                attrType.setType(IAttributeMap.class);
            }
            else {
                attrType.setType(IAttributeList.class);
            }

            // Fixed XML attributes are the only extra information an empty element can carry.
            addUserDefinedAttributeProperties(attrType, elementDecl);
        }

        /**
         * Handles complex types with simple content, meaning text plus XML attributes. The variety
         * of the content's simple type decides the outcome.
         */
        private static void buildAtomicAttributeDescription(AttributeDescriptionImpl attrType,
                        XSElementDeclaration elementDecl) throws ConfigServiceException {

            XSComplexTypeDefinition typeDef = (XSComplexTypeDefinition) elementDecl.getTypeDefinition();
            // Only atomic simple content is accepted. List, union and absent varieties are
            // rejected with checked exceptions, and any other value throws an Error.
            switch (typeDef.getSimpleType().getVariety()) {
            case XSSimpleTypeDefinition.VARIETY_ATOMIC:
                // Facets and the Java class come from the content's simple type, and the fixed XML
                // attributes are added afterwards.
                buildAtomicAttributeDescription(attrType, typeDef.getSimpleType());
                addUserDefinedAttributeProperties(attrType, elementDecl);
                break;
            case XSSimpleTypeDefinition.VARIETY_LIST:
                throw new ConfigServiceException(INV_ATTR + typeDef.getName() + INV_ATTR_LIST_TYPE);
            case XSSimpleTypeDefinition.VARIETY_UNION:
                throw new ConfigServiceException(INV_ATTR + typeDef.getName() + INV_ATTR_UNION_TYPE);
            case XSSimpleTypeDefinition.VARIETY_ABSENT:
                throw new ConfigServiceException(INV_ATTR + typeDef.getName() + INV_ATTR_WILDCARD_TYPE);
            default:
                throw new Error(INV_ATTR + typeDef.getName() + INV_ATTR_UNK_TYPE);
            }
        }

        /**
         * The Java class is set first, so unsupported primitive kinds throw from
         * getAtomicClassType before any property is written. After that, each facet whose bit is
         * set in getDefinedFacets is copied into the properties: lengths and digit counts as Long,
         * patterns and enumerations as lists, and bounds as converted values.
         */
        private static void buildAtomicAttributeDescription(AttributeDescriptionImpl attrType,
                        XSSimpleTypeDefinition simpleDecl) throws ConfigServiceException {
            attrType.setType(getAtomicClassType(simpleDecl));

            // The name is that of the primitive kind. An xs:int type, whose primitive kind is
            // decimal, therefore records "decimal" while its Java class is Integer.
            attrType.getProperties().setProperty(IAttributeDescription.SIMPLE_TYPE_NAME,
                            getSimpleTypeName(((XSSimpleType) simpleDecl).getPrimitiveKind()));

            // Each facet test masks the defined-facets bit set; facets whose bits are clear are
            // left out of the properties.
            if ((simpleDecl.getDefinedFacets() & XSSimpleTypeDefinition.FACET_WHITESPACE) != 0) {
                try {
                    // The whitespace facet is stored as the Long of Xerces's numeric whitespace
                    // code. A DatatypeException is rethrown as ConfigTypeException with the same
                    // key and arguments.
                    attrType.getProperties().setProperty(IAttributeDescription.WHITESPACE_FACET,
                                    new Long(((XSSimpleType) simpleDecl).getWhitespace()));
                }
                catch (DatatypeException e) {
                    throw new ConfigTypeException(e.getKey(), e.getArgs(), e);
                }
            }

            if ((simpleDecl.getDefinedFacets() & XSSimpleTypeDefinition.FACET_LENGTH) != 0) {
                // Length-style facets are read in their lexical form and parsed by the Long
                // constructor; for example, maxLength "64" is stored as Long 64.
                attrType.getProperties().setProperty(IAttributeDescription.LENGTH_FACET,
                                new Long(simpleDecl.getLexicalFacetValue(XSSimpleTypeDefinition.FACET_LENGTH)));
            }

            if ((simpleDecl.getDefinedFacets() & XSSimpleTypeDefinition.FACET_MINLENGTH) != 0) {
                attrType.getProperties().setProperty(IAttributeDescription.MIN_LENGTH_FACET,
                                new Long(simpleDecl.getLexicalFacetValue(XSSimpleTypeDefinition.FACET_MINLENGTH)));
            }

            if ((simpleDecl.getDefinedFacets() & XSSimpleTypeDefinition.FACET_MAXLENGTH) != 0) {
                attrType.getProperties().setProperty(IAttributeDescription.MAX_LENGTH_FACET,
                                new Long(simpleDecl.getLexicalFacetValue(XSSimpleTypeDefinition.FACET_MAXLENGTH)));
            }

            if ((simpleDecl.getDefinedFacets() & XSSimpleTypeDefinition.FACET_TOTALDIGITS) != 0) {
                attrType.getProperties().setProperty(IAttributeDescription.TOTAL_DIGITS_FACET,
                                new Long(simpleDecl.getLexicalFacetValue(XSSimpleTypeDefinition.FACET_TOTALDIGITS)));
            }

            if ((simpleDecl.getDefinedFacets() & XSSimpleTypeDefinition.FACET_FRACTIONDIGITS) != 0) {
                attrType.getProperties().setProperty(IAttributeDescription.FRACTION_DIGITS_FACET,
                                new Long(simpleDecl.getLexicalFacetValue(XSSimpleTypeDefinition.FACET_FRACTIONDIGITS)));
            }

            if ((simpleDecl.getDefinedFacets() & XSSimpleTypeDefinition.FACET_PATTERN) != 0) {
                // Each lexical pattern is compiled into a Xerces RegularExpression and stored as a
                // map of its pattern text and options.
                attrType.getProperties().setProperty(IAttributeDescription.PATTERN_FACETS,
                                buildPatternDescription(simpleDecl.getLexicalPatterns()));
            }

            if ((simpleDecl.getDefinedFacets() & XSSimpleTypeDefinition.FACET_ENUMERATION) != 0) {
                // Enumeration values stay as their lexical strings; they are not converted to the
                // type's Java class.
                attrType.getProperties().setProperty(IAttributeDescription.EMUMERATION_FACET,
                                buildEnumerationDescription(simpleDecl.getLexicalEnumerations()));
            }

            // Bound facets are validated against the type itself using s_noFacetContext, which
            // turns facet checking off, so a bound is not tested against the type's own facets.
            // The actual value is then converted, so maxInclusive "100" on an xs:int type becomes
            // Integer 100.
            if ((simpleDecl.getDefinedFacets() & XSSimpleTypeDefinition.FACET_MAXINCLUSIVE) != 0) {
                try {
                    String lexicalValue = simpleDecl.getLexicalFacetValue(XSSimpleTypeDefinition.FACET_MAXINCLUSIVE);
                    Object value = convertValue(((XSSimpleType) simpleDecl).validate(lexicalValue, s_noFacetContext,
                                    null), simpleDecl);
                    attrType.getProperties().setProperty(IAttributeDescription.MAX_INCLUSIVE_FACET, value);
                }
                catch (DatatypeException e) {
                    throw new ConfigTypeException(e.getKey(), e.getArgs(), e);
                }
            }

            // Same validate-and-convert path as maxInclusive; a DatatypeException from validate
            // becomes ConfigTypeException.
            if ((simpleDecl.getDefinedFacets() & XSSimpleTypeDefinition.FACET_MAXEXCLUSIVE) != 0) {
                try {
                    String lexicalValue = simpleDecl.getLexicalFacetValue(XSSimpleTypeDefinition.FACET_MAXEXCLUSIVE);
                    Object value = convertValue(((XSSimpleType) simpleDecl).validate(lexicalValue, s_noFacetContext,
                                    null), simpleDecl);
                    attrType.getProperties().setProperty(IAttributeDescription.MAX_EXCLUSIVE_FACET, value);
                }
                catch (DatatypeException e) {
                    throw new ConfigTypeException(e.getKey(), e.getArgs(), e);
                }
            }

            // The four bound facets are handled independently, so their order here does not
            // matter.
            if ((simpleDecl.getDefinedFacets() & XSSimpleTypeDefinition.FACET_MINEXCLUSIVE) != 0) {
                try {
                    String lexicalValue = simpleDecl.getLexicalFacetValue(XSSimpleTypeDefinition.FACET_MINEXCLUSIVE);
                    Object value = convertValue(((XSSimpleType) simpleDecl).validate(lexicalValue, s_noFacetContext,
                                    null), simpleDecl);
                    attrType.getProperties().setProperty(IAttributeDescription.MIN_EXCLUSIVE_FACET, value);
                }
                catch (DatatypeException e) {
                    throw new ConfigTypeException(e.getKey(), e.getArgs(), e);
                }
            }

            if ((simpleDecl.getDefinedFacets() & XSSimpleTypeDefinition.FACET_MININCLUSIVE) != 0) {
                try {
                    String lexicalValue = simpleDecl.getLexicalFacetValue(XSSimpleTypeDefinition.FACET_MININCLUSIVE);
                    Object value = convertValue(((XSSimpleType) simpleDecl).validate(lexicalValue, s_noFacetContext,
                                    null), simpleDecl);
                    attrType.getProperties().setProperty(IAttributeDescription.MIN_INCLUSIVE_FACET, value);
                }
                catch (DatatypeException e) {
                    throw new ConfigTypeException(e.getKey(), e.getArgs(), e);
                }
            }
        }

        /**
         * processes a sequence model group within a complex type declaration for attribute list type.
         */
        private static void buildAttributeListDescription(AttributeDescriptionMapImpl parentAttrType,
                        XSModelGroup modelGroup) throws ConfigServiceException {
            // Requires a sequence holding exactly one element particle, the item type. The item's
            // description is stored in the parent's map under the item's name, with occurrence
            // bounds from the particle. For example, a sequence of one "entry" element with
            // minOccurs="0" gives a map with one key, "entry", and MIN_OCCURS_PROPERTY 0.
            if (modelGroup.getCompositor() != XSModelGroup.COMPOSITOR_SEQUENCE) {
                throw new ConfigServiceException(INV_ATTR_LIST + ": element declaration's type " +
                                "does not contain sequence model group: " + "the item in an attribute list must " +
                                "be declared within a sequence model group.");
            }

            // Zero particles and two or more particles are both rejected; a list describes a
            // single item type.
            if (modelGroup.getParticles().getLength() != 1) {
                throw new ConfigServiceException(INV_ATTR_LIST + ": element declaration's type does not contain " +
                                "single particle : an attribute list type must be declared with a single list item.");
            }

            XSParticle particle = (XSParticle) modelGroup.getParticles().getItem(0);
            if (!(particle.getTerm() instanceof XSElementDeclaration)) {
                throw new ConfigServiceException(INV_ATTR_LIST + ": element declaration's type does not contain " +
                                "element declaration : the type of list item in an attribute list must be declared " +
                                "using a single element declaration.");
            }

            XSElementDeclaration attrDecl = (XSElementDeclaration) particle.getTerm();

            AttributeDescriptionImpl attrType = new AttributeDescriptionImpl(s_configServer);

            // The item's own shape is built recursively, so list items may themselves be maps or
            // lists.
            buildAttributeDescription(attrType, attrDecl);

            // These occurrence bounds give the allowed list length, taken from the single
            // particle.
            attrType.getProperties().setProperty(IAttributeDescription.MIN_OCCURS_PROPERTY, new Long(particle.getMinOccurs()));

            attrType.getProperties().setProperty(IAttributeDescription.MAX_OCCURS_PROPERTY, new Long(particle.getMaxOccurs()));

            parentAttrType.setAttributeDescription(attrDecl.getName(), attrType);
        }

        /**
         * The compositor of the element's model group decides the shape. A sequence becomes a list
         * with one item type, an all group becomes a map whose entries each occur at most once,
         * and a choice becomes a map whose entries may repeat, flagged with UNENUM_MAP_PROPERTY.
         * Fixed XML attributes are added last.
         */
        private static void buildCompositeAttributeDescription(AttributeDescriptionImpl compositeAttrType,
                        XSElementDeclaration elementDecl) throws ConfigServiceException {
            if (elementDecl.getTypeDefinition().getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE) {
                throw new ConfigServiceException(INV_ATTR + elementDecl.getName() +
                                ": element declaration is a simple type: composite " +
                                "attribute type must be declared using a complex element type.");
            }

            XSComplexTypeDefinition complexDecl = (XSComplexTypeDefinition) elementDecl.getTypeDefinition();

            if (!(complexDecl.getParticle().getTerm() instanceof XSModelGroup)) {
                throw new ConfigServiceException(INV_ATTR + elementDecl.getName() +
                                ": element declaration's type does not contain model group: " +
                                "the item in a composite attribute type must be declared within a model group.");
            }

            // The check above ensures the particle's term is a model group, so this cast holds.
            XSModelGroup modelGroup = (XSModelGroup) complexDecl.getParticle().getTerm();
            switch (modelGroup.getCompositor()) {
            case XSModelGroup.COMPOSITOR_SEQUENCE:
                compositeAttrType.setType(IAttributeList.class);
                // The description map is obtained through getAttributeDescriptions and cast to
                // AttributeDescriptionMapImpl, so the description must return that implementation.
                buildAttributeListDescription(((AttributeDescriptionMapImpl) compositeAttrType
                                .getAttributeDescriptions()), modelGroup);
                break;
            case XSModelGroup.COMPOSITOR_CHOICE:
                compositeAttrType.setType(IAttributeMap.class);
                buildUnenumAttributeMapDescription(((AttributeDescriptionMapImpl) compositeAttrType
                                .getAttributeDescriptions()), modelGroup);
                // The flag is set only after the entries are built, so a failing choice group
                // leaves the type set to IAttributeMap without the flag.
                compositeAttrType.getProperties().setProperty(IAttributeDescription.UNENUM_MAP_PROPERTY, new Boolean(true));
                break;
            case XSModelGroup.COMPOSITOR_ALL:
                compositeAttrType.setType(IAttributeMap.class);
                buildAttributeMapDescription(((AttributeDescriptionMapImpl) compositeAttrType
                                .getAttributeDescriptions()), modelGroup);
                break;
            default:
                throw new ConfigServiceException(INV_ATTR_LIST + elementDecl.getName() +
                                ": element declaration's type contains " +
                                "unknown model group type: the item in a composite attribute " +
                                "type must be declared within a model group.");
            }

            addUserDefinedAttributeProperties(compositeAttrType, elementDecl);

        }

        /**
         * Copies each lexical enumeration string, in the order Xerces lists them, into a new list
         * bound to s_configServer.
         */
        private static AttributeListImpl buildEnumerationDescription(StringList lexicalEnumerations)
                        throws ConfigServiceException {
            AttributeListImpl enumeration = new AttributeListImpl(s_configServer);
            for (int i = 0; i < lexicalEnumerations.getLength(); i++) {
                enumeration.addAttribute(lexicalEnumerations.item(i));
            }

            return enumeration;
        }

        /**
         * Produces one regex map per lexical pattern, in the order Xerces lists them.
         */
        private static AttributeListImpl buildPatternDescription(StringList lexicalPatterns)
                        throws ConfigServiceException {
            AttributeListImpl pattern = new AttributeListImpl(s_configServer);
            for (int i = 0; i < lexicalPatterns.getLength(); i++) {
                pattern.addAttribute(buildRegexDescription(new RegularExpression(lexicalPatterns.item(i))));
            }

            return pattern;
        }

        /**
         * Stores the compiled expression's pattern text and its option string under the two
         * pattern keys.
         */
        private static AttributeMapImpl buildRegexDescription(RegularExpression re) throws ConfigServiceException {
            AttributeMapImpl regex = new AttributeMapImpl(s_configServer);
            regex.setAttribute(IAttributeDescription.PATTERN_REGEX, re.getPattern());
            regex.setAttribute(IAttributeDescription.PATTERN_OPTION, re.getOptions());

            return regex;
        }

        /**
         * Maps the primitive kind to the Java class used for values. Boolean, string and dateTime
         * map directly, anyURI maps to IConfigElement and hexBinary to byte[]. For decimal, Util's
         * int test runs before its long test, so a type passing both gets Integer; a decimal
         * passing neither, such as xs:decimal itself, gets BigDecimal.
         */
        private static Class getAtomicClassType(XSSimpleTypeDefinition atomicType) throws ConfigServiceException {
            Class atomicClassType = null;
            switch (((XSSimpleType) atomicType).getPrimitiveKind()) {
            case XSSimpleType.PRIMITIVE_BOOLEAN:
                atomicClassType = Boolean.class;
                break;
            case XSSimpleType.PRIMITIVE_STRING:
                atomicClassType = String.class;
                break;
            case XSSimpleType.PRIMITIVE_DECIMAL:
                if (Util.isIntType(atomicType)) {
                    atomicClassType = Integer.class;
                }
                else if (Util.isLongType(atomicType)) {
                    atomicClassType = Long.class;
                }
                else {
                    atomicClassType = BigDecimal.class;
                }
                break;
            case XSSimpleType.PRIMITIVE_DATETIME:
                atomicClassType = Date.class;
                break;
            case XSSimpleType.PRIMITIVE_ANYURI:
                atomicClassType = IConfigElement.class;
                break;
            case XSSimpleType.PRIMITIVE_HEXBINARY:
                atomicClassType = byte[].class;
                break;
            case XSSimpleType.PRIMITIVE_FLOAT:
            case XSSimpleType.PRIMITIVE_DOUBLE:
            case XSSimpleType.PRIMITIVE_DURATION:
            case XSSimpleType.PRIMITIVE_TIME:
            case XSSimpleType.PRIMITIVE_DATE:
            case XSSimpleType.PRIMITIVE_GYEARMONTH:
            case XSSimpleType.PRIMITIVE_GYEAR:
            case XSSimpleType.PRIMITIVE_GMONTHDAY:
            case XSSimpleType.PRIMITIVE_GDAY:
            case XSSimpleType.PRIMITIVE_GMONTH:
            case XSSimpleType.PRIMITIVE_BASE64BINARY:
            case XSSimpleType.PRIMITIVE_QNAME:
            case XSSimpleType.PRIMITIVE_NOTATION:
                // Primitive kinds listed here are reported as unsupported with a checked
                // exception. Kinds outside every case throw an Error instead. PRIMITIVE_DOUBLE is
                // rejected here even though getSimpleTypeName names it, because
                // buildAtomicAttributeDescription calls this method first.
                throw new ConfigServiceException(INV_ATTR + INV_ATTR_UNSUPPORTED_PRIM_TYPE);
            default:
                throw new Error(INV_ATTR + INV_ATTR_INVALID_PRIM_TYPE);
            }
            return atomicClassType;
        }

        /**
         * Gives the XML name of a primitive kind; every type derived from decimal, such as xs:int,
         * reports "decimal".
         */
        private static String getSimpleTypeName(short primitiveKind) throws ConfigServiceException {
            String simpleTypeName = null;

            switch (primitiveKind) {
            case XSSimpleType.PRIMITIVE_BOOLEAN:
                simpleTypeName = "boolean";
                break;
            case XSSimpleType.PRIMITIVE_STRING:
                simpleTypeName = "string";
                break;
            case XSSimpleType.PRIMITIVE_DECIMAL:
                simpleTypeName = "decimal";
                break;
            case XSSimpleType.PRIMITIVE_DATETIME:
                simpleTypeName = "dateTime";
                break;
            case XSSimpleType.PRIMITIVE_DOUBLE:
                simpleTypeName = "double";
                break;
            case XSSimpleType.PRIMITIVE_ANYURI:
                simpleTypeName = "anyURI";
                break;
            case XSSimpleType.PRIMITIVE_HEXBINARY:
                simpleTypeName = "hexBinary";
                break;
            case XSSimpleType.PRIMITIVE_FLOAT:
            case XSSimpleType.PRIMITIVE_DURATION:
            case XSSimpleType.PRIMITIVE_TIME:
            case XSSimpleType.PRIMITIVE_DATE:
            case XSSimpleType.PRIMITIVE_GYEARMONTH:
            case XSSimpleType.PRIMITIVE_GYEAR:
            case XSSimpleType.PRIMITIVE_GMONTHDAY:
            case XSSimpleType.PRIMITIVE_GDAY:
            case XSSimpleType.PRIMITIVE_GMONTH:
            case XSSimpleType.PRIMITIVE_BASE64BINARY:
            case XSSimpleType.PRIMITIVE_QNAME:
            case XSSimpleType.PRIMITIVE_NOTATION:
                throw new ConfigServiceException(INV_ATTR + INV_ATTR_UNSUPPORTED_PRIM_TYPE);
            default:
                throw new Error(INV_ATTR + INV_ATTR_INVALID_PRIM_TYPE);
            }

            return simpleTypeName;
        }

        /**
         * The int, long and decimal branches read the decimal actual value through its text and
         * the reference and byte array branches expect a String; any other value type fails the cast.
         * The int test comes first, so a type that passes both the int and long tests converts to
         * Integer.
         */
        private static Object convertValue(Object value, XSTypeDefinition simpleDecl) {
            if (Util.isIntType(simpleDecl)) {
                // The decimal value is rebuilt from its text and clamped to the int range; for
                // example, 3000000000 on an int type becomes 2147483647.
                return convert2Integer(new BigDecimal(value.toString()));
            }
            else if (Util.isLongType(simpleDecl)) {
                // Same text-based rebuild as the int branch, but clamped to the long range.
                return convert2Long(new BigDecimal(value.toString()));
            }
            else if (Util.isDecimalType(simpleDecl)) {
                return new BigDecimal(value.toString());
            }
            else if (Util.isReferenceType(simpleDecl)) {
                // The text is wrapped as a ConfigReference bound to s_configServer.
                return new ConfigReference((String) value, s_configServer);
            }
            else if (Util.isByteArrayType(simpleDecl)) {
                // String.getBytes uses the platform default charset.
                return ((String) value).getBytes();
            }
            else {
                // Values of any other type, such as booleans, strings and dateTime values, are
                // returned as Xerces produced them.
                return value;
            }
        }

        /**
         * These bounds drive the clamping in convert2Integer.
         */
        protected static final BigDecimal MAX_INT = BigDecimal.valueOf(Integer.MAX_VALUE);

        protected static final BigDecimal MIN_INT = BigDecimal.valueOf(Integer.MIN_VALUE);

        /**
         * Takes the smaller of the value and MAX_INT, then the larger of that and MIN_INT, so the
         * result always lies in the int range before intValue drops any fraction. For example,
         * -5000000000 becomes -2147483648 and 12.7 becomes 12.
         */
        private static Integer convert2Integer(BigDecimal bigDecimal) {
            BigDecimal tmp = MAX_INT.min(bigDecimal);
            tmp = MIN_INT.max(tmp);
            return new Integer(tmp.intValue());
        }

        /**
         * These bounds drive the clamping in convert2Long.
         */
        protected static final BigDecimal MAX_LONG = BigDecimal.valueOf(Long.MAX_VALUE);

        protected static final BigDecimal MIN_LONG = BigDecimal.valueOf(Long.MIN_VALUE);

        /**
         * Same clamp as convert2Integer using the long range; for example, a value above
         * Long.MAX_VALUE becomes 9223372036854775807.
         */
        private static Long convert2Long(BigDecimal bigDecimal) {
            BigDecimal tmp = MAX_LONG.min(bigDecimal);
            tmp = MIN_LONG.max(tmp);
            return new Long(tmp.longValue());
        }
    }

    /**
     * Parses the given schema document and returns the config types it declares that are not yet in the type
     * cache of the configuration server.
     */
    public static Collection parse(String namespaceURI, String schemaDocURL, ConfigServer configServer)
                    throws ConfigServiceException {
        // All three arguments are checked before s_configServer is changed, so a null argument
        // leaves the earlier server in place.
        if (namespaceURI == null) {
            throw new IllegalArgumentException("namespaceURI is null");
        }

        if (schemaDocURL == null) {
            throw new IllegalArgumentException("schemaDocURL is null");
        }

        if (configServer == null) {
            throw new IllegalArgumentException("configServer is null");
        }

        // The builder methods take no server parameter and read this static field instead; each
        // call to parse replaces it.
        s_configServer = configServer;

        // A HashSet keeps no order, and two types that are equal under ConfigTypeImpl.equals are
        // kept once.
        Collection cfgTypes = new HashSet();

        try {
            ConfigSchema configSchema = TypeBuilder.parseSchema(namespaceURI, schemaDocURL);
            if (configSchema != null) {
                XSNamedMap elementMap = configSchema.getGlobalElemDecls();
                // Visits every global element declaration and skips those whose substitution chain
                // never reaches config-bean.
                for (int i = 0; i < elementMap.getMapLength(); i++) {
                    XSElementDecl elementDecl = (XSElementDecl) elementMap.getItem(i);
                    if (!TypeBuilder.isConfigBeanDecl(elementDecl)) {
                        continue;
                    }

                    // Version and document location are looked up on ConfigSchema by the element's
                    // name.
                    String version = configSchema.getElementVersion(elementDecl.fName);
                    String location = configSchema.getElementDocumentLocation(elementDecl.fName);

                    // A config bean without a version aborts the whole parse, and types built
                    // earlier in this call are not returned.
                    if (version == null) {
                        throw new ConfigServiceException("Element declaration '" + elementDecl.fName
                                        + "' does not have a version.");
                    }

                    // A type already cached under this name and version is skipped, so the result
                    // holds only types that are new to the cache.
                    if (configServer.getTypeCache().lookup(elementDecl.fName, version) == null) {
                        ConfigTypeImpl configType = new ConfigTypeImpl(elementDecl.getName(), version, s_configServer);
                        TypeBuilder.buildConfigType(configType, elementDecl);
                        // The location hint is set after building, so a failed build leaves no
                        // partly built type in the result.
                        configType.setProperty(IConfigType.SCHEMA_LOCATION_HINT, location);
                        cfgTypes.add(configType);
                    }
                }
            }
        }
        catch (XNIException e) {
            // Only XNIException from the schema parse is rewrapped here; ConfigServiceException
            // thrown by the builders passes through unchanged.
            throw new ConfigServiceException("parse-failed", new Object[] {
                schemaDocURL
            }, e);
        }

        return cfgTypes;
    }

    /**
     * Null until parse runs. Every description, list, map and reference the builders create is
     * bound to this server.
     */
    protected static ConfigServer s_configServer = null;

    /**
     * Validation context used only for the bound facet values. It disables facet and extra checks,
     * keeps whitespace normalization, knows no entities or IDs and resolves no prefixes.
     */
    static final ValidationContext s_noFacetContext = new ValidationContext() {
        // Facet checks are off, so a bound is validated for its lexical form only and not against
        // the type's other facets.
        public boolean needFacetChecking() {
            return false;
        }

        public boolean needExtraChecking() {
            return false;
        }

        // Normalization stays on, so whitespace in a lexical bound is handled according to the
        // type's whitespace rule before parsing.
        public boolean needToNormalize() {
            return true;
        }

        // No entities or IDs exist in this context; any lookup reports them as undeclared.
        public boolean isEntityDeclared(String name) {
            return false;
        }

        public boolean isEntityUnparsed(String name) {
            return false;
        }

        public boolean isIdDeclared(String name) {
            return false;
        }

        // ID and IDREF registrations are ignored because no instance document is being validated.
        public void addId(String name) {
        }

        public void addIdRef(String name) {
        }

        // No namespace prefixes can be resolved, so both lookups return null.
        public String getSymbol(String prefix) {
            return null;
        }

        public String getURI(String prefix) {
            return null;
        }
    };
}
