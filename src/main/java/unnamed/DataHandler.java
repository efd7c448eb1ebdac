/*
 * Declares a sink for outgoing bytes that can also disconnect.
 */
package unnamed;

public interface DataHandler {

	void sendBytes(byte[] bytes);
	void disconnect();

}
