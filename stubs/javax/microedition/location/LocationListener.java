// A stand-in for the handset's GPS (JSR-179), not the real API: see LocationProvider.
package javax.microedition.location;

public interface LocationListener
{
	void locationUpdated(LocationProvider aProvider, Location aLocation);

	void providerStateChanged(LocationProvider aProvider, int aNewState);
}
