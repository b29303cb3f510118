// A stand-in for the handset's GPS (JSR-179), not the real API. Its fixes come from the text file
// that the system property location.fixes names, one a line: "latitude longitude accuracy", the
// accuracy in metres, or "-" for a reading that has no coordinates yet. With no file named, or one
// that can't be read, the GPS is out of service. When none of the file's fixes is as accurate as
// the criteria ask, getInstance gives null, as the API does when no provider meets them.
package javax.microedition.location;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class LocationProvider implements Runnable
{
	private LocationProvider(List<String> aLines)
	{
		iLines = aLines;
	}

	public static LocationProvider getInstance(Criteria aCriteria) throws LocationException
	{
		String fileName = System.getProperty("location.fixes");
		try
		{
			List<String> lines = Files.readAllLines(Paths.get(fileName));
			lines.get(0); // an empty file has no fix either
			for(String line : lines)
			{
				QualifiedCoordinates coordinates = parse(line);
				if(coordinates != null
					&& coordinates.getHorizontalAccuracy() <= aCriteria.iHorizontalAccuracy)
				{
					return new LocationProvider(lines);
				}
			}
			return null;
		}
		catch(Exception err)
		{
			throw new LocationException("GPS out of service, no fixes in " + fileName);
		}
	}

	// Hands the listener the next fix every aInterval seconds on a thread of its own, the last one
	// again once the file is used up. A null listener stops it.
	public synchronized void setLocationListener(LocationListener aListener, int aInterval,
		int aTimeout, int aMaxAge)
	{
		iListener = aListener;
		iThread = null;
		if(aListener != null)
		{
			iInterval = aInterval;
			iThread = new Thread(this);
			iThread.start();
		}
	}

	public void run()
	{
		for(int next = 0; ; ++next)
		{
			LocationListener listener;
			try
			{
				Thread.sleep(iInterval * 1000L);
			}
			catch(InterruptedException err)
			{
			}
			synchronized(this)
			{
				if(iThread != Thread.currentThread())
				{
					return;
				}
				listener = iListener;
			}
			listener.locationUpdated(this,
				new Location(parse(iLines.get(Math.min(next, iLines.size() - 1)))));
		}
	}

	// The coordinates of a line of the file, null for "-".
	private static QualifiedCoordinates parse(String aLine)
	{
		String[] fix = aLine.trim().split("\\s+");
		return fix[0].equals("-") ? null : new QualifiedCoordinates(Double.parseDouble(fix[0]),
			Double.parseDouble(fix[1]), Float.parseFloat(fix[2]));
	}

	private List<String> iLines;
	private LocationListener iListener;
	private int iInterval;
	private Thread iThread;
}
