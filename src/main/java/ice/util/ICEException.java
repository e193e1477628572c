package ice.util;

public class ICEException extends Exception {

	public ICEException() {
	}

	public ICEException(String message) {
		super(message);
	}
}
