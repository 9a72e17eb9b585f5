/*
 * Request message that also carries a response, a caller context and a converter data source in
 * plain fields, outside the property map, so the converter neither writes nor reads them.
 */
package jalredor;

public class FTRequest extends FTMessage {

	private FTResponse _response;
	private Object _context;
	private FTMessageConverterDataSource _messageConverterDataSource;

	public FTMessageConverterDataSource getMessageConverterDataSource() {
		return _messageConverterDataSource;
	}

	public void setMessageConverterDataSource(
			FTMessageConverterDataSource messageConverterDataSource) {
		_messageConverterDataSource = messageConverterDataSource;
	}

	public FTResponse getResponse() {
		return _response;
	}

	public void setResponse(FTResponse response) {
		_response = response;
	}

	public Object getContext() {
		return _context;
	}

	public void setContext(Object context) {
		_context = context;
	}
}
