// A stand-in for the postcode submission web service that PostcodeSubmissionThread calls, not the
// real service. It listens on 127.0.0.1 at the port given as its argument (0 takes a free one; the
// port is printed) and is reached as the MIDlet's HTTP proxy, so it answers /submit whatever host
// the request names. It checks a submission, records an accepted one by printing it, and thanks
// the sender only then.
package service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class PostcodeService implements HttpHandler
{
	public PostcodeService(PrintStream aRecord)
	{
		iRecord = aRecord;
	}

	public static HttpServer start(int aPort, PrintStream aRecord) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", aPort), 0);
		server.createContext("/", new PostcodeService(aRecord));
		server.start();
		return server;
	}

	public static void main(String[] aArgs) throws IOException
	{
		int port = start(Integer.parseInt(aArgs[0]), System.out).getAddress().getPort();
		System.out.println("Listening on port " + port);
	}

	public void handle(HttpExchange aExchange) throws IOException
	{
		int status = 200;
		String body;
		if(!aExchange.getRequestURI().getPath().equals("/submit"))
		{
			status = 404;
			body = "Not found";
		}
		else
		{
			Map<String, String> params = new HashMap<String, String>();
			String query = aExchange.getRequestURI().getRawQuery();
			for(String pair : (query == null ? "" : query).split("&"))
			{
				String[] nameValue = pair.split("=", 2);
				if(nameValue.length == 2)
				{
					params.put(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
				}
			}
			String problem = check(params);
			if(problem == null)
			{
				String email = params.get("email");
				String postcode = params.get("postcode1") + " " + params.get("postcode2");
				iRecord.println("Submitted: " + email + " at " + params.get("lat") + ", "
					+ params.get("lon") + " postcode " + postcode + " User-Agent: "
					+ aExchange.getRequestHeaders().getFirst("User-Agent"));
				body = "Thanks! Postcode " + postcode + " is recorded. A confirmation email goes to "
					+ email + ".";
			}
			else
			{
				body = "Your submission was not recorded: " + problem;
			}
		}
		byte[] bytes = body.getBytes("UTF-8");
		aExchange.sendResponseHeaders(status, bytes.length);
		aExchange.getResponseBody().write(bytes);
		aExchange.close();
	}

	// Returns what is wrong with a submission, or null when it can be recorded.
	private static String check(Map<String, String> aParams)
	{
		for(String name : new String[] {"email", "lat", "lon", "postcode1", "postcode2"})
		{
			if(aParams.get(name) == null || aParams.get(name).isEmpty())
			{
				return name + " is missing";
			}
		}
		if(aParams.get("email").indexOf('@') == -1)
		{
			return "the email address has no @";
		}
		if(!inRange(aParams.get("lat"), 90) || !inRange(aParams.get("lon"), 180))
		{
			return "the position is not a latitude and longitude";
		}
		if(!aParams.get("postcode1").matches("[A-Za-z][A-Za-z0-9]{1,3}")
			|| !aParams.get("postcode2").matches("[0-9][A-Za-z]{2}"))
		{
			return "that is not the shape of a UK postcode";
		}
		return null;
	}

	private static boolean inRange(String aNumber, double aLimit)
	{
		try
		{
			return Math.abs(Double.parseDouble(aNumber)) <= aLimit;
		}
		catch(NumberFormatException err)
		{
			return false;
		}
	}

	private PrintStream iRecord;
}
