/*
 * Response message with StatusCode and StatusMessage kept as properties; an absent status code
 * reads as 0, never null.
 */
package jalredor;

public class FTResponse extends FTMessage {

	public Integer getStatusCode() {
		return getPropertyInt("StatusCode");
	}

	public void setStatusCode(Integer statusCode) {
		setPropertyInt("StatusCode", statusCode);
	}

	public String getStatusMessage() {
		return getPropertyString("StatusMessage");
	}

	public void setStatusMessage(String statusMessage) {
		setPropertyString("StatusMessage", statusMessage);
	}
}
