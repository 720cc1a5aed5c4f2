package com.dalrovex.core.utils.json;

import java.io.StringWriter;

/**
 * A JSONStringer is a JSONWriter that produces a string.
 */
public class JSONStringer extends JSONWriter
{
	/**
	 * Make a fresh JSONStringer. It can be used to build one JSON text.
	 */
	public JSONStringer()
	{
		super(new StringWriter());
	}

	/**
	 * Return the JSON text. This method is used to obtain the product of the JSONStringer instance. It will return <code>null</code> if there
	 * was a problem in the construction of the JSON text (such as the calls to <code>array</code> were not properly balanced with calls to
	 * <code>endArray</code>).
	 * 
	 * @return The JSON text.
	 */
	@Override
	public String toString()
	{
		// Mode 'd' means the top-level value is complete; any other mode returns null, including
		// on a stringer that has written nothing yet.
		return this.mode == 'd' ? this.writer.toString() : null;
	}
}
