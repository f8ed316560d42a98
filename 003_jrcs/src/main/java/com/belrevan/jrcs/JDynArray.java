/*
 * Stores a delimited record as text in buf and, on demand, as a tree in rootIdx whose levels 0, 1
 * and 2 are split on the three delimiters in delims. Leaves are Index objects, each either a slice
 * of buf or a standalone string. Two flags track which form is current: genIndex parses buf into
 * the tree when DAF_INDEXED is clear, and compact rewrites buf from the tree when DAF_COMPACTED is
 * clear. Positional reads (extract, dcount on a tree delimiter, locate) and edits (insert,
 * replace, delete) work on the tree, while text methods (field, charAt, getString, writeExternal)
 * call compact first. Edits go through transform, which walks down the tree along a one-based
 * position tuple and rebuilds the path back up, with Inserter or Replacer acting at the deepest
 * position.
 */
package com.belrevan.jrcs;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * A JDynArray is a dynamic array made of attributes, values and subvalues,
 * separated by the delimiters \u00fe, \u00fd and \u00fc.
 * <p>
 * It offers the usual dynamic array operations: field, count, dcount,
 * extract, insert, replace, delete and locate.  Invalid positions or
 * arguments are reported by a JException.
 * 
 * @see java.lang.String
 * @see com.belrevan.jrcs.JException
 *
 */

public final class JDynArray implements Cloneable, Externalizable {
	
	/**
	 * Text form; Index slices with no own data read their characters from whatever buffer this
	 * field holds at the time of the read.
	 */
	private StringBuffer buf = null;
	/**
	 * Tree form: each element is null (empty field), an Index leaf, or a Vector for the next
	 * level; nested positions with a single value are stored as a bare leaf, not a one-element
	 * Vector, by genIndex and by the collapse steps in delete and transform.
	 */
	private Vector rootIdx = null;
	private Inserter inserter = null;
	private Replacer replacer = null;
	
	/**
	 * Set when rootIdx matches buf; cleared whenever buf gains or loses delimiters without the
	 * tree being rebuilt.
	 */
	private final int DAF_INDEXED = 0x01;
	/**
	 * Set when buf matches rootIdx; cleared by tree edits so the next text read calls compact.
	 */
	private final int DAF_COMPACTED = 0x02;
	
	private int flags = 0;
	
	/**
	 * Delimiter for each tree level, indexed by level: element 0 splits level 0, element 1 level
	 * 1, element 2 level 2.
	 */
	private char[] delims = {JConstants.AM, JConstants.VM, JConstants.SVM};
	private String delimStr = new String(new char[] {JConstants.AM, JConstants.VM, JConstants.SVM});
	
	/**
	 * Per-thread three-slot position tuple filled by buildTuple; the next buildTuple call on the
	 * same thread overwrites it, so a caller must be done with it first.
	 */
	private static ThreadLocal threadTuple = new ThreadLocal() {
		protected synchronized Object initialValue() {
			return new int[3];
		}
	};
	
	/**
	 * Per-thread array holding the node reached at each level during delete and transform, reset
	 * to nulls by allocTransformVector.
	 */
	private static ThreadLocal threadVector = new ThreadLocal() {
		protected synchronized Object initialValue() {
			return new Object[3];
		}
	};
	
	/**
	 * Leaf of the tree: when data is null it is the slice [start, start+len) of the enclosing buf,
	 * otherwise it holds its own text, as new values do until compact copies them into the rebuilt
	 * buffer.
	 */
	private class Index {
		public String data = null;
		public int start = 0;
		public int len = 0;
		
		public Index(int start, int len) {
			setPos(start, len);
		}
		
		public Index(String src) throws JException {
			assign(src);
		}
		
		public void assign(String src) throws JException {
			data = src;
		}
		
		public int getLength() {
			if (data == null) {
				return len;
			}
			return data.length();
		}
				
		/**
		 * A zero-length slice appends nothing, so an empty field contributes only the delimiters
		 * around it.
		 */
		public void appendTo(StringBuffer destBuf) throws JException {
			if (data == null) {
				if (len > 0) {
				    destBuf.append(buf.substring(start, start + len));
				}
			}
			else {
				destBuf.append(data);
			}
		}
		
		public String getString() {
			if (data == null) {
				if (len > 0) {
					return buf.substring(start, start + len);
				}
				return "";
			}
			else {
				return data;
			}
		}
		
		/**
		 * Clearing data turns the leaf back into a slice; compact calls this once the text has
		 * been copied to its new position.
		 */
		public void setPos(int start, int len) {
			this.start = start;
			this.len = len;
			this.data = null;
		}
	}
	
	private abstract class Transform {
		public abstract void transform(Vector curVec, Object obj, int attrib) throws JException;
	}
	
	/**
	 * Transform that makes obj the element at zero-based attrib, shifting later elements up;
	 * beyond the end the vector is first padded with nulls, so inserting at 5 into 2 elements
	 * leaves two empty fields in between.
	 */
	private final class Inserter extends Transform {
		public void transform(Vector curVec, Object obj, int attrib) throws JException {
			try {
				if (curVec.size() <= attrib) {
					curVec.setSize(attrib + 1);
					curVec.setElementAt(obj, attrib);
				}
				else {
					curVec.insertElementAt(obj, attrib);
				}
				flags &= ~DAF_COMPACTED;
			}
			catch (Exception except) {
				// Any failure here, including a negative attrib, is reported as JE_OUT_OF_MEMORY.
				JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			}
		}
	}
	
	/**
	 * Transform that overwrites the element at zero-based attrib, padding with nulls when the
	 * vector is too short.
	 */
	private final class Replacer extends Transform {
		public void transform(Vector curVec, Object obj, int attrib) throws JException {
			try {
				if (curVec.size() <= attrib) {
					curVec.setSize(attrib + 1);
					flags &= ~DAF_COMPACTED;
				}
				// Identity test: transform stores an edited child vector back into its own slot on
				// the way up, and that unchanged reference must not mark the text stale by itself.
				if (curVec.elementAt(attrib) != obj) {
					curVec.setElementAt(obj, attrib);
					flags &= ~DAF_COMPACTED;
				}
			}
			catch (Exception except) {
				JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			}
		}
	}
	
	/**
	 * Orders a tree element against a Float search key by the float value of its text; order is 1
	 * for ascending and -1 for descending.
	 */
	private class NumericComparator implements Comparator {
		private int order;
		
		NumericComparator(int order) {
			this.order = order;
		}
		
		public int compare(Object first, Object second) {
			// A null element, an empty field, gives -order: below the key when ascending, above it
			// when descending.
			if (first == null || second == null) {
				return -1 * order;
			}
			Object obj = null;
			Float cmp = null;
			int localOrder = 0;
			
			// The key may arrive on either side; localOrder flips the sign so the result always
			// reads as the element compared with the key, then order flips it again for
			// descending.
			if (first instanceof Float) {
			    obj = second;
			    cmp = (Float) first;
			    localOrder = -1;
			}
			else {
				obj = first;
				cmp = (Float) second;
				localOrder = 1;
			}
			
			/*
			 * Assignment below is merely to prevent silly warnings from the compiler.
			 */
			float value0 = 0.0f;
			float value1 = cmp.floatValue();
			
			// Nested vectors and text that does not parse as a float rank above the key, so in an
			// ascending search they sort after every number.
			if (obj instanceof Index) {
				try {
					value0 = Float.parseFloat(((Index) obj).getString());
				}
				catch (Exception x) {
					return localOrder * order;
				}
			}
			else {
				return localOrder * order;
			}
			
			if (value0 == value1) {
				return 0;
			}
			if (value0 > value1) {
				return localOrder * order;
			}
			return -localOrder * order;
		}
	}
	
	/**
	 * Orders a tree element against a String key by its text, optionally ignoring case; order is 1
	 * for ascending and -1 for descending.
	 */
	private class StringLeftComparator implements Comparator {
		private int order;
		private boolean ci;
		
		StringLeftComparator(int order, boolean ci) {
			this.order = order;
			this.ci = ci;
		}
		
		public int compare(Object first, Object second) {
			if (first == null || second == null) {
				return -1 * order;
			}
			Object obj = null;
			String cmp = null;
			int localOrder = 0;
			
			if (first instanceof String) {
				obj = second;
				cmp = (String) first;
				localOrder = -1;
			}
			else {
				obj = first;
				cmp = (String) second;
				localOrder = 1;
			}
			
			String value1 = cmp;
			String value0 = null;
			
			// A nested vector is compared by its first leaf, stepping down one level at a time; a
			// null first element ranks below the key in ascending order.
			while (obj instanceof Vector) {
				Vector vec = (Vector) obj;
				if (vec.size() > 0) {
					obj = vec.elementAt(0);
				}
				if (obj == null) {
					return -localOrder * order;
				}
			}
			
			value0 = ((Index) obj).getString();
			
			if (ci) {
				return localOrder * value0.compareToIgnoreCase(value1) * order;
			}
			return localOrder * value0.compareTo(value1) * order;
		}
	}

	/**
	 * Like StringLeftComparator but right-justified: a longer text ranks higher before any
	 * character is compared, so "9" precedes "10" in ascending order.
	 */
	private class StringRightComparator implements Comparator {
		private int order;
		private boolean ci;
		
		StringRightComparator(int order, boolean ci) {
			this.order = order;
			this.ci = ci;
		}
		
		public int compare(Object first, Object second) {
			if (first == null || second == null) {
				return -1 * order;
			}
			Object obj = null;
			String cmp = null;
			int localOrder = 0;
			
			if (first instanceof String) {
				obj = second;
				cmp = (String) first;
				localOrder = -1;
			}
			else {
				obj = first;
				cmp = (String) second;
				localOrder = 1;
			}
			
			String value1 = cmp;
			String value0 = null;
			
			while (obj instanceof Vector) {
				Vector vec = (Vector) obj;
				if (vec.size() > 0) {
					obj = vec.elementAt(0);
				}
				if (obj == null) {
					return -localOrder * order;
				}
			}
			
			value0 = ((Index) obj).getString();
			
			if (value0.length() > value1.length()) {
				return localOrder *order;
			}
			if (value1.length() > value0.length()) {
				return -localOrder *order;
			}
			
			if (ci) {
				return localOrder * value0.compareToIgnoreCase(value1) * order;
			}
			return localOrder * value0.compareTo(value1) * order;
		}
	}
	
	/**
	 * Creates an empty JDynArray
	 * 
	 * @throws JException
	 */
	public JDynArray() throws JException {
		try {
			// An empty buf has no structure, so the empty state counts as compacted while rootIdx
			// stays null until genIndex builds it.
			buf = new StringBuffer();
			inserter = new Inserter();
			replacer = new Replacer();
			flags = DAF_COMPACTED;
		}
		catch (Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		}
	}
	
	/**
	 * Creates a JDynArray, parsing the provided String into a dynamic array.
	 * @param src the String to parse into a JDynArray.
	 * @throws JException
	 */
	public JDynArray(String src) throws JException {
		this();
		assign(src);
	}

	/**
	 * Create a new JDynArray as a copy of an existing JDynArray.
	 * 
	 * @param src JDynArray to copy.
	 * @throws JException
	 */
	public JDynArray(JDynArray src) throws JException {
		this();
		assign(src);
	}

	/**
	 * Copy the values from the provided JDynArray to this one.  Note
	 * that the values are copied deeply so this JDynArray and the one provided
	 * are totally independant.
	 * 
	 * @param src JDynArray to copy.
	 * @throws JException
	 */
	public void assign(JDynArray src) throws JException {
		// Compacting the source first makes its leaves slices whose start and len are positions in
		// the text copied below, which cloneVector relies on.
		src.compact();
		try {
			buf = new StringBuffer(src.buf.toString());
		}
		catch (Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		}
		flags = DAF_COMPACTED;
		/*
		 * If the source has been indexed then we copy the source data index
		 * as well.
		 */
		if ((src.flags & DAF_INDEXED) != 0) {
			// A failed copy leaves DAF_INDEXED clear, and genIndex rebuilds the tree from buf when
			// it is next needed.
			try {
				Vector newIdx = new Vector();
				cloneVector(src.rootIdx, newIdx);
				rootIdx = newIdx;
				flags |= DAF_INDEXED;
			}
			catch (Exception except) {}
		}
	}
	
	/**
	 * Assigns a string value to this JDynArray, completly replacing the existing
	 * contents of this JDynArray.  This is a convenience method equivalent to
	 * jdynArrayObject = new JDynArray(string).
	 * 
	 * @param src String to copy
	 * @throws JException
	 */
	public void assign(String src) throws JException {
		try {
			buf = new StringBuffer(src);
			// The fresh empty vector is not marked as indexed, so the first positional call
			// re-parses buf.
			rootIdx = new Vector();
		}
		catch (Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		}
		flags = DAF_COMPACTED;
	}
	
	/**
	 * Counts the number of occurences of a character in a JDynArray.
	 * 
	 * @param delim character to count in a JDynArray
	 * @return the number of occurences in the JDynArray
	 * @throws JException
	 * 
	 * @see JDynArray#dcount(char)
	 * @see JDynArray#count(String)
	 * @see JDynArray#dcount(String)
	 */
	public int count(char delim) throws JException {
		String delimStr = Character.toString(delim);
		return count(delimStr);
	}

    /**
     * Counts the number of occurences of a String in a JDynArray.
     * 
     * @param delim the string to count in the JDynArray
     * @return the number of occurences in the JDynArray
     * @throws JException
     * 
     * @see JDynArray#dcount(char)
     * @see JDynArray#dcount(String)
     * @see JDynArray#count(String)
     */
	public int count(String delim) throws JException {
		// Emptiness is read from the tree when it is current and from buf otherwise, since either
		// may be the stale form.
		boolean empty = true;
		
		if ((flags & DAF_INDEXED) != 0) {
			if (rootIdx.size() > 0) {
				empty = false;
			}
		}
		else if (buf.length() > 0) {
			empty = false;
		}
		
		// A non-empty array has one more field than separators, e.g. "a", "b", "c" joined by the
		// level-0 delimiter gives dcount 3 and count 2; an empty array gives 0 instead of -1.
		return (!empty)? dcount(delim) - 1 : 0;
	}
    
    /**
     * Counts the number of fields delimited by a character in a JDynArray.
     * An empty JDynArray yields 0.
     * 
     * @param delim delimiter character
     * @return the number of delimited fields in the JDynArray
     * @throws JException
     * 
     * @see JDynArray#dcount(String)
     */
	public int dcount(char delim) throws JException {
		String delimStr = Character.toString(delim);
		return dcount(delimStr);
	}

    /**
     * Counts the number of fields delimited by a String in a JDynArray.
     * An empty JDynArray yields 0.
     * 
     * @param delim delimiter string
     * @return the number of delimited fields in the JDynArray
     * @throws JException
     * 
     * @see JDynArray#dcount(char)
     */
	public int dcount(String delim) throws JException {
		// A single tree delimiter is counted from the tree, using its position in delimStr as the
		// level; any other string is counted in the text.
		if (delim.length() == 1) {
		    int level = delimStr.indexOf(delim.charAt(0));
		    if (level >= 0) {
		    	genIndex();
		    	return dcountLevel(rootIdx, level, 0);
		    }
		}
		compact();
		
		int cnt = 0;
		int curPos = 0;
		String str = buf.toString();
		int len = str.length();
		int delimLen = delim.length();
		
		// After each match the scan resumes past the delimiter, so matches never overlap; for
		// "a,b,,c" and "," three matches are found and one is added for the last field, giving 4.
		for (curPos = 0; curPos < len ; curPos += delimLen) {
			curPos = str.indexOf(delim, curPos);
			if (curPos < 0) {
				break;
			}
			else {
				cnt++;
			}
		}
		if (len != 0) {
			cnt++;
		}
		
		return cnt;
	}

	/**
	 * Counts fields split by the delimiter of level across the whole subtree. At the target level
	 * it is the vector's size; above it, child counts are summed with one subtracted for each
	 * child after the first, since the first field of a later child continues the run. For root
	 * [[a,b], c, [d,e,f]] at level 1 this gives 2 + (3 - 1) = 4, matching the three level-1
	 * delimiters in the text. A non-empty vector with no deeper split still counts as one field.
	 */
	private int dcountLevel(Vector curVec, int level, int curLevel) {
		if (curLevel == level) {
			return curVec.size();
		}
		
		int count = 0, idx = 0, levelCount;
		Object obj = null;
		Vector newVec;
		
		for (idx = 0; idx < curVec.size(); idx++) {
			obj = curVec.elementAt(idx);
			if (obj != null && obj instanceof Vector) {
				newVec = (Vector) obj;
				levelCount =  dcountLevel(newVec, level, curLevel + 1);
				if (levelCount > 0) {
					count += (count > 0)? (levelCount - 1) : levelCount;
				}
			}
		}
		
		if (curLevel < level && count == 0 && curVec.size() > 0) {
			count++;
		}
		return count;
	}

	/**
	 * Removes the element at the deepest nonzero position. It first walks down recording the node
	 * at each level in levels, then climbs back up: the deepest vector loses the element, and if
	 * it is left with a single leaf or null, that element replaces the vector in its parent.
	 * Example: for root [[a,b], c], delete(1,2) leaves [a] at level 1, which collapses, and root
	 * becomes [a, c]. An amc of 0 leaves the array unchanged.
	 */
	public void delete(int amc, int vmc, int svmc) throws JException {
		int[] tuple = buildTuple(amc, vmc, svmc);
		
		if (amc == 0) {
			return; // Illegal op but not checked.
		}
		
		int upperBound = tuple.length - 1;
		Object[] levels = allocTransformVector();
		Object dataObj = null;
		Vector curVec = null;
		
		// amc is nonzero here, so this stops at position 0 at the latest.
		for (; tuple[upperBound] == 0; upperBound--) {
			/*
			 * We adjust the determined tuple length to account for trailing
			 * zeroes.
			 */
		}
		/*
		 * The check below ensures that upperBound is never less than 0.
		 */
		if (upperBound < 0) {
			upperBound++;
		}
		
		genIndex();
		
		int levelIdx, attrib;
		Vector prevLevel;
		
		levels[0] = rootIdx;
		// Levels whose position is past the end of their vector keep the null set by
		// allocTransformVector, and the climb below treats them as missing elements.
		for (levelIdx = 0; levelIdx < upperBound; levelIdx++) {
			attrib = tuple[levelIdx];
			if (attrib > 0) {
				attrib--;
				prevLevel = null;
				if (levels[levelIdx] != null && (levels[levelIdx] instanceof Vector)) {
					prevLevel = (Vector) levels[levelIdx];
				}
				if (prevLevel != null && prevLevel.size() > attrib) {
					levels[levelIdx + 1] = prevLevel.elementAt(attrib);
				}
			}
		}
		
		for (levelIdx = upperBound; levelIdx >= 0; levelIdx--) {
			attrib = tuple[levelIdx];
			// A missing element or a bare leaf stands for position 1 of the level below, so only
			// position 1 continues, deleting the whole leaf and leaving an empty field in the
			// parent; e.g. delete(2,1) on "a" and "b" joined at level 0 leaves root [a, null].
			if (levels[levelIdx] == null || (levels[levelIdx] instanceof Index)) {
				if (attrib == 1) {
					dataObj = null;
				}
				else {
					return;
				}
			}
			else {
				curVec = null;
				if (levels[levelIdx] != null && (levels[levelIdx] instanceof Vector)) {
					curVec = (Vector) levels[levelIdx];
				}
				if (attrib > curVec.size()) {
					return;
				}
				if (levelIdx == upperBound) {
					curVec.removeElementAt(attrib - 1);
					flags &= ~DAF_COMPACTED;
					if (curVec.size() == 1 && (curVec.elementAt(0) == null || curVec.elementAt(0) instanceof Index)) {
						// Deleting down to a single element collapses this level.
						if (levelIdx == 0 && curVec.elementAt(0) == null) {
							curVec.removeElementAt(0);
						}
						else {
							dataObj = curVec.elementAt(0);
						}
					}
					else if (curVec.size() != 0) {
						// Two or more elements remain, so the parent needs no change.
						return;
					}
					else {
						dataObj = null;
					}
				}
				else if (attrib == 1 && curVec.size() == 1) {
					if (levelIdx == 0) {
						flags &= ~DAF_COMPACTED;
						if (dataObj != null) {
							curVec.setElementAt(dataObj, attrib - 1);
							return;
						}
						else {
							curVec.removeElementAt(0);
						}
					}
				}
				else {
					// Stores the collapsed leaf, or null for an emptied vector, in place of the
					// child vector, which ends the climb.
					curVec.setElementAt(dataObj, attrib - 1);
					flags &= ~DAF_COMPACTED;
					return;
				}
			}
		}
	}

	public void delete(int amc, int vmc) throws JException {
		delete(amc, vmc, 0);
	}

	public void delete(int amc) throws JException {
		delete(amc, 0, 0);
	}

	/**
	 * Wraps the text returned by extract in a new JDynArray, which parses it lazily.
	 */
	public JDynArray extractDA(int amc, int vmc, int svmc) throws JException {
		try {
			return new JDynArray(extract(amc, vmc, svmc));
		}
		catch (JException jExcept) {
			throw jExcept;
		}
		catch (Exception except) {
			JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		}
		return null;
	}

	public JDynArray extractDA(int amc, int vmc) throws JException {
		return extractDA(amc, vmc, 0);
	}

	public JDynArray extractDA(int amc) throws JException {
		return extractDA(amc, 0, 0);
	}

	/**
	 * Walks the tree one level per nonzero position. At the last nonzero position the element
	 * there is written out as text, a vector being joined with the delimiters of the levels below
	 * it. A leaf met before the last position stands for position 1 of every deeper level, so
	 * extract(2,1) on "a" and "c" joined at level 0 returns "c" while extract(2,2) returns "".
	 * Positions past the end and empty fields yield "".
	 */
	public String extract(int amc, int vmc, int svmc) throws JException {
		int[] tuple = buildTuple(amc, vmc, svmc);
		
		validatePositive(tuple);
		genIndex();
		int idx, attr;
		Vector curVec = rootIdx;
		Index curIdx = null;
		Object tmpObj;
		
		for (idx = 0; idx < 3; idx++) {
			if (curIdx != null) {
			    // The leaf reached earlier is the answer only if every remaining position up to
			    // the last nonzero one is 1.
			    if (idx == 2 || tuple[idx + 1] == 0) {
				    if (tuple[idx] == 1) {
					    return curIdx.getString();
				    }
				    else {
				    	return "";
				    }
			    }
			    else if (tuple[idx] != 1) {
		    		return "";
			    }
			}
			else {
				if (idx == 2 || tuple[idx + 1] == 0) {
					StringBuffer destBuf = null;
					try {
				    	destBuf = new StringBuffer();
					}
					catch (Exception except) {
						JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
					}
					if (curVec.size() < tuple[idx]) {
						return "";
					}
					Object obj = curVec.elementAt(tuple[idx] - 1);
					if (obj == null) {
						return "";
					}
					else if (obj instanceof Vector) {
						// The element is a vector of level idx+1, so its elements are joined with
						// delims[idx+1].
						getBranch(obj, idx + 1, destBuf);
					}
					else {
						getBranch(obj, idx, destBuf);
					}
					return destBuf.toString();
				}
				else {
					attr = tuple[idx];
					if (attr > curVec.size()) {
					    return "";
					}
					tmpObj = curVec.elementAt(attr - 1);
					if (tmpObj == null) {
				       return "";
					}
					else if (tmpObj instanceof Vector) {
						curVec = (Vector) tmpObj;
					}
					else {
						curIdx = (Index) tmpObj;
					}
				}
			}
		}
		return "";
	}

	public String extract(int amc, int vmc) throws JException {
		return extract(amc, vmc, 0);
	}

	public String extract(int amc) throws JException {
		return extract(amc, 0, 0);
	}

	public String field(char delim, int fieldNo) throws JException {
		String delimStr = Character.toString(delim);
		return field(delimStr, fieldNo);
	}
	
	/**
	 * Splits the text by any delimiter string, ignoring the tree levels; fieldNo is one-based and
	 * values below 1 raise JE_INVALID_PARM.
	 */
	public String field(String delim, int fieldNo) throws JException {
		if (fieldNo < 1) {
			JException.throwWithCode(JException.JE_INVALID_PARM);
		}
		compact();
		
		int curPos = 0;
		int prevPos = 0;
		int cnt = 0;
		String str = buf.toString();
		int len = str.length();
		
		while (curPos >= 0) {
			prevPos = curPos;
			curPos = str.indexOf(delim, prevPos);
			// An empty field, found when the delimiter sits right at prevPos, returns "" through
			// the break.
			if (fieldNo == ++cnt) {
				if (curPos < 0) {
					return str.substring(prevPos, str.length());
				}
				else if (curPos > prevPos) {
				    return str.substring(prevPos, curPos);
				}
				else {
					break;
				}
			}
			// Steps past the delimiter; a delimiter at the very end leaves no further field, so
			// field(",", 2) on "a," returns "".
			if (curPos < 0 || (curPos += delim.length()) >= str.length()) {
				break;
			}
		}
		return "";
	}

	/**
	 * Inserts the other array's text as a single value; if that text holds delimiters, transform
	 * re-parses the result.
	 */
	public void insertDA(JDynArray data, int amc, int vmc, int svmc) throws JException  {
		insert(data.getString(), amc, vmc, svmc);
	}

	public void insertDA(JDynArray data, int amc, int vmc) throws JException  {
		insertDA(data, amc, vmc, 0);
	}

	public void insertDA(JDynArray data, int amc) throws JException  {
		insertDA(data, amc, 0, 0);
	}

	public void insert(JDynArray data, int amc, int vmc, int svmc) throws JException  {
		insert(data.getString(), amc, vmc, svmc);
	}

	public void insert(JDynArray data, int amc, int vmc) throws JException  {
		insert(data, amc, vmc, 0);
	}

	public void insert(JDynArray data, int amc) throws JException  {
		insert(data, amc, 0, 0);
	}

	public void insert(String data, int amc, int vmc, int svmc) throws JException {
		transform(data, amc, vmc, svmc, inserter);
	}

	public void insert(String data, int amc, int vmc) throws JException  {
		insert(data, amc, vmc, 0);
	}

	public void insert(String data, int amc) throws JException  {
		insert(data, amc, 0, 0);
	}
	
	public int length() throws JException {
		// A compacted buffer already matches the tree, so its length is exact.
		if ((flags & DAF_COMPACTED) != 0) {
			return buf.length();
		}
		// getBranchLen counts one per vector plus the delimiters between its elements and the leaf
		// lengths, and subtracts one per nested vector, so the sum minus one is the text length
		// without compacting.
		return getBranchLen(rootIdx) - 1;
	}

	public void replaceDA(JDynArray data, int amc, int vmc, int svmc) throws JException  {
		replace(data.getString(), amc, vmc, svmc);
	}

	public void replaceDA(JDynArray data, int amc, int vmc) throws JException  {
		replace(data, amc, vmc, 0);
	}

	public void replaceDA(JDynArray data, int amc) throws JException  {
		replace(data, amc, 0, 0);
	}

	public void replace(JDynArray data, int amc, int vmc, int svmc) throws JException  {
		replace(data.getString(), amc, vmc, svmc);
	}

	public void replace(JDynArray data, int amc, int vmc) throws JException  {
		replace(data, amc, vmc, 0);
	}

	public void replace(JDynArray data, int amc) throws JException  {
		replace(data, amc, 0, 0);
	}

	public void replace(String data, int amc, int vmc, int svmc) throws JException  {
		transform(data, amc, vmc, svmc, replacer);
	}

	public void replace(String data, int amc, int vmc) throws JException  {
		replace(data, amc, vmc, 0);
	}

	public void replace(String data, int amc) throws JException  {
		replace(data, amc, 0, 0);
	}

	public String getString() throws JException {
		if ((flags & DAF_COMPACTED) == 0) {
			compact();
		}
		return buf.toString();
	}

	/**
	 * This method is equivalent to calling the getString method, except
	 * that it returns an empty String if getString fails.
	 * 
	 * @return the String that this JDynArray represents.
	 * 
	 * @see JDynArray#getString()
	 */
	public String toString() {
		try {
		    return getString();
		}
		catch (Exception except) {
			return "";
		}
	}
	
	public char charAt(int index) throws JException {
		// Compacting first makes the index refer to the current contents.
		compact();
		if (index < 0 || index >= buf.length()) {
			throw new IndexOutOfBoundsException();
		}
		return buf.charAt(index);
	}
	
	public void setCharAt(int index, char newChar) throws JException {
		compact();
		if (index < 0 || index >= buf.length()) {
			throw new IndexOutOfBoundsException();
		}
		char oldChar = buf.charAt(index);
		// A non-delimiter change keeps the index valid, since slices read their characters from
		// buf at access time.
		buf.setCharAt(index, newChar);
		// Writing or overwriting a delimiter character changes the field structure, so the index
		// must be rebuilt from buf before its next use.
		if (delimStr.indexOf(newChar) >= 0 || delimStr.indexOf(oldChar) >= 0) {
			flags &= ~DAF_INDEXED;
		}
	}

	/**
	 * Returns the one-based position of searchStr among the elements at the level chosen by amc
	 * and vmc, or a negative value when absent. Without an order the search is linear from start
	 * and a miss gives -1. With a two-letter order such as "AL", "DR" or "AN" the elements must
	 * already be sorted that way, the search is binary, and a miss gives minus the position where
	 * the value would be inserted.
	 */
	public int locate(String searchStr) throws JException {
		return doLocate(searchStr, 0, 0, 1, false, null);
	}
	
	public int locate(String searchStr, String order) throws JException {
		return doLocate(searchStr, 0, 0, 1, false, order);
	}

	public int locate(String searchStr, int amc, String order) throws JException {
		return doLocate(searchStr, amc, 0, 1, false, order);
	}
	
	public int locate(String searchStr, int amc, int vmc, String order) throws JException {
		return doLocate(searchStr, amc, vmc, 1, false, order);
	}
	
	public int locate(String searchStr, int amc, String order, int start) throws JException {
		return doLocate(searchStr, amc, 0, start, false, order);
	}
	
	public int locate(String searchStr, int amc, int vmc, String order, int start) throws JException {
		return doLocate(searchStr, amc, vmc, start, false, order);
	}
	
	public int locateIgnoreCase(String searchStr) throws JException {
		return doLocate(searchStr, 0, 0, 1, true, null);
	}
	
	public int locateIgnoreCase(String searchStr, String order) throws JException {
		return doLocate(searchStr, 0, 0, 1, true, order);
	}

	public int locateIgnoreCase(String searchStr, int amc, String order) throws JException {
		return doLocate(searchStr, amc, 0, 1, true, order);
	}
	
	public int locateIgnoreCase(String searchStr, int amc, int vmc, String order) throws JException {
		return doLocate(searchStr, amc, vmc, 1, true, order);
	}
	
	public int locateIgnoreCase(String searchStr, int amc, String order, int start) throws JException {
		return doLocate(searchStr, amc, 0, start, true, order);
	}
	
	public int locateIgnoreCase(String searchStr, int amc, int vmc, String order, int start) throws JException {
		return doLocate(searchStr, amc, vmc, start, true, order);
	}
	
	/**
	 * Only "D" in the first letter selects descending order; any other letter sorts ascending.
	 */
	private int getLocateOrder(String str) {
		char ch = Character.toUpperCase(str.charAt(0));
		return (ch == 'D')? -1 : 1;
	}
	
	/**
	 * The second letter chooses left-justified text (L), numeric (N) or right-justified text (R);
	 * any other letter gives null, which doLocate treats as an unordered search.
	 */
	private Comparator getComparator(String str, boolean ci) {
		char ch = Character.toUpperCase(str.charAt(1));
		int order = getLocateOrder(str);
		
		switch (ch) {
		case 'L':
			return new StringLeftComparator(order, ci);
		case 'N':
			return new NumericComparator(order);
		case 'R':
			return new StringRightComparator(order, ci);
		default:
			break;
		}
		
		return null;
	}
	
	private int doLocate(String searchStr, int amc, int vmc, int start, boolean ci, String type) throws JException {
		int[] tuple = buildTuple(amc, vmc, 0);
		validatePositive(tuple);
		
		Comparator cmp = null;
		boolean noOrder = false;
		
		// A blank order string means no order; a non-blank one must be exactly two characters
		// after trimming.
		if (type != null) {
			String locType = type.trim();
			if (locType.length() > 0) {
				if (locType.length() != 2) {
					JException.throwWithCode(JException.JE_INVALID_PARM);
				}
				else {
				    cmp = getComparator(locType, ci);
				}
			}
		}
		if (cmp == null) {
			cmp = new StringLeftComparator(1, ci);
			noOrder = true;
		}
		
		Object searchObj = searchStr;
		// A numeric search needs a Float key; text that is not a number is searched as 0.
		if (cmp instanceof NumericComparator) {
			try {
				searchObj = new Float(searchStr);
			}
			catch (Exception x) {
				searchObj = new Float(0.0f);
			}
		}
		
		genIndex();
		
		int level = 0;
		Object idx = rootIdx;
		
		// amc and then vmc select the vector to search; with amc of 0 the attributes themselves
		// are searched. A leaf on the way only matches position 1.
		while (level < 2 && tuple[level] != 0) {
			if (idx instanceof Vector) {
				Vector vec = (Vector) idx;
			    if (tuple[level] - 1 >= vec.size()) {
				    return -1;
			    }
			    idx = vec.elementAt(tuple[level] - 1);
			}
			else if (tuple[level] != 1) {
				return -1;
			}
			level++;
		}
		
		if (idx == null) {
			return -1;
		}
		
		// start is checked only after the path is found, so a missing path returns -1 even with an
		// invalid start.
		if (start < 1) {
			JException.throwWithCode(JException.JE_INVALID_PARM);
		}
		
		// A bare leaf is a one-element list: with start beyond it nothing is searched and -start
		// is returned, otherwise a miss in ordered mode gives -1 or -2 depending on whether the
		// value belongs before or after the leaf.
		if (idx instanceof Index) {
			if (start > 1) {
				return -start;
			}
			int compResult = cmp.compare(idx, searchObj);
			if (compResult == 0) {
				return 1;
			}
			else if (noOrder) {
				return -1;
			}
			
			if (compResult >= 0) {
				return -1;
			} 
			else {
			    return -2;
			}
		}
		
		if (noOrder) {
			return doSearch((Vector) idx, searchObj, cmp, start);
		}
		
	    return doBSearch((Vector) idx, searchObj, cmp, start);
	}
	
	private int doSearch(Vector vec, Object searchStr, Comparator cmp, int start) {
		int idx = 0;
		
		for (idx = start - 1; idx < vec.size(); idx++) {
			if (cmp.compare(vec.elementAt(idx), searchStr) == 0) {
				return idx + 1;
			}
		}
		
		return -1;
	}

	/**
	 * Maps Collections.binarySearch results to one-based positions. A hit at sublist index k is k
	 * + start. A miss returns -k - 1 for insertion index k, and subtracting start - 1 gives -(k +
	 * start), minus the one-based insertion point; with start 3 and insertion index 0 the result
	 * is -3.
	 */
	private int doBSearch(Vector vec, Object searchStr, Comparator cmp, int start) {
		List lst = vec;
		int base = 1;
		/*
		 * List is 0 based and our indexes are 1 based.  This shifting
		 * complicates the implementation somewhat.
		 */
		if (start > 1) {
			lst = vec.subList(start - 1, vec.size());
			base = start;
		}
		
		int loc = Collections.binarySearch(lst, searchStr, cmp);
		
		if (loc >= 0) {
			loc = loc + base;
		}
		else {
			loc = loc - base + 1;
		}
		return loc;
	}
	
	/**
	 * Parses buf into rootIdx in one pass. Each delimiter closes the text since the previous one
	 * as a slice, or null if empty, and idxVec holds the open vector at each level. A deeper
	 * delimiter than the previous opens the missing vectors down to its level; a shallower one
	 * files the pending text in the deepest open vector and closes the deeper vectors. The end of
	 * the buffer acts as a level-0 delimiter, so trailing text is always filed and a trailing
	 * delimiter yields a final null; e.g. "a" and "b" joined at level 1 then "c" at level 0 gives
	 * [[a,b], c].
	 */
	private void genIndex() throws JException {
		Vector[] idxVec;
		int level, idx;
		int oldLevel = 0, delimLevel = 0;
		int start = 0;
		
		if ((flags & DAF_INDEXED) == 0) {
		    try {
			    rootIdx = new Vector();
		    }
		    catch (Exception except) {
			    JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
		    }
		    
		    if (buf.length() == 0) {
			    flags |= DAF_INDEXED;
			    return;
		    }
		    
		    idxVec = new Vector[] {rootIdx, null, null};
		
		    String delimStr = new String(delims);
		    Index curIdx = null;
		
		    for (idx = 0; idx <= buf.length(); idx++) {
			    delimLevel = oldLevel;
			    if (idx < buf.length()) {
			        char curCh = buf.charAt(idx);
				    delimLevel = delimStr.indexOf(curCh);
			    }
			    else {
				    delimLevel = 0;
			    }
			    if (delimLevel != -1) {
				    if (idx != start) {
				    	try {
				    	    curIdx = new Index(start, idx - start);
				        }
				    	catch (Exception except) {
				    		JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
				    	}
				    }
				    else {
				    	curIdx = null;
				    }
				    start = idx + 1;
				    if (delimLevel < oldLevel) {
					    level = 0;
					    for (level = 0; level <= oldLevel; level++) {
						    // The deepest open vector is the first level whose next slot is null,
						    // or level 2.
						    if (level == 2 || idxVec[level + 1] == null) {
							    idxVec[level].add(curIdx);
							    break;
						    }
					    }
					    for (int newLevel = delimLevel + 1; newLevel < 3; newLevel++) {
						    idxVec[newLevel] = null;
					    }
				    }
				    else {
					    // New vectors are linked into their parent as they are opened, so the text
					    // before a deeper delimiter becomes the first element of the new vector.
					    for (level = 1; level <= delimLevel; level++) {
						    if (idxVec[level] == null) {
						    	try {
							        idxVec[level] = new Vector();
						    	}
						        catch (Exception except) {
						        	JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
						        }
							    idxVec[level - 1].add(idxVec[level]);
						    }
					    }
					    for (int l = delimLevel + 1; l < 3; l++) {
					    	idxVec[l] = null;
					    }
					    idxVec[delimLevel].add(curIdx);
				    }
				    oldLevel = delimLevel;
			    }
		    }
		    flags |= DAF_INDEXED;
		}
	}
	
	/**
	 * Rebuilds buf from the tree. Every leaf copies its text out of the old buf before buf is
	 * replaced, then is moved to its new position, so the leaves end up as slices of the new
	 * buffer.
	 */
	private void compact() throws JException {
		if ((flags & DAF_COMPACTED) == 0) {
			StringBuffer newBuf = null;
			try {
			    newBuf = new StringBuffer();
			}
			catch (Exception except) {
				JException.throwWithCode(JException.JE_OUT_OF_MEMORY);
			}
			compactLevel(rootIdx, 0, newBuf);
			flags |= DAF_COMPACTED;
			buf = newBuf;
		}
	}

	private void compactLevel(Vector vec, int level, StringBuffer destBuf) throws JException {
		int idx, start;
		Object obj;
		
		for (idx = 0; idx < vec.size(); idx++) {
			if (idx > 0) {
				// Elements are joined with this level's delimiter, and a null element still gets
				// its separators, keeping empty fields in place.
				destBuf.append(delims[level]);
			}
			
			obj = vec.elementAt(idx);
			if (obj != null) {
			    if (obj instanceof Vector) {
				    Vector newVec = (Vector) obj;
				    compactLevel(newVec, level + 1, destBuf);
			    }
			    else {
				    Index curIdx = (Index) obj;
				    start = destBuf.length();
				    curIdx.appendTo(destBuf);
				    curIdx.setPos(start, curIdx.getLength());
			    }
			}
		}
	}
	
	/**
	 * Clearing matters because the walk leaves unreached levels untouched, and delete and
	 * transform read those as null, meaning no element.
	 */
	private Object[] allocTransformVector() {
		Object[] result = (Object[]) threadVector.get();
		for (int idx = 0; idx < result.length; idx++) {
			result[idx] = null;
		}
		return result;
	}
	
	/**
	 * Positions must be -1 or more, and a position after one below 1 must be 0, so (0,2,0) and
	 * (-1,1,0) are rejected with JE_INVALID_ATTRIBUTE_NUMBER; -1 means append at that level.
	 */
	private int[] buildTuple(int amc, int vmc, int svmc) throws JException {
		int[] result = (int[]) threadTuple.get();
		
		result[0] = amc;
		result[1] = vmc;
		result[2] = svmc;
		
		for (int idx = 0; idx < result.length; idx++) {
			if (idx > 0 && result[idx - 1] < 1 && result[idx] != 0) {
				JException.throwWithCode(JException.JE_INVALID_ATTRIBUTE_NUMBER);
			}
			if (result[idx] < -1) {
				JException.throwWithCode(JException.JE_INVALID_ATTRIBUTE_NUMBER);
			}
		}
		return result;
	}

	/**
	 * Rejects -1 for operations where appending has no meaning.
	 */
	private void validatePositive(int[] tuple) throws JException {
		for (int idx = 0; idx < tuple.length; idx++) {
			if (tuple[idx] < 0) {
				JException.throwWithCode(JException.JE_INVALID_ATTRIBUTE_NUMBER);
			}
		}
	}
	
	/**
	 * Shared body of insert and replace. It records the node at each level on the way down, then
	 * climbs up building the new value: dataObj starts as the new leaf, is placed in the node of
	 * each level, and that node becomes dataObj for the level above. trans acts only at the
	 * deepest position, and replacer writes each changed child back into its parent.
	 */
	private void transform(String data, int amc, int vmc, int svmc, Transform trans) throws JException {
		int[] tuple = buildTuple(amc, vmc, svmc);
		int upperBound = tuple.length - 1;
		Object[] levels = allocTransformVector();
		// Empty data is stored as null, the same form genIndex gives an empty field.
		Object dataObj = (data.length() > 0)? new Index(data) : null;
		
		// Trailing zero positions are removed, so (3,0,0) works at the attribute level only. A
		// tuple of all zeros stops at 0.
		for (; upperBound > 0 && tuple[upperBound] == 0; upperBound--) {
			/*
			 * We adjust the determined tuple length to account for trailing
			 * zeroes.
			 */
		}
		
		/*
		 * The check below ensures that upperBound is never less than 0.
		 */
		if (upperBound < 0) {
			upperBound++;
		}
		
		// All positions zero replaces the whole content with data.
		if (upperBound == 0 && tuple[upperBound] == 0) {
			assign(data);
			return;
		}
		
		genIndex();
		
		int levelIdx, attrib;
		Vector prevLevel;
		
		levels[0] = rootIdx;
		for (levelIdx = 0; levelIdx < upperBound; levelIdx++) {
			attrib = tuple[levelIdx];
			if (attrib > 0) {
				attrib--;
				prevLevel = null;
				if (levels[levelIdx] != null && (levels[levelIdx] instanceof Vector)) {
					prevLevel = (Vector) levels[levelIdx];
				}
				if (prevLevel != null) {
				    if (prevLevel.size() > attrib) {
				        levels[levelIdx + 1] = prevLevel.elementAt(attrib);
				    }
				}
				else if (attrib == 0) {
					// A single value stands for the first element of the next level.
					levels[levelIdx + 1] = levels[levelIdx];
				}
			}
		}
		
		for (levelIdx = upperBound; levelIdx >= 0; levelIdx--) {
			attrib = tuple[levelIdx];
			if (levels[levelIdx] == null) {
				// No element exists here; position 1 of a missing element is the element itself,
				// so a leaf moves up unchanged, otherwise a new vector is built with dataObj at
				// the position, padded with nulls.
				if (attrib < 2 && (dataObj == null || (dataObj instanceof Index))) {
					continue;
				}
				else {
					Vector newVec = new Vector(attrib);
					if (levelIdx == upperBound) {
				        trans.transform(newVec, dataObj, attrib - 1);
					}
					else {
						replacer.transform(newVec, dataObj, attrib - 1);
					}
					dataObj = newVec;
				}
			}
			else if (levels[levelIdx] instanceof Index) {
				if (attrib == 0) {
					if (dataObj == null || (dataObj instanceof Index)) {
						continue;
					}
					else {
						attrib = 1;
					}
				}
				// A position of -1 on a bare leaf turns it into a two-element vector, existing
				// leaf first.
				if (attrib < 0) {
					Vector newVec = new Vector(2);
					newVec.add(levels[levelIdx]);
					newVec.add(dataObj);
					dataObj = newVec;
					flags &= ~DAF_COMPACTED;
				}
				else {
					// Replacing position 1 of a leaf with a leaf replaces it whole, so the new
					// value moves up as it is.
					if (attrib == 1) {
						if (dataObj != null && (dataObj instanceof Index) && trans instanceof Replacer) {
							continue;
						}
					}
					// The existing leaf becomes element 1 of a new vector; e.g. replace("x", 2, 2)
					// on "a" and "b" joined at level 0 gives [b, x] at attribute 2.
					Vector newVec = new Vector(attrib);
					newVec.add(levels[levelIdx]);
					if (levelIdx == upperBound) {
				        trans.transform(newVec, dataObj, attrib - 1);
					}
					else {
						replacer.transform(newVec, dataObj, attrib - 1);
					}
					dataObj = newVec;
				}
			}
			else {
				Vector vec = null;
				if (levels[levelIdx] != null && (levels[levelIdx] instanceof Vector)) {
					vec = (Vector) levels[levelIdx];
				}
				if (attrib == 0) {
					if (dataObj == null || (dataObj instanceof Index)) {
						continue;
					}
					else {
						vec.clear();
						vec.add(dataObj);
						dataObj = vec;
					    flags &= ~DAF_COMPACTED;
					}
				}
				// A position of -1 appends to the existing vector.
				if (attrib < 0) {
					vec.add(dataObj);
					dataObj = vec;
					flags &= ~DAF_COMPACTED;
				}
				else {
					if (attrib == 1) {
						// At a nested level, position 1 of a vector that is empty or holds one
						// leaf or null is replaced by the new leaf as a whole rather than edited.
						if (levelIdx > 0) {
						    if (dataObj == null || (dataObj instanceof Index)) {
							    if (vec.size() < 1 || (vec.size() < 2 && (vec.elementAt(0) == null || (vec.elementAt(0) instanceof Index)))) {
							        continue;
							    }
						    }
					    }
					}
					if (levelIdx == upperBound) {
				        trans.transform(vec, dataObj, attrib - 1);
					}
					else {
						replacer.transform(vec, dataObj, attrib - 1);
					}
					dataObj = vec;
				}
			}
			// A vector left with one leaf or null is stored as that element, keeping the one-value
			// form genIndex produces.
			if (dataObj != null && (dataObj instanceof Vector)) {
				Vector vec = (Vector) dataObj;
				if (vec.size() == 1 && (vec.elementAt(0) == null || (vec.elementAt(0) instanceof Index))) {
					dataObj = vec.elementAt(0);
				}
			}
		}
		
		boolean delimsFound = false;
		int delimIdx;
		
		// A value containing any tree delimiter changes the structure beyond the single leaf just
		// stored, so the text is rebuilt and the tree dropped, to be re-parsed from buf on the
		// next positional call.
		for (delimIdx = 0; delimIdx < delims.length; delimIdx++) {
			if (data.indexOf(delims[delimIdx]) >= 0) {
				/*
				 * Since the data has one or more delimeters we must compact the
				 * data and discard the index.
				 */
				delimsFound = true;
				break;
			}
		}
		
		if (delimsFound) {
    		flags &= ~DAF_COMPACTED;
    		compact();
    		flags &= ~DAF_INDEXED;
		}
	}
	
	/**
	 * Returns the text length of a subtree plus one, without building the text.
	 */
	private int getBranchLen(Vector idxVec) {
		// one for the vector, plus one delimiter between each two of its elements
		int len = Math.max(idxVec.size(), 1);
		
		for (int idx = 0; idx < idxVec.size(); idx++) {
			Object obj = idxVec.elementAt(idx);
			if (obj != null) {
				if (obj instanceof Vector) {
					Vector vec = (Vector) obj;
					len += getBranchLen(vec);
					len--;
				}
				else {
					Index curIdx = (Index) obj;
					len += curIdx.getLength();
				}
			}
		}
		
		return len;
	}

	/**
	 * Writes a subtree as text like compactLevel but leaves leaf positions untouched; level is the
	 * level of obj, so a vector's elements are joined with delims[level], and a leaf ignores it.
	 */
	private void getBranch(Object obj, int level, StringBuffer destBuf) throws JException {
		if (obj instanceof Index) {
			Index idx = (Index) obj;
			idx.appendTo(destBuf);
		}
		else {
		    Vector vec = (Vector) obj;
		    Object newObj = null;
	        int idx;
	        
	        for (idx = 0; idx < vec.size(); idx++) {
		        newObj = vec.elementAt(idx);
		        if (newObj != null) {
			        getBranch(newObj, level + 1, destBuf);
		        }
		        if (idx != vec.size() - 1) {
			        destBuf.append(delims[level]);
		        }
	        }
		}
	}
	
	/**
	 * Returns a copy of this JDynArray, or null if the copy fails.
	 */
	public Object clone() {
		try {
		    return new JDynArray(this);
		}
		catch (Exception except) {
			return null;
		}
	}

	/**
	 * Reads a JDynArray from its String form.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// No tree is sent; an empty unindexed vector makes the first positional call parse the
		// text.
		String str = (String) in.readObject();
		buf = new StringBuffer(str);
		rootIdx = new Vector();
		flags = DAF_COMPACTED;
	}

	/**
	 * Writes a JDynArray as its String form.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		try {
			compact();
			out.writeObject(buf.toString());
		}
		catch (JException except) {
			// A failed compact is written as an empty array.
			out.writeObject("");
		}
	}
	
	/**
	 * Copies the shape of src into dst; new Index objects belong to this array, so they slice this
	 * buf with the source's start and len, which match because assign copied the compacted text.
	 */
	private void cloneVector(Vector src, Vector dst) {
		dst.setSize(src.size());
		Object obj;
		
		for (int idx = 0; idx < src.size(); idx++) {
			obj = src.elementAt(idx);
			if (obj != null) {
				if (obj instanceof Vector) {
					Vector newVec = new Vector();
					cloneVector((Vector) obj, newVec);
					dst.setElementAt(newVec, idx);
				}
				else {
					Index srcIdx = (Index) obj;
					Index dstIdx = new Index(srcIdx.start, srcIdx.len);
					dst.setElementAt(dstIdx, idx);
				}
			}
		}
	}
}
