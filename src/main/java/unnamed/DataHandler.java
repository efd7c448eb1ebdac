package unnamed;

public interface DataHandler {

	void onData(byte[] bytes);
	void disconnect();

}
