/*
 * Sends one postcode submission (email, coordinates and both postcode halves) to the web service
 * on its own thread, then reports the outcome to the owning midlet through SubmissionSucceeded or
 * SubmissionFailed. run calls SubmitPostcode, which builds the request URL with URLEncode, checks
 * the HTTP status and the body, and turns problems into IOException or IllegalArgumentException.
 * The connection and stream are held in fields so that cancel(), called from the midlet's exit
 * path on another thread, can close them and stop the failure callback for IO errors.
 */
package com.mivoza.j2methepostcode;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

//
// Thread to submit the postcode to FreeThePostcode.org
public class PostcodeSubmissionThread extends Thread
{
	public PostcodeSubmissionThread(J2METhePostcodeMidlet aOwningMidlet,
			double aLatitude, double aLongitude, String aPostcodeMajor,
			String aPostcodeMinor, String aEmailAddr)
	{
		iOwningMidlet = aOwningMidlet;
		iLatitude = aLatitude;
		iLongitude = aLongitude;
		iPostcodeMajor = aPostcodeMajor;
		iPostcodeMinor = aPostcodeMinor;
		iEmailAddr = aEmailAddr;
		iHttpConn = null;
		iInputStream = null;
		iCancel = false;
	}

	/**
	 * Escapes every character except ASCII letters and digits as a percent sign followed by
	 * lowercase hex; null in gives null out.
	 */
	public static String URLEncode(String s)
	{
		if (s == null)
		{
			return null;
		}
		StringBuffer tmp = new StringBuffer();
		try
		{
			int index = 0;
			// There is no length check: charAt throws past the last character, and the catch below
			// ends the loop with the buffer so far.
			while (true)
			{
				int ch = s.charAt(index++);
				if ((ch < '0' || ch > '9') && (ch < 'A' || ch > 'Z')
						&& (ch < 'a' || ch > 'z'))
				{
					// Push all non-alphanumeric characters into the stream as
					// encoded
					tmp.append("%");
					// Pads single hex digits, so a tab (0x09) becomes %09 while a space (0x20)
					// becomes %20.
					if (ch <= 0x0f)
						tmp.append("0");
					tmp.append(Integer.toHexString(ch));
				}
				else
				{
					// Alphanumeric characters go into the stream unencoded
					tmp.append((char) ch);
				}
			}
		}
		catch (Exception e)
		{ // End of String reached
		}
		return tmp.toString();
	}

	public void run()
	{
		try
		{
			SubmitPostcode();
			iOwningMidlet.SubmissionSucceeded();
		}
		catch(IOException err)
		{
			// Once cancel() has set the flag, the midlet gets no callback after it has begun to
			// exit.
			if(!iCancel)
			{
				try
				{
					if(iInputStream != null)
					{
						iInputStream.close();
					}
					if(iHttpConn != null)
					{
						iHttpConn.close();
					}
				}
				catch(IOException closeErr)
				{
				}
				iOwningMidlet.SubmissionFailed(err.getMessage());
			}
		}
		catch(IllegalArgumentException argErr)
		{
			try
			{
				if (iInputStream != null)
				{
					iInputStream.close();
				}
				if (iHttpConn != null)
				{
					iHttpConn.close();
				}
			}
			catch (IOException closeErr)
			{
			}
			iOwningMidlet.SubmissionFailed(argErr.getMessage());
		}
		catch(SecurityException secErr)
		{
			// The network connection was not permitted; SubmitPostcode has closed what it opened.
			iOwningMidlet.SubmissionFailed(secErr.getMessage());
		}
	}
	
	private void SubmitPostcode() throws IOException,
		IllegalArgumentException
	{
		try
		{
			// Construct the request URL
			String url = "http://www.freethepostcode.org/submit?";
			url += "email=" + URLEncode(iEmailAddr);
			// Coordinates go in unencoded, using Java's double-to-string form such as 51.507457.
			url += "&lat=" + iLatitude + "&lon=" + iLongitude;
			url += "&postcode1=" +
				URLEncode(iPostcodeMajor);
			url += "&postcode2=" +
				URLEncode(iPostcodeMinor);

			// Connector.open can return a non-HTTP connection; the cast then fails and is reported
			// as IllegalArgumentException below.
			iHttpConn = (HttpConnection)Connector.open(url);

			// Custom header to identify ourselves
			iHttpConn.setRequestProperty("User-Agent",
				"J2METhePostcode/" +
				iOwningMidlet.getAppProperty("MIDlet-Version") +
				" Profile/MIDP-2.0 Configuration/CLDC-1.0");

			int retCode = iHttpConn.getResponseCode();
			if(retCode == HttpConnection.HTTP_OK)
			{
				iInputStream = iHttpConn.openInputStream();
				
				// Get the body length
				int len = (int)iHttpConn.getLength();
				String response = "";
				// If the length is specified, read that many bytes, otherwise
				// keep going until the end of the stream is reached.
				if (len > 0)
				{
					int actual = 0;
					int bytesread = 0;
					byte[] data = new byte[len];

					// Stops when len bytes are in or the stream ends early, so response may hold
					// fewer than len bytes.
					while(bytesread != len && actual != -1)
					{
						actual = iInputStream.read(data, bytesread,
							len - bytesread);
						if(actual != -1)
						{
							bytesread += actual;
						}
					}
					response = new String(data, 0, bytesread);
				}
				else
				{
					// Just read whatever's available.
					int ch = -1;
					// With no Content-Length (len of -1 or 0), bytes are read one at a time and
					// each is widened to a char.
					while((ch = iInputStream.read()) != -1)
					{
						response += (char)ch;
					} 
				}
				
				// A 200 reply counts as success only if its body contains "Thanks"; anything else
				// is a failed submission.
				if(response.indexOf("Thanks") == -1)
				{
					throw new IllegalArgumentException(
						"There was a problem with your submission");
				}
			}
			else
			{
				throw new IOException("HTTP response code: " +
					retCode);
			}
		}
		catch(ClassCastException e)
		{
			throw new IllegalArgumentException("Not an HTTP URL");
		}
		finally
		{
			if(iInputStream != null)
			{
				iInputStream.close();
			}
			if(iHttpConn != null)
			{
				iHttpConn.close();
			}
		}
	}

	/**
	 * Sets the flag before closing, so an IOException this closing causes in run is already marked
	 * as cancelled.
	 */
	public void cancel()
	{
	    try
	    {
		iCancel = true;
		if(iInputStream != null)
		{
		    iInputStream.close();
		}
		if(iHttpConn != null)
		{
		    iHttpConn.close();
		}
	    }
	    catch(IOException closeErr)
	    {
	    }
	}

	private J2METhePostcodeMidlet iOwningMidlet;
	private double iLatitude;
	private double iLongitude;
	private String iPostcodeMajor;
	private String iPostcodeMinor;
	private String iEmailAddr;

	private HttpConnection iHttpConn;
	private InputStream iInputStream;
	/**
	 * Written by cancel() on the midlet's thread and read by run on this one.
	 */
	private boolean iCancel;
};
