// Stand-in for the Play billing helper's result (the billing service is not on this machine).
package syronor.hitpoint.seven.iab;

public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return this.response;
	}

	public String getMessage() {
		return this.message;
	}

	public boolean isSuccess() {
		return this.response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + this.message;
	}
}
