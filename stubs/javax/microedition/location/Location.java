// A stand-in for the handset's GPS (JSR-179), not the real API: see LocationProvider.
package javax.microedition.location;

public class Location
{
	Location(QualifiedCoordinates aCoordinates)
	{
		iCoordinates = aCoordinates;
	}

	// Null while the GPS has no coordinates yet.
	public QualifiedCoordinates getQualifiedCoordinates()
	{
		return iCoordinates;
	}

	private QualifiedCoordinates iCoordinates;
}
