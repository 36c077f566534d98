package com.bradetec.mx.config;

import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.IView;

/**
 * This interface abstracts the common methods for being a provider of views
 * to the ConfigServer 
 */
public interface IViewProvider
{
    /**
     * Method gets the current view.
     * @return IView.
     */
    public IView getView();
	
	/**
	 * Method gets the delta view.
	 * @see IDeltaView
	 * @return IDeltaView.
	 */
	public IDeltaView getDeltaView();
	
	/**
     * Method resets the change set of the delta view.
	 * @param deltaView a fresh IDeltaView object.
	 * @see IDeltaView
	 */
	public void setDeltaView( IDeltaView deltaView );
	
     /**
     * Method updates the current view according to the new version.
     * @param nextVersion The next Version to process.
     * @exception Exception if Error in updating View to next version
     * @see IView
     */
    public void updateView( INextVersionToken nextVersion ) throws Exception;

    /**
     * Method updates the current view from the given view
     * @param view - the view used to update the current view
     * @see IView
     */
    public void updateView(IView view);

    /**
    * Method reset the current view from its initial state.
    * @see IView
    */
 	public void resetView();	
}
