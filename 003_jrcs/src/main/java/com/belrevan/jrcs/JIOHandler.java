package com.belrevan.jrcs;

/**
 * <p>
 * This interface should be implemented by classes that need to provide input
 * and output for a jBASE task.
 * </p>
 */
public interface JIOHandler {
	/**
	 * This method is called when the jBASE task needs input.
	 * 
	 * @param maskSize
	 *            The maximum size of the input.
	 * @return The input string.
	 */
	public String input(int maskSize);

	/**
	 * This method is called when the jBASE task wants to output text.
	 * 
	 * @param text
	 *            The text to output, including control characters.
	 */
	public void output(String text);

	/**
	 * A query from the jBASE task for the terminal type of the implementor.
	 * 
	 * @return A value indicating the terminal type, such as <code>dumb</code>.
	 */
	public String getTermType();
}
