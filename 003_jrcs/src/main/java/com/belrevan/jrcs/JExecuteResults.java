package com.belrevan.jrcs;

// information about the results of the executed method
//
public final class JExecuteResults {
    /**
     * Results are fixed at construction; any field may be null if the caller passed null.
     */
    private String captureStr;
    private String returnStr;
    private JSelectList retList;
    private JCapture captureObj;

	// return the captured data as a string
	public String getCaptureString() {
		return captureStr;
	}
	
	// return the captured data as a capture object
	public JCapture getCapture() {
		return captureObj;
	}

	// return the returned data as a string
	public String getReturnString() {
		return returnStr;
	}
	
	// return the returned data as a select list object
	public JSelectList getReturnList() {
		return retList;
	}

    /**
     * Only classes in this package can build results.
     */
    protected JExecuteResults(String captureStr, JCapture captureObj, String returnStr, JSelectList retList) {
        this.captureStr = captureStr;
        this.captureObj = captureObj;
        this.returnStr = returnStr;
        this.retList = retList;
    }
}
