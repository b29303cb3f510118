// A stand-in for the handset's GPS (JSR-179), not the real API: see LocationProvider.
package javax.microedition.location;

public class Criteria
{
	// The stand-in hands on the fixes of its file whatever accuracy is asked for.
	public void setHorizontalAccuracy(int aAccuracy)
	{
	}
}
