// A stand-in for the handset's GPS (JSR-179), not the real API: see LocationProvider.
package javax.microedition.location;

public class QualifiedCoordinates
{
	QualifiedCoordinates(double aLatitude, double aLongitude, float aHorizontalAccuracy)
	{
		iLatitude = aLatitude;
		iLongitude = aLongitude;
		iHorizontalAccuracy = aHorizontalAccuracy;
	}

	public double getLatitude()
	{
		return iLatitude;
	}

	public double getLongitude()
	{
		return iLongitude;
	}

	// In metres.
	public float getHorizontalAccuracy()
	{
		return iHorizontalAccuracy;
	}

	private double iLatitude;
	private double iLongitude;
	private float iHorizontalAccuracy;
}
