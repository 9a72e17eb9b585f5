/*
 * Property-bag message that stores its runtime simple class name under ClassIdentifier, so the
 * converter can rebuild the same subclass.
 */
package jalredor;

public class FTMessage extends FTProperties {

	public static final String ClassIdentifierProperty = "ClassIdentifier";
	
	
	public FTMessage() {
		setClassIdentifier(this.getClass().getSimpleName());
	}

	public String getClassIdentifier() {
		return getPropertyString(ClassIdentifierProperty);
	}

	public void setClassIdentifier(String classIdentifier) {
		setProperty(ClassIdentifierProperty, classIdentifier);
	}
}
