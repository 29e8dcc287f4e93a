package com.ixmeno.lib.gui.common.google;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/** 
 * Absolute representant of an android application layout part.
 * All visual layout classes should be inherited from this class or from its child classes.
 * Passes saving and restoring of the instance state to onGetState and onSetState.
 */
abstract public class GrandActivity0States extends FragmentActivity
{
	/** {@inheritDoc} */
	@Override
	protected final void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Subclass state is restored before the framework restores the view hierarchy; both
		// callbacks are final, so subclasses must use onSetState and onGetState.
		onSetState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}
	

	/** {@inheritDoc} */
	@Override
	protected final void onSaveInstanceState(Bundle outState)
	{
		// Subclass keys are written into the bundle before the framework adds its own state.
		onGetState(outState);
		super.onSaveInstanceState(outState);
	}
	

	/** 
	 * Set previously saved object states
	 * @param oState
	 */
	protected void onSetState(Bundle oState) {}
	
	
	/**
	 * Save object states so they can be restored later.
	 * @param oState
	 */
	protected void onGetState(Bundle oState) {}
}
