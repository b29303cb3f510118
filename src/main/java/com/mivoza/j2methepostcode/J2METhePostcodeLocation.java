package com.mivoza.j2methepostcode;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

//
// A class to handle all the location related stuff
public class J2METhePostcodeLocation implements LocationListener
{
	/**
	 * Keeps the MIDlet so that each fix can be passed back to it.
	 */
	public J2METhePostcodeLocation(J2METhePostcodeMidlet aOwningMidlet)
	{
		iOwningMidlet = aOwningMidlet;
	}

	// From LocationListener
	public void locationUpdated(LocationProvider provider, Location aLocation)
	{
		iOwningMidlet.locationUpdated(aLocation);
	}

	// From LocationListener
	public void providerStateChanged(LocationProvider provider, int state)
	{
	}
	
	// Start getting location info
	public void getLocation() throws LocationException
	{
		Criteria criteria = new Criteria();
		criteria.setHorizontalAccuracy(J2METhePostcodeMidlet.LOCATION_ACCURACY_THRESHOLD);
		iLocationProvider = LocationProvider.getInstance(criteria);
		// null when the handset has providers but none can meet the criteria.
		if(iLocationProvider == null)
		{
			throw new LocationException("No location provider meets the criteria");
		}
		// Ask for an update every second; -1 takes the default timeout and maximum age.
		iLocationProvider.setLocationListener(this, 1, -1, -1);
	}
	
	// Stop the location process
	public void stop()
	{
		// Only valid after getLocation has succeeded, since it sets iLocationProvider.
		iLocationProvider.setLocationListener(null, -1, -1, -1);
	}
	
	private J2METhePostcodeMidlet iOwningMidlet;
	private LocationProvider iLocationProvider;
};
