package com.belrevan.jrcs;

import java.util.Vector;

/**
 * <p>
 * The parent class of <code>JRequest</code> and <code>JReply</code>, holding
 * a list of parameters.
 * </p>
 */
class JMessage {
	// *********************************************************************
	// Data members
	// *********************************************************************
	private Vector parmVector;

	// *********************************************************************
	// Construction
	// *********************************************************************
	public JMessage() {
		// Parameters keep insertion order, which is the order they are sent in and the order
		// replies are read by index.
		parmVector = new Vector();
	}

	// *********************************************************************
	// Public methods
	// *********************************************************************
	public int getParmCount() {
		return parmVector.size();
	}

	public void addParm(JParm parm) {
		parmVector.add(parm);
	}

	public JParm elementAt(int index) {
		// An index outside the vector raises the Vector's exception, which callers turn into error
		// code 4.
		return (JParm) parmVector.elementAt(index);
	}
} // End JMessage
