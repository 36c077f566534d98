/*
 * Caches one directory view that is fetched lazily from the admin service, along with an optional
 * delta view that callers attach with setDeltaView. Every method is synchronized on the instance.
 * Each change to the cached view (first fetch, advance by token, replace or reset) also clears the
 * delta, so a stored delta never outlives the view that was current when it was set.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mx.config.IViewProvider;

public class ViewProvider implements IViewProvider 
{
	private IDirectoryAdminService m_dsProxy = null;
	
	private IDeltaView m_deltaView = null;
	
	private IView m_view = null;

	/**
	 * Constructor.
	 * 
	 * @param dsProxy the directory service used to obtain the view.
	 */	
	public ViewProvider(IDirectoryAdminService dsProxy)
	{
		m_dsProxy = dsProxy;
	}

	/**
	 * @see com.bradetec.mx.config.IViewProvider#getView()
	 */
	public synchronized IView getView()	
	{
		// A failed fetch leaves m_view null, so this call returns null and the next call asks the
		// service again.
		if(m_view == null)
		{
			try
			{
				m_view = m_dsProxy.getView();
				m_deltaView = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return m_view;
	}

	/**
	 * @see com.bradetec.mx.config.IViewProvider#getDeltaView()
	 */
	public synchronized IDeltaView getDeltaView()
	{
		return m_deltaView;
	}
	
	public synchronized void setDeltaView(IDeltaView delta)
	{
		m_deltaView = delta;
	}
	
	public synchronized void updateView(INextVersionToken token) throws Exception
	{
		// With no view cached there is nothing to advance; the next getView fetches a fresh one
		// instead.
		if(m_view == null)
		{
			return;
		}
		
		// If getNextVersion throws, the exception propagates before either field changes, so the
		// old view and delta stay in place.
		m_view = m_view.getNextVersion(token);
		m_deltaView = null;
	}

	public synchronized void updateView(IView view)
	{
		m_view = view;
		m_deltaView = null;
	}
	
	public synchronized void resetView()
	{
		m_view = null;		
		m_deltaView = null;
	}

}
