/*
 * Drives the postcode MIDlet end to end through MicroEmulator's Headless launcher and checks its
 * screens, commands and HTTP requests. start writes the GPS fixes to a temporary file named by the
 * location.fixes property, which LocationProvider reads, then launches the MIDlet and keeps it in
 * iMidlet. Every later helper reaches the current screen through that MIDlet's DisplayAccess. All
 * waiting goes through await, which polls because the MIDlet changes screens on its own threads.
 * Network tests point http.proxyHost and http.proxyPort at a local HttpServer, which stopServer
 * shuts down after each test.
 */
package com.mivoza.j2methepostcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.microedition.io.Connection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import service.PostcodeService;

// Runs the MIDlet jar in MicroEmulator, headless, and uses it as a user would.
public class J2METhePostcodeIT
{
	static
	{
		// Set in a static initializer so it holds before any test loads AWT classes.
		System.setProperty("java.awt.headless", "true");
	}

	// A handset without JSR-179.
	public static class NoLocationMidlet extends J2METhePostcodeMidlet
	{
		/**
		 * Returning false sends the MIDlet down its no-GPS path; start gets this class's name in
		 * place of the jar path.
		 */
		protected boolean CheckForLocationJSR()
		{
			return false;
		}
	}

	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder();
	private MIDlet iMidlet;
	private HttpServer iServer;
	/**
	 * A Vector because the server's handler threads add to it while the test thread reads it.
	 */
	private List<String> iQueries = new Vector<String>();

	@After
	public void stopServer()
	{
		// Null when a test started no server.
		if(iServer != null)
		{
			iServer.stop(0);
		}
	}

	// Starts a MIDlet jar or class as the host does, with the GPS reading aFixes (none: no file).
	private void start(String aMidlet, String... aFixes) throws Exception
	{
		// Cleared so a file from an earlier test in the same JVM is not reused; with no property,
		// LocationProvider.getInstance cannot read a file and throws LocationException.
		System.clearProperty("location.fixes");
		if(aFixes.length > 0)
		{
			File fixes = iFolder.newFile();
			// One fix per line, in the order they are delivered.
			Files.write(fixes.toPath(), Arrays.asList(aFixes));
			System.setProperty("location.fixes", fixes.getPath());
		}
		Headless.main(new String[] {aMidlet});
		// Kept so ended can tell when the emulator's current MIDlet is no longer this one.
		iMidlet = MIDletBridge.getCurrentMIDlet();
		// Headless.main can return before the MIDlet has set its first screen.
		await(() -> display().getCurrent() != null, "a screen");
	}

	// Starts the jar and waits, after Next, for the email and postcode fields.
	private void toFields(String... aFixes) throws Exception
	{
		start("target/j2methepostcode.jar", aFixes);
		press("Next");
		// Four items: the status text at 0, the email at 1 and the two postcode halves at 2 and 3,
		// as type and submit use them.
		await(() -> form().size() == 4, "the fields");
	}

	private DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(iMidlet).getDisplayAccess();
	}

	private Form form()
	{
		return (Form)display().getCurrent();
	}

	private String text()
	{
		return ((StringItem)form().get(0)).getText();
	}

	private static Vector<Command> commands(Displayable aScreen) throws Exception
	{
		// getCommands is not public, so it is reached by reflection; copying the Vector lets
		// callers stream it while the MIDlet's thread changes the screen's own list.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		return new Vector<Command>((Vector<Command>)getCommands.invoke(aScreen));
	}

	private List<String> labels() throws Exception
	{
		return labelsOf(display().getCurrent());
	}

	private static List<String> labelsOf(Displayable aScreen) throws Exception
	{
		return commands(aScreen).stream().map(Command::getLabel).collect(Collectors.toList());
	}

	// The MIDlet sets a screen's text before its commands: wait for them.
	private void awaitCommands(String... aLabels) throws Exception
	{
		// Compares the whole ordered list, so an extra or a missing command fails the wait.
		await(() -> labels().equals(Arrays.asList(aLabels)), "commands " + Arrays.asList(aLabels));
	}

	private void press(String aLabel) throws Exception
	{
		await(() -> labels().contains(aLabel), aLabel);
		Displayable screen = display().getCurrent();
		// The screen is read once so the command and the screen passed to commandAction belong
		// together; the first command with the label is used.
		display().commandAction(commands(screen).stream().filter(command ->
			command.getLabel().equals(aLabel)).findFirst().get(), screen);
	}

	// Types into the form's item aIndex as the emulator does, telling the form's listener.
	private void type(int aIndex, String aText) throws Exception
	{
		Item field = form().get(aIndex);
		((TextField)field).setString(aText);
		// In MIDP, setString does not notify the ItemStateListener, so the form's protected
		// notifier is called by reflection as a key press would.
		Method fire = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
		fire.setAccessible(true);
		fire.invoke(form(), field);
	}

	// Gets a fix, fills in the fields and presses Submit.
	private void submit(String aEmail, String aPostcodeMajor, String aPostcodeMinor) throws Exception
	{
		toFields("51.5007292 -0.1246254 10");
		type(1, aEmail);
		type(2, aPostcodeMajor);
		type(3, aPostcodeMinor);
		press("Submit");
	}

	private interface Condition
	{
		boolean holds() throws Exception;
	}

	private static void await(Condition aCondition, String aWhat) throws Exception
	{
		// Checks before each 50 ms sleep and gives up after 10 s; an exception from the condition,
		// such as a failed cast in form(), ends the wait at once.
		for(long end = System.currentTimeMillis() + 10000; !aCondition.holds(); Thread.sleep(50))
		{
			if(System.currentTimeMillis() > end)
			{
				throw new AssertionError("no " + aWhat);
			}
		}
	}

	private void waitFor(String aRegex) throws Exception
	{
		// The failure message is built at call time, so it shows the text as it was when waiting
		// began; find lets each pattern anchor itself with ^ and $.
		await(() -> Pattern.compile(aRegex).matcher(text()).find(), aRegex + ", text: " + text());
	}

	private void ended() throws Exception
	{
		// The emulator's current MIDlet changes once this one has been destroyed.
		await(() -> MIDletBridge.getCurrentMIDlet() != iMidlet, "end of the MIDlet");
	}

	// The MIDlet's requests go through the proxy at aPort.
	private static void proxy(int aPort)
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(aPort));
	}

	// A service that records each query and answers with aHandler.
	private void serve(HttpHandler aHandler) throws Exception
	{
		// Port 0 takes a free port; as the proxy, the server gets each request whatever host its
		// URL names.
		iServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		iServer.createContext("/", exchange ->
		{
			iQueries.add(exchange.getRequestURI().getRawQuery());
			aHandler.handle(exchange);
		});
		iServer.start();
		proxy(iServer.getAddress().getPort());
	}

	private static HttpHandler answer(int aStatus, String... aBodies)
	{
		List<String> bodies = new Vector<String>(Arrays.asList(aBodies));
		return exchange ->
		{
			// The last body is never removed: answer(200, "Sorry", "Thanks") gives Sorry to the
			// first request and Thanks to every later one.
			byte[] body = (bodies.size() > 1 ? bodies.remove(0) : bodies.get(0)).getBytes();
			exchange.sendResponseHeaders(aStatus, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		};
	}

	@Test
	public void startShowsHelpWithExitAndNext() throws Exception
	{
		start("target/j2methepostcode.jar");
		assertTrue(text().contains("Choose next to start searching for a GPS fix"));
		awaitCommands("Exit", "Next");
	}

	@Test
	public void withoutLocationApiAlertsAndExits() throws Exception
	{
		start(NoLocationMidlet.class.getName());
		Alert alert = (Alert)display().getCurrent();
		assertTrue(alert.getString().contains("only works on phones with built-in GPS"));
		assertNotNull(alert.getImage());
		press("Exit");
		ended();
	}

	@Test
	public void nextCyclesDotsUntilFix() throws Exception
	{
		// Five readings without coordinates before a fix; the test expects one more dot per
		// reading, wrapping from three back to none.
		start("target/j2methepostcode.jar", "-", "-", "-", "-", "-", "51.5 -0.12 10");
		press("Next");
		awaitCommands("Exit");
		for(String dots : new String[] {"", ".", "..", "...", ""})
		{
			waitFor("^Getting location" + Pattern.quote(dots) + "$");
		}
	}

	@Test
	public void nextWithoutGpsShowsLocationException() throws Exception
	{
		// No GPS, then one that can't meet the 50 m criteria.
		for(String[] fixes : new String[][] {{}, {"51.5 -0.12 120"}})
		{
			// Each pass starts a fresh MIDlet; with a 120 m fix only, getInstance returns null
			// rather than throwing.
			start("target/j2methepostcode.jar", fixes);
			press("Next");
			waitFor("^Location exception");
			awaitCommands("Exit");
		}
	}

	@Test
	public void fixWaitsForFiftyMetresThenStops() throws Exception
	{
		// 50.5 m misses the 50 m limit, 50 m meets it, and the third fix would change the text if
		// updates went on.
		start("target/j2methepostcode.jar", "51.5007292 -0.1246254 50.5", "51.5007292 -0.1246254 50",
			"10 10 5");
		press("Next");
		waitFor("^Latitude: 51.500729\nLongitude: -0.124625\nAccuracy: 50.5\n"
			+ "Waiting for more accurate results");
		await(() -> form().size() == 4, "the fields");
		// Long enough for a further fix to arrive had the listener stayed registered.
		Thread.sleep(1500);
		assertEquals("Latitude: 51.500729\nLongitude: -0.124625\nAccuracy: 50.0", text());
		assertEquals(4, form().size());
	}

	@Test
	public void submitOfferedOnlyForBothHalvesAndAnEmail() throws Exception
	{
		toFields("51.5 -0.12 10");
		// Submit, once offered, stays: each condition is missed in turn before all hold.
		type(1, "me@example.com");
		type(2, "SW1A");
		assertFalse(labels().contains("Submit"));
		type(2, "");
		type(3, "2AA");
		assertFalse(labels().contains("Submit"));
		// No @, so Submit must stay hidden even with both halves filled.
		type(1, "me.example.com");
		type(2, "SW1A");
		assertFalse(labels().contains("Submit"));
		type(1, "me@example.com");
		awaitCommands("Exit", "Submit");
	}

	@Test
	public void submitSendsTheValuesToTheService() throws Exception
	{
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		// The record stream flushes on each println, so record holds the line as soon as the
		// service writes it; keeping the server in iServer lets stopServer shut it.
		iServer = PostcodeService.start(0, new PrintStream(record, true));
		proxy(iServer.getAddress().getPort());
		submit("me+1@example.com", "sw1a", "2aa");
		waitFor("^Postcode submitted successfully");
		awaitCommands("Exit", "Another?");
		// Lower-case halves pass the service's pattern and are sent as typed; coordinates arrive
		// with six decimals.
		assertEquals("Submitted: me+1@example.com at 51.500729, -0.124625 postcode sw1a 2aa"
			+ " User-Agent: J2METhePostcode/1.0.0 Profile/MIDP-2.0 Configuration/CLDC-1.0\n",
			record.toString());
	}

	@Test
	public void retryResubmitsTheSameValues() throws Exception
	{
		// The MIDlet is expected to report the first answer as a problem and the second as
		// success.
		serve(answer(200, "Sorry", "Thanks"));
		submit("me@example.com", "SW1A", "2AA");
		waitFor("^There was a problem with your submission");
		press("Retry");
		waitFor("^Postcode submitted successfully");
		assertEquals(2, iQueries.size());
		// The raw queries match, so Retry sent the same parameters.
		assertEquals(iQueries.get(0), iQueries.get(1));
	}

	@Test
	public void failedRequestsOfferRetry() throws Exception
	{
		serve(answer(500, ""));
		submit("me@example.com", "SW1A", "2AA");
		waitFor("^HTTP response code: 500$");
		awaitCommands("Exit", "Retry");
		// Binding then closing leaves a port nothing listens on, so the proxy connection is
		// refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		proxy(closed.getLocalPort());
		press("Retry");
		waitFor("(?i)refused");
		awaitCommands("Exit", "Retry");
		// The host denies the MIDlet the network.
		ConnectorAdapter denied = new ConnectorAdapter()
		{
			public Connection open(String aName, int aMode, boolean aTimeouts)
			{
				throw new SecurityException("Network access denied");
			}
		};
		// Every http Connector.open now throws SecurityException; the finally block restores the
		// default so later tests in the JVM can reach the network.
		ImplFactory.registerGCF("http", denied);
		try
		{
			press("Retry");
			waitFor("^Network access denied$");
			awaitCommands("Exit", "Retry");
		}
		finally
		{
			ImplFactory.unregistedGCF("http", denied);
		}
	}

	@Test
	public void anotherStartsAFormWithTheEmailRemembered() throws Exception
	{
		serve(answer(200, "Thanks"));
		submit("another@example.com", "SW1A", "2AA");
		waitFor("^Postcode submitted successfully");
		press("Another?");
		waitFor("Choose next to start searching for a GPS fix");
		awaitCommands("Exit", "Next");
		press("Next");
		await(() -> form().size() == 4, "the fields");
		assertEquals("another@example.com", ((TextField)form().get(1)).getString());
	}

	@Test
	public void exitDuringSubmissionEndsWithoutFailure() throws Exception
	{
		// Counted down once the request reaches the server, so Exit is pressed while the MIDlet
		// waits for the reply.
		CountDownLatch received = new CountDownLatch(1);
		serve(exchange ->
		{
			received.countDown();
			try
			{
				Thread.sleep(1000);
			}
			catch(InterruptedException err)
			{
			}
			answer(200, "Thanks").handle(exchange);
		});
		submit("me@example.com", "SW1A", "2AA");
		// Kept before Exit, since the display is gone once the MIDlet ends.
		Form form = form();
		assertTrue(received.await(10, TimeUnit.SECONDS));
		press("Exit");
		ended();
		// The reply comes about 1 s after the request, so this outlasts it; the old form must
		// still show the submitting text and only Exit.
		Thread.sleep(1500);
		assertEquals("Submitting postcode...", ((StringItem)form.get(0)).getText());
		assertEquals(Arrays.asList("Exit"), labelsOf(form));
	}

	@Test
	public void urlEncodeKeepsOnlyLettersAndDigits()
	{
		// Null gives null and empty gives empty; letters and digits are kept, while space, newline
		// and @ become %20, %0a and %40, in lower-case hex.
		assertNull(PostcodeSubmissionThread.URLEncode(null));
		assertEquals("", PostcodeSubmissionThread.URLEncode(""));
		assertEquals("aZ09%20%0a%40", PostcodeSubmissionThread.URLEncode("aZ09 \n@"));
	}
}
