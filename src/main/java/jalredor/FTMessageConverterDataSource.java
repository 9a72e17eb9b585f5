/*
 * Supplies an empty message for a class identifier, or null to defer.
 */
package jalredor;

public interface FTMessageConverterDataSource {
	FTMessage createMessageForClassIdentifier(String classIdentifier);
}
