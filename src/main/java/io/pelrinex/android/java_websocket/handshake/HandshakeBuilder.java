package io.pelrinex.android.java_websocket.handshake;

/**
 * The interface for HandshakeData builders.<br>
 * <br>
 * Implementations of this interface allow setting the content and the fields of a handshake.
 * 
 */
public interface HandshakeBuilder extends Handshakedata {

	/**
	 * Sets the HTTP body returned by getContent; it is kept apart from the header fields.
	 */
	public void setContent( byte[] content );

	/**
	 * Add a key-value binding to this handshake<br>
	 * 
	 * @param key
	 *            the name of the field to add
	 * @param value
	 *            the value to associate with the key
	 */
	public void put( String key, String value );
}
