package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mx.config.IMFNotificationState;

/**
 * This wrapper class contains the internal MgmtFW component notification state.
 */
public class MFNotificationState implements IMFNotificationState   
{

private IComponentContext m_state = null;

public MFNotificationState(IComponentContext state)
{
 m_state = state;
}

/**
 * Returned as Object so callers depend only on the interface.
 */
public Object getState()
{return m_state;}
}
