package io.pelrinex.android.java_websocket.handshake;

import java.util.Iterator;

/**
 * The interface for HandshakeData implementations.
 * 
 */
public interface Handshakedata {

	/**
	 * Iterate through all field names available by this handshake.
	 * 
	 * @return an Iterator&lt;String&gt; to access all fields
	 */
	Iterator<String> iterateHttpFields();

	/**
	 * Getter for the value associated with the given fieldname
	 * 
	 * @param name
	 *            the name of the field to get the value from
	 * @return the value of the field name
	 */
	String getFieldValue( String name );

	/**
	 * Return true, if a field with the given name has been set.
	 * 
	 * @param name
	 *            the name of the field
	 * @return true, if a corresponding field has been found.
	 */
	boolean hasFieldValue( String name );

	/**
	 * Return the HTTP-Body, an additional field, which is not part of the http
	 * header.
	 * 
	 * @return the content of the http body.
	 */
	byte[] getContent();
}
