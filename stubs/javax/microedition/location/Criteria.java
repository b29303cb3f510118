// A stand-in for the handset's GPS (JSR-179), not the real API: see LocationProvider.
package javax.microedition.location;

public class Criteria
{
	// In metres: LocationProvider.getInstance gives a provider only if one of its fixes is as good.
	public void setHorizontalAccuracy(int aAccuracy)
	{
		iHorizontalAccuracy = aAccuracy;
	}

	int iHorizontalAccuracy;
}
