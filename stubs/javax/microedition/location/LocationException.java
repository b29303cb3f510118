// A stand-in for the handset's GPS (JSR-179), not the real API: see LocationProvider.
package javax.microedition.location;

public class LocationException extends Exception
{
	public LocationException(String aMessage)
	{
		super(aMessage);
	}
}
