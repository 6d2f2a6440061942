/*
 * Spinner whose one-argument setSelection remembers the last requested position. When the same
 * position is requested twice in a row, it calls the item-selected listener directly, because
 * Spinner does not report reselecting the current item. The two-argument overload only logs.
 */
package com.pt5.bkapp;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Spinner;

public class MySpinner extends Spinner {
    private static final String  TAG    = "MySpinner";
	/**
	 * The last position set on this spinner. -1 means the first call never counts as a repeat.
	 */
	private int PREV_POS = -1;
	  private static final boolean DEBUG  = false;    // set to "true" for debugging output

	
    public MySpinner(Context context) {
        super(context);
        debug("Constructor 1");
    }
    
    public MySpinner(Context context,AttributeSet attrs) {
        super(context,attrs);
        debug("Constructor 2");
        
    }
    
    public MySpinner(Context context,AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        debug("Constructor 3");
    }
    
    
	@Override
	public void setSelection(int position, boolean animate) {
	    super.setSelection(position, animate);
        // The check runs after super, and its result is only logged; PREV_POS is not updated and
        // no listener is called.
        boolean sameSelected = (position == getSelectedItemPosition());
        debug("setSelection position,animate: " + position + " sameSelected = " + sameSelected);
        if(sameSelected){
        	debug("same item selected");
        }
	}
		
	@Override
	public void setSelection(int position) {
	    super.setSelection(position);
        debug("setSelection position: " + position + " previous position = " + PREV_POS);
	    // Example: setSelection(2) twice in a row. The first call compares 2 with -1, gets false
	    // and stores 2; the second call gets true and passes position 2 to the listener.
	    // Selections made through the other overload or by touch never update PREV_POS.
	    boolean sameSelected = (position == PREV_POS);
	    PREV_POS = position;
        if(sameSelected){
        	// Re-notify the listener when the same item is selected again
        	debug("same item selected");
        	OnItemSelectedListener listener = getOnItemSelectedListener();
        	if(listener != null)
        		listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
	}	
	
	private void debug(String msg){
		if(DEBUG) Log.i(TAG,msg);
	}
}
