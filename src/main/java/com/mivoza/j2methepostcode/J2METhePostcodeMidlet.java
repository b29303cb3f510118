package com.mivoza.j2methepostcode;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.QualifiedCoordinates;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

//
// Main MIDlet class.
public class J2METhePostcodeMidlet extends MIDlet implements
	CommandListener, ItemStateListener
{
	protected void destroyApp(boolean arg0)
		throws MIDletStateChangeException
	{
	}

	protected void pauseApp()
	{
	}
	
	/**
	 * Loading a JSR-179 class shows whether the handset has the location API. Any failure to load
	 * counts as absent.
	 */
	protected boolean CheckForLocationJSR()
	{
		boolean jsrPresent = false;
		try
		{
			Class.forName("javax.microedition.location.Location");
			jsrPresent = true;
		}
		catch(Exception err)
		{
		}

		return jsrPresent;
	}

	protected void startApp() throws MIDletStateChangeException
	{
		// The check must come before Init, which creates J2METhePostcodeLocation and so needs the
		// location classes.
		if(CheckForLocationJSR())
		{
			Init();
		}
		else // no support for location in the handset
		{
			// Error screen
			Image alertImg;
			try
			{
				alertImg = Image.createImage("/AppIcon.png");
			}
			catch(Exception err)
			{
				// If the icon is missing, the alert is still shown, just without an image.
				alertImg = null;
			}
			Alert alertBox = new Alert("J2METhePostcode",
				"Sorry, J2METhePostcode only works on phones with"
				+ " built-in GPS.\n\n(Technically ones with support"
				+ " for JSR-179)", alertImg, AlertType.ERROR);
			try
			{
				alertBox.setTimeout(Alert.FOREVER);
			}
			catch(Exception err)
			{
			};
			// This alert is not iForm, so commandAction handles its Exit in the final else branch.
			iExitCommand = new Command("Exit", Command.EXIT, 1);
			alertBox.addCommand(iExitCommand);
			alertBox.setCommandListener(this);

			iDisplay = Display.getDisplay(this);
			iDisplay.setCurrent(alertBox);
		}
	}

	/**
	 * Also called for "Another?". Building a new form drops the old text fields and commands.
	 * iDotCount keeps its value.
	 */
	private void Init()
	{
		iLocation = new J2METhePostcodeLocation(this);
		
		iStringItem = new StringItem("", "Help the FreeThePostcode.org"
			+ " project by collecting new postcode locations."
			+ "\n\nChoose next to start searching for a GPS fix...");
		iForm = new Form("J2METhePostcode", new Item[] {iStringItem});

		iExitCommand = new Command("Exit", Command.EXIT, 1);
		iNextCommand = new Command("Next", Command.OK, 2);
		iForm.addCommand(iExitCommand);
		iForm.addCommand(iNextCommand);
		iForm.setCommandListener(this);

		iDisplay = Display.getDisplay(this);
		iDisplay.setCurrent(iForm);
	}
	
	// Respond to user hitting the buttons
	public void commandAction(Command aCommand, Displayable aDisplayable)
	{
		if(aDisplayable == iForm)
		{
			if(aCommand == iExitCommand)
			{
				exitMIDlet();
			}
			else if(aCommand == iNextCommand)
			{
				iStringItem.setText("Getting location");
				try
				{
					iLocation.getLocation();
				}
				catch(LocationException aErr)
				{
					iStringItem.setText("Location exception.  If this"
							+ " happens repeatedly, please let me know at"
							+ " feedback@example.com");
				}
				// Removing Next means a fix search can only be started once per form.
				iForm.removeCommand(iNextCommand);
			}
			else if(aCommand == iSubmitCommand)
			{
				// Remove all the fields
				iForm.deleteAll();
				// deleteAll also removed the status item, so it is put back. The postcode and
				// email TextFields can still be read after removal.
				iForm.append(iStringItem);
				iStringItem.setText("Submitting postcode...");
				iForm.removeCommand(iSubmitCommand);
			        try
			        {
				        // Create the store if needed. A failure here is ignored and the submission
				        // still goes ahead.
				        RecordStore recordStore = RecordStore.openRecordStore("RememberedFields", true);
                                        byte[] emailBytes = iEmailAddr.getString().getBytes();

        			// Remember the email address
				try
				{
				    recordStore.setRecord(RECORD_ID_EMAIL_ADDR, emailBytes, 0, emailBytes.length);
				}
			        catch(InvalidRecordIDException iride)
			        {
			            // setRecord fails before the first save. The first record added to a new
			            // store gets ID 1, which matches RECORD_ID_EMAIL_ADDR.
			            recordStore.addRecord(emailBytes, 0, emailBytes.length);
			        }
			        recordStore.closeRecordStore();
			    }
			    catch(Exception err)
			    {
			    }
				
				// Field values are copied now, so later edits don't affect this submission.
				iSubmitThread =
					new PostcodeSubmissionThread(this, iLatitude,
						iLongitude, iPostcodeMajor.getString(),
						iPostcodeMinor.getString(),
						iEmailAddr.getString());
				iSubmitThread.start();
			}
			else if(aCommand == iAgainCommand)
			{
			    Init();
			}
		}
		else
		{
			if(aCommand == iExitCommand)
			{
				exitMIDlet();
			}
		}
	}
	
	// Notification of change of item values
	public void itemStateChanged(Item aItem)
	{
		if(aItem == iPostcodeMajor ||
			aItem == iPostcodeMinor ||
			aItem == iEmailAddr)
		{
			// Submit is offered only when both postcode halves are non-empty and the email
			// contains '@'. Once added, it stays even if a field is later cleared.
			if(iPostcodeMajor.getString().length() > 0 &&
				iPostcodeMinor.getString().length() > 0 &&
				iEmailAddr.getString().length() > 0 &&
				iEmailAddr.getString().indexOf("@") != -1)
			{
				// Add the next step command
				// Removing first keeps a single Submit on the form however many edits pass the
				// check. The host's removeCommand fails on null, so only once there is one.
				if(iSubmitCommand != null)
				{
					iForm.removeCommand(iSubmitCommand);
				}
				iSubmitCommand = new Command("Submit", Command.OK, 2);
				iForm.addCommand(iSubmitCommand);
			}
		}
	}
	
	// Tell the system that we're finished
	public void exitMIDlet()
	{
	    // Read once, as the submission thread clears the field when it finishes.
	    PostcodeSubmissionThread submitThread = iSubmitThread;
	    if(submitThread != null)
	    {
		// Closes the connection. The cancel flag stops an IOException from calling
		// SubmissionFailed.
		submitThread.cancel();
	    }
	    iDisplay.setCurrent(null);
	    notifyDestroyed();
	}
	
	// New location details
	public void locationUpdated(Location aLocation)
	{
		QualifiedCoordinates c = aLocation.getQualifiedCoordinates();
		// No coordinates yet while the GPS starts, so show progress dots that cycle 0, 1, 2, 3,
		// 0...
		if(c == null)
		{
			// Waiting for the GPS to get started
			iStringItem.setText("Getting location");
			for(int i = 0; i < iDotCount; ++i)
			{
				iStringItem.setText(iStringItem.getText() + ".");
			}
			++iDotCount;
			if(iDotCount > MAX_DOT_COUNT)
			{
				iDotCount = 0;
			}
		}
		else
		{
			// Round the values
			double latitude = Math.floor((c.getLatitude() *
				GPS_ACCURACY_FACTOR) + 0.5);
			// Rounds to six decimal places, e.g. 51.5074567 * 1000000 + 0.5 = 51507457.2, which
			// floors to 51507457 and gives 51.507457. Unlike an int cast, floor also rounds
			// negative values the right way.
			latitude = latitude / GPS_ACCURACY_FACTOR;
			double longitude = Math.floor((c.getLongitude() *
				GPS_ACCURACY_FACTOR) + 0.5);
			longitude = longitude / GPS_ACCURACY_FACTOR;
			
			String positionInfo = "Latitude: " + latitude;
			positionInfo += "\nLongitude: " + longitude;
			positionInfo += "\nAccuracy: " + c.getHorizontalAccuracy();
			
			// Fields appear only at 50 m or better. Otherwise updates keep coming and the text is
			// refreshed.
			if(c.getHorizontalAccuracy() <= LOCATION_ACCURACY_THRESHOLD)
			{
				String emailAddr = "";

				// Retrieve the remembered email address
			        try
			        {
				    // false: never create the store here. A missing store or record leaves the
				    // email empty.
				    RecordStore recordStore = RecordStore.openRecordStore("RememberedFields", false);
				    byte[] record = recordStore.getRecord(RECORD_ID_EMAIL_ADDR);
				    emailAddr = new String(record, 0, record.length);
				    recordStore.closeRecordStore();
			        }
			        catch(Exception fsErr)
			        {
			        }

			    	iStringItem.setText(positionInfo);
				// Stopping updates ensures the fields are appended only once.
				iLocation.stop();
				iLatitude = latitude;
				iLongitude = longitude;
			    
				// Create the new fields for the postcode
				iPostcodeMajor = new TextField("Postcode 1st Half:",
					"", POSTCODE_MAJOR_SIZE, TextField.ANY);
				// A hint to start in upper-case Latin input; the user can still change it.
				iPostcodeMajor.setInitialInputMode("MIDP_UPPERCASE_LATIN");
				iPostcodeMinor = new TextField("Postcode 2nd Half:",
					"", POSTCODE_MINOR_SIZE, TextField.ANY);
				iPostcodeMinor.setInitialInputMode("MIDP_UPPERCASE_LATIN");
				iEmailAddr = new TextField(
				  "Email address (for confirmation):",
				  emailAddr, EMAIL_ADDR_SIZE, TextField.EMAILADDR);

				// Append them to the form
				iForm.append(iEmailAddr);
				iForm.append(iPostcodeMajor);
				iForm.append(iPostcodeMinor);
				iForm.setItemStateListener(this);
			}
			else
			{
				iStringItem.setText(positionInfo +
					"\nWaiting for more accurate results.  Need better"
					+ " than " + LOCATION_ACCURACY_THRESHOLD + "m"
					+ " accuracy.");
			}
		}
	}
	
	public void SubmissionSucceeded()
	{
		// Called from the submission thread. Clearing the field stops exitMIDlet from cancelling a
		// finished thread.
		iSubmitThread = null;
		iStringItem.setText("Postcode submitted successfully.  Check" +
				    " your email to complete the submission.");
		iAgainCommand = new Command("Another?", Command.OK, 2);
		iForm.addCommand(iAgainCommand);
	}

	public void SubmissionFailed(String aMessage)
	{
		iSubmitThread = null;
		// Error with submission
		iStringItem.setText(aMessage);
		// Reuses iSubmitCommand, so Retry resubmits with the same field values.
		iSubmitCommand = new Command("Retry", Command.OK, 2);
		iForm.addCommand(iSubmitCommand);
	}
	
	private Form iForm;
	private StringItem iStringItem;
	private Display iDisplay;

	private Command iExitCommand;
	private Command iNextCommand;
	private Command iSubmitCommand;
	private Command iAgainCommand;
	
	private int iDotCount = 0;
	private double iLatitude;
	private double iLongitude;

	private TextField iPostcodeMajor;
	private TextField iPostcodeMinor;
	private TextField iEmailAddr;

	private PostcodeSubmissionThread iSubmitThread = null;

	private J2METhePostcodeLocation iLocation;

	// Constants
	// Required accuracy of location fix before letting the user enter the
	// postcode
	static int LOCATION_ACCURACY_THRESHOLD = 50;
	// Maximum number of dots to display
	static int MAX_DOT_COUNT = 3;
	// Scale factor setting how many decimal places of the coordinate are kept
	static int GPS_ACCURACY_FACTOR = 1000000;
	// The maximum size of the postcode fields
	static int POSTCODE_MAJOR_SIZE = 4;
	static int POSTCODE_MINOR_SIZE = 3;
	// The maximum length of the email address
	static int EMAIL_ADDR_SIZE = 128;
	// The ID of the remembered email address in the record store
	static int RECORD_ID_EMAIL_ADDR = 1;
};
