package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaAttributeList;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementChangeHandler;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeChange;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigElementChange;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigurationChangeListener;

/** 
 *  Handles low level DS notifications passing them up to the framework.
 *  Changes to elements under "/_MF" and "/mx" are ignored.
 */
class DSChangeHandler 
	implements IAttributeChangeHandler, IElementChangeHandler
{
	
	private IConfigurationChangeListener m_delegate;
	private IConfigServer m_cs ;
	
	public DSChangeHandler(IConfigurationChangeListener delegate, IConfigServer configServer)
	{
		m_cs = configServer ;
		m_delegate = delegate;
	}

	// ---------------------------------------------
	// IAttributeChangeHandler implementation
	// ---------------------------------------------
	public void itemDeleted () 
	{
		// Without a delegate, notifications are dropped.
		if ( m_delegate != null)
		{
			// the Generic notification for an attribute delete will be null
			m_delegate.configurationChanged(null);
		}
	}

	/**
	 * Wraps the raw attribute so listeners see config-service types.
	 */
	public void itemModified (Object attribute)
	{
		if ( m_delegate != null)
		{
			m_delegate.configurationChanged( new AttributeChange(attribute) );
		}
	}

	private final class AttributeChange implements IAttributeChange
	{
		private short m_changeType;
		private Object m_attribute = null;
		
		public AttributeChange(Object attribute)
		{
			super();
			mapAttribute(attribute);
		}
		public Object getAttribute()
		{
			return m_attribute;
		}
		public short getChangeType()
		{
			return m_changeType;
		}
		/**
		 * Change type ITEM_DELETED is a delete (null attribute), ITEM_ADDED a complete set or list,
		 * and ITEM_UPDATED a delta. Plain values keep the default ITEM_ADDED and are passed through
		 * unwrapped.
		 */
		private void mapAttribute(Object attr)
		{
			if (attr == null)
			{
				// delete
				m_changeType = ITEM_DELETED;
			}
			else if ((attr instanceof IAttributeSet) ||
					 (attr instanceof IAttributeList))
			{
				// complete attribute
				m_changeType = ITEM_ADDED;
				if (attr instanceof IAttributeSet)
				{
					m_attribute = new AttributeMapImpl((IAttributeSet)attr, null);
				}
				else
				{
					m_attribute = new AttributeListImpl((IAttributeList)attr, null, null);
				}
			}
			else if ((attr instanceof IDeltaAttributeSet) ||
					 (attr instanceof IDeltaAttributeList))
			{
				// delta attribute
				m_changeType = ITEM_UPDATED;
				if (attr instanceof IDeltaAttributeSet)
				{
					m_attribute = new DeltaMap((IDeltaAttributeSet)attr);
				}
				else
				{
					m_attribute = new DeltaList((IDeltaAttributeList)attr);
				}
			}
			else // standard value attribute
			{
				m_attribute = attr;	
			}
		}
	}

	// ---------------------------------------------
	// IElementChangeHandler implementation
	// ---------------------------------------------
	public void handleElementChange(IElementChange elementChange)
	{
		// Locks the config server so element loads and refreshes here do not interleave with other
		// code locking the same server.
		synchronized(m_cs)
		{
			String elementName = elementChange.getElement().getIdentity().getName();
			// ignore all the changes to the framework,
			// framework is loosely coupled with the configService
			if(elementName.startsWith("/_MF") || elementName.startsWith("/mx"))
				return;
			try
			{
				// Building the change may refresh the locally loaded element before the listener
				// is told.
				IConfigElementChange configElementChange = new ConfigElementChange(elementChange);
				if ( m_delegate != null)
				{
					m_delegate.configurationChanged(configElementChange);
				}
			}
			catch (ConfigServiceException cse)
			{
				// failures to map a change are not reported
			}
		}
	}

	private final class ConfigElementChange implements IConfigElementChange
	{
		private short m_changeType;
		private boolean m_refreshed = false;
		private Object m_element = null;
		
		public ConfigElementChange(IElementChange elementChange) throws ConfigServiceException
		{
			super();
			mapElement(elementChange);
		}
		public short getChangeType()
		{
			return m_changeType;
		}
		public Object getElement()
		{
			return m_element;
		}
		public boolean isRefreshed()
		{
			return m_refreshed;
		}
		private void mapElement(IElementChange ec) throws ConfigServiceException
		{
			IBasicElement element = ec.getElement();
			IElementIdentity id   = element.getIdentity();
			String name = id.getName();
			IConfigElement theCElement = null;
			switch (ec.getChangeType())
			{
				//-------------------------------------
				// Element Added
				case 0:
					// If the element is not loaded locally, getElement() returns null.
					m_changeType = ITEM_ADDED;
					theCElement = m_cs.loadLocalConfigElement(name);
					if (theCElement != null)
					{
						m_element = theCElement;
					}
					// otherwise the element is outside the namespaces handled here
				break;
				
				//-------------------------------------
				// Element Modified
				case 1:
					m_changeType = ITEM_UPDATED;
					// test if we loaded this element from the server
					// if so just refresh it if not already modified
					// otherwise just wrap in Delta element

					theCElement = m_cs.loadLocalConfigElement(name) ;
					if (theCElement != null)
					{
						ConfigElementImpl ceimpl = (ConfigElementImpl)theCElement;
						long new_version = 
						ceimpl.m_storedDirElement.getIdentity().getVersion();

						// Refreshes only when the local stored version is not the one right after
						// the notified version and there are no local edits. E.g. notified 4 with
						// stored 5 skips the refresh; stored 3 refreshes.
						if (id.getVersion() + 1 != new_version && !theCElement.isModified())
						{
							try
							{
								theCElement.refresh ( ) ;
								m_refreshed = true ;
							}
							catch (ConfigServiceException cse)
							{
								// the listener is still told of the change, with the element not refreshed
							}
						}
						m_element = theCElement;
					}
					else
					{
						// This cast expects a modification notice for an element not loaded here
						// to carry a delta element.
						m_element = new DeltaConfigElement((IDeltaElement)element);
					}
				break;

				//-------------------------------------
				// Element Deleted
				case 2:
					// Deletions carry no element; getElement() returns null.
					m_changeType = ITEM_DELETED;

				break;
			}
		}
	}

}
