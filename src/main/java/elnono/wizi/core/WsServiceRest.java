/*
 * Client for an HTTP web service: each do method encodes one request, POSTs it, and for most of
 * them reads an XML reply and hands the result to the Agent set through setAgent. Most requests
 * are application/x-www-form-urlencoded bodies built with urlEncode and sent to a per-operation
 * path under Service.asmx; doUpdatePositions instead posts a hand-built SOAP envelope whose text
 * values pass through escapeXml. Replies are unwrapped with GzipInputStream when the server marks
 * them gzip, then parsed with kXML, mostly into a Node tree and for routes with a streaming pull
 * parser; parseTimeTag and parseTag turn elements into model records. The agent field is the only
 * shared state, so setAgent must be called before any request, and each do method blocks on the
 * network until the reply arrives or a failure is caught.
 */
package elnono.wizi.core;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;

import util.compress.gzip.GzipInputStream;
import elnono.wizi.controller.Agent;
import elnono.wizi.model.Contact;
import elnono.wizi.model.GeoPoint;
import elnono.wizi.model.NotificationItem;
import elnono.wizi.model.Place;
import elnono.wizi.model.Route;
import elnono.wizi.model.Track;
import elnono.wizi.model.Waypoint;
import elnono.wizi.model2.AcceptEulaRequest;
import elnono.wizi.model2.AddTimeTagByPropertiesRequest;
import elnono.wizi.model2.AskTimeTagRequest;
import elnono.wizi.model2.NotificationRecord;
import elnono.wizi.model2.Credentials;
import elnono.wizi.model2.DeletePendingInvitationRequest;
import elnono.wizi.model2.DeleteTimetagRequest;
import elnono.wizi.model2.GetNotificationsByTypeRequest;
import elnono.wizi.model2.GenericNotificationRequest;
import elnono.wizi.model2.GetMeRequest;
import elnono.wizi.model2.GetNotificationRequest;
import elnono.wizi.model2.InviteOtherRequest;
import elnono.wizi.model2.InviteTagDurationRequest;
import elnono.wizi.model2.InviteTagRequest;
import elnono.wizi.model2.ItemRecord;
import elnono.wizi.model2.GetTagsRestRequest;
import elnono.wizi.model2.UpdatePositionRequest;
import elnono.wizi.model2.NotificationReplyRequest;
import elnono.wizi.model2.GetTimeTagPositionRequest;
import elnono.wizi.model2.SetInvisibleRequest;
import elnono.wizi.model2.SetKeepMeAtRequest;
import elnono.wizi.model2.SetMyLocationAtRequest;
import elnono.wizi.model2.SetPrivacyRequest;
import elnono.wizi.model2.ShareMyLocationRequest;
import elnono.wizi.model2.ShareTimeTagByOtherDestinationRequest;
import elnono.wizi.model2.ShareTimeTagRequest;
import elnono.wizi.model2.GetRouteRestRequest;
import elnono.wizi.model2.UpdatePositionsRequest;
import elnono.wizi.model2.UpdateTagRestRequest;
import elnono.wizi.model.ws.Via;
import elnono.wizi.model.ws.ViaTime;

/**
 * This class implements the web service using REST protocol
 */
public final class WsServiceRest
{
	/**
	 * Receiver of every result and failure signal; it is null until setAgent runs, and each do
	 * method dereferences it in its catch branches and most also on success.
	 */
	private Agent agent;

	/**
	 * Sets the agent.
	 */
	public final void setAgent(Agent agent)
	{
		this.agent = agent;
	}
	/**
	 * Signs in and passes the returned time tag to the agent.
	 */
	public final void doSignIn(Credentials input)
	{
		Log.info("### Entering WsService.doSignIn ###");
		// Stays null unless parseTimeTag succeeds, so the agent receives null when the status code
		// is empty, when the tag cannot be parsed, or when an exception comes before the
		// assignment.
		ItemRecord output = null;
		InputStream in = null;
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		
		// The body becomes, for example, Username=ann&Password=a%26b: each value passes through
		// urlEncode so an '&' or '=' inside it cannot split the form. urlEncode returns null for a
		// null value and StringBuffer.append then writes the text null. 50 is only the starting
		// capacity; the buffer grows as needed. A null input object throws here, before the try,
		// so no callback runs.
		buffer = new StringBuffer(50);
		buffer.append("Username=");
		buffer.append(urlEncode(input.username));
		buffer.append("&Password=");
		buffer.append(urlEncode(input.password));
			
		try
		{
			// getBytes uses the platform charset, which is harmless here because urlEncode leaves
			// only ASCII characters; this byte count is what Content-Length must announce, not the
			// character count of the buffer.
			data = buffer.toString().getBytes();
			
			// The method and headers are all set before openDataOutputStream because MIDP ignores
			// changes to them once the output stream has been opened.
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/SignIn");
			// Advertises gzip support; the reply is only unwrapped further down if the server's
			// Content-Encoding says it actually used gzip.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			// Flushing pushes the body out; opening the input stream next completes the exchange
			// and blocks until the reply arrives.
			dos.flush();

			in = connection.openInputStream();
			// The comparison is exact and case-sensitive, so only the header value gzip wraps the
			// stream; a missing header leaves it raw.
			String contentEncoding = connection.getHeaderField("Content-Encoding");			
	        if (contentEncoding != null && contentEncoding.equals("gzip"))
	        {
	            in = new GzipInputStream(in);
	        }
	         
			// kXML builds the whole reply into a Node tree in memory. getElement throws a
			// RuntimeException when the name is missing or appears more than once, which lands in
			// the generic catch below and leaves output null.
			KXmlParser parser = new KXmlParser();
			parser.setInput(in, "utf-8" );
			Node doc = new Node();
			doc.parse(parser);
			// Expects a TimeTagStatus element at the top, holding a code element and, when the
			// code is not empty, a tag element.
			Node status = doc.getElement(null, "TimeTagStatus");
			Element code = status.getElement(null, "code");
			String c = code.getText(0);
			Element tag;

			// An empty code text means no time tag came back, so output stays null and the agent
			// is told so; getText(0) needs a first child, so a code element with no content at all
			// throws and also ends with null.
			if (!c.equals(""))
			{
				tag = status.getElement(null, "tag");
				// parseTimeTag returns null instead of throwing when a required element is absent
				// or malformed, so output can still be null after this line.
				output = parseTimeTag(tag);
			}

			in.close();
			dos.close();
			connection.close();
		}
		catch (IOException e)
		{
			// Stack traces are printed only at log level 1; other levels log the one-line message
			// alone. The same check appears in every catch of this class.
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doSignIn().IOException : " + e.getMessage());
			// An IOException is reported as a timeout first; control then falls through to
			// onSignInComplete, so the agent gets both calls, with output holding whatever it had
			// when the failure came.
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doSignIn() : " + e.getMessage());
			// Any other failure, such as a parse error or a missing element, is logged and
			// reported through the normal callback with null.
			output = null;
		}
		// Runs after success and after both catch branches, so even a failed sign-in produces one
		// onSignInComplete call.
		agent.onSignInComplete(output);
		Log.info("### Exiting WsService.doSignIn ###");
	}
	/**
	 * Sends the EULA acceptance.
	 */
	public final void doAcceptEula(AcceptEulaRequest input)
	{
		Log.info("### Entering WsService.doAcceptEula ###");
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		
		// Same form-body pattern as doSignIn, with the Eula value added as a third encoded field.
		buffer = new StringBuffer(60);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		buffer.append("&Eula=").append(urlEncode(input.eula));
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/AcceptEula");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();
			// getResponseCode makes the request complete and waits for the status line; the status
			// itself is discarded and no completion callback follows, so the agent learns of a
			// failure only through connectionTimeOut on an IOException.
			connection.getResponseCode();
						
			dos.close();
			connection.close();
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doAcceptEula().IOException : " + e.getMessage());
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doAcceptEula() : " + e.getMessage());
		}
		Log.debug("### Entering Agent.doAcceptEulaComplete ###");
		Log.info("### Exiting WsService.doAcceptEula ###");
	}
	/**
	 * Asks the server for the current version of the given application type.
	 */
	public final void doCheckVersion(String type)
	{
		Log.info("### Entering WsService.doCheckVersion ###");
		// Starts as the empty string, which is what the agent receives if the request or the
		// parsing fails before version is assigned.
		String version = "";
		InputStream in = null;
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		
		buffer = new StringBuffer(20);
		buffer.append("ApplicationType=").append(urlEncode(type));
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/CheckVersion");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();
			
			in = connection.openInputStream();
			String contentEncoding = connection.getHeaderField("Content-Encoding");			
	        if (contentEncoding != null && contentEncoding.equals("gzip"))
	        {
	            in = new GzipInputStream(in);
	        }
	         
			KXmlParser parser = new KXmlParser();
			parser.setInput(in, "utf-8" );
			Node doc = new Node();
			doc.parse(parser);
			// The reply is expected to be a single string element whose first child is the version
			// text; an empty element makes getText throw, and version stays "".
			Element v = doc.getElement(null, "string");
			version = v.getText(0);
						
			in.close();
			dos.close();
			connection.close();
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doCheckVersion().IOException : " + e.getMessage());
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doCheckVersion() : " + e.getMessage());
		}
		// Called on success and after either catch branch, so the agent always gets a value, with
		// "" meaning no version was read.
		agent.onCheckVersionComplete(version);
		Log.info("### Exiting WsService.doCheckVersion ###");
	}
	/**
	 * Sends an invitation to a tag for a limited duration.
	 */
	public final void doSendInviteTagDuration(InviteTagDurationRequest input)
	{
		Log.info("### Entering WsService.doSendInviteTagDuration ###");
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		// False until the server answers HTTP 200; every failure path leaves it false, and the
		// Exception branch resets it explicitly.
		boolean output = false;
		
		buffer = new StringBuffer(250);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		buffer.append("&TagName=").append(urlEncode(input.tagName));
		buffer.append("&Message=").append(urlEncode(input.message));
		// duration is appended directly, without urlEncode, in its default text form; that form
		// has to be safe inside a form body, as plain digits are.
		buffer.append("&duration=").append(input.duration);
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/InviteTimeTagDuration");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();
			// Only status 200 counts as success; any other status, say 404 or 500, gives false
			// without throwing, since the reply body is never read.
			int result = connection.getResponseCode();
			output = (result == HttpConnection.HTTP_OK);			
			
			dos.close();
			connection.close();
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doSendInviteTagDuration().IOException : " + e.getMessage());
			// A timeout is reported, then the completion callback below still runs, with output
			// still false.
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doSendInviteTagDuration() : " + e.getMessage());
			output = false;
		}
		agent.onSendInviteTagDurationComplete(output);
		Log.info("### Exiting WsService.doSendInviteTagDuration ###");
	}
	/**
	 * Sends an invitation to a tag.
	 */	
	public final void doSendInviteTag(InviteTagRequest input)
	{
		Log.info("### Entering WsService.doSendInviteTag ###");
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		boolean output = false;
		
		// Same body as doSendInviteTagDuration without the duration field, posted to the
		// InviteTimeTag operation instead.
		buffer = new StringBuffer(250);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		buffer.append("&TagName=").append(urlEncode(input.tagName));
		buffer.append("&Message=").append(urlEncode(input.message));
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/InviteTimeTag");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();
			int result = connection.getResponseCode();
			// Success is judged from the status code alone; the reply body is never opened.
			output = (result == HttpConnection.HTTP_OK);
			dos.close();
			connection.close();
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doSendInviteTag().IOException : " + e.getMessage());
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doSendInviteTag() : " + e.getMessage());
			output = false;
		}
		// Receives false on any non-200 status and on every exception, true only for a 200 reply.
		agent.onSendInviteTagComplete(output);
		Log.info("### Exiting WsService.doSendInviteTag ###");
	}
	/**
	 * Sends an invitation to another destination.
	 */
	public final void doSendInviteOther(InviteOtherRequest input)
	{
		Log.info("### Entering WsService.doSendInviteOther ###");
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		boolean output = false;
		
		buffer = new StringBuffer(250);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		// OtherDestination takes the place of a tag name and is encoded like the other text
		// fields.
		buffer.append("&OtherDestination=").append(urlEncode(input.otherDestination));
		buffer.append("&Message=").append(urlEncode(input.message));
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/InviteOtherDestination");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();
			int result = connection.getResponseCode();
			// Only a 200 status gives true; the body is never read.
			output = (result == HttpConnection.HTTP_OK);
			dos.close();
			connection.close();
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doSendInviteOther().IOException : " + e.getMessage());
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doSendInviteOther() : " + e.getMessage());
			output = false;
		}
		agent.onSendInviteOtherComplete(output);
		Log.info("### Exiting WsService.doSendInviteOther ###");
	}
	/**
	 * Shares a time tag with another destination.
	 */
	public final void doShareTimeTagByOtherDestination(ShareTimeTagByOtherDestinationRequest input)
	{
		Log.info("### Entering WsService.doShareTimeTagByOtherDestination ###");
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		
		buffer = new StringBuffer(250);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		// TimeTagName names the tag being shared and OtherDestination the recipient; both are
		// encoded.
		buffer.append("&TimeTagName=").append(urlEncode(input.timeTagName));
		buffer.append("&OtherDestination=").append(urlEncode(input.otherDestination));
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/ShareTimetagByOtherDestination");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();

			// Forces the request to complete; the status is not inspected and no completion
			// callback follows, so only an IOException reaches the agent, through
			// connectionTimeOut.
			connection.getResponseCode();
						
			dos.close();
			connection.close();
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doShareTimeTagOtherDestination().IOException : " + e.getMessage());
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doShareTimeTagOtherDestination() : " + e.getMessage());
		}
		Log.debug("### Entering Agent.doShareTimeTagOtherDestinationComplete ###");
		Log.info("### Exiting WsService.doShareTimeTagOtherDestination ###");
	}
	/**
	 * Shares the own location with a contact.
	 */
	public final void doShareMyLocation(ShareMyLocationRequest input)
	{
		Log.info("### Entering WsService.doShareMyLocation ###");
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		boolean output = false;
		
		// Six fields: Duration is appended raw in its default text form, while FriendlyName,
		// Contact and Message go through urlEncode.
		buffer = new StringBuffer(100);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		buffer.append("&FriendlyName=").append(urlEncode(input.friendlyName));
		buffer.append("&Contact=").append(urlEncode(input.contact));
		buffer.append("&Message=").append(urlEncode(input.message));
		buffer.append("&Duration=").append(input.duration);
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/ShareMyLocation2");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();
			int result = connection.getResponseCode();
			// Only a 200 status counts as success; the body is never read.
			output = (result == HttpConnection.HTTP_OK);
			dos.close();
			connection.close();
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doShareMyLocation().IOException : " + e.getMessage());
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doShareMyLocation() : " + e.getMessage());
			output = false;
		}
		agent.onShareMyLocationComplete(output);
		Log.info("### Exiting WsService.doShareMyLocation ###");
	}	
	/**
	 * Shares a time tag with another user.
	 */
	public final void doShareTimeTag(ShareTimeTagRequest input)
	{
		Log.info("### Entering WsService.doShareTimeTag ###");
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		
		buffer = new StringBuffer(250);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		buffer.append("&TimeTagName=").append(urlEncode(input.timeTagName));
		// OtherUsername identifies the user the tag is shared with.
		buffer.append("&OtherUsername=").append(urlEncode(input.otherUsername));
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/ShareTimetag");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();

			// As in doShareTimeTagByOtherDestination, the status only forces completion and is not
			// inspected, and no callback is made.
			connection.getResponseCode();
						
			dos.close();
			connection.close();
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doShareTimeTag().IOException : " + e.getMessage());
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doShareTimeTag() : " + e.getMessage());
		}
		Log.debug("### Entering Agent.doShareTimeTagComplete ###");
		Log.info("### Exiting WsService.doShareTimeTag ###");
	}
	/**
	 * Deletes a pending invitation.
	 */
	public final void doDeletePendingInvitation(DeletePendingInvitationRequest input)
	{
		Log.info("### Entering WsService.doDeletePendingInvitation ###");
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		boolean output = false;
		
		buffer = new StringBuffer(250);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		// InvitationID is appended raw in its default text form; only the credentials are encoded.
		buffer.append("&InvitationID=").append(input.invitationId);
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/DeletePendingInvitation");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();
			int result = connection.getResponseCode();
			output = (result == HttpConnection.HTTP_OK);
			dos.close();
			connection.close();
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doSetInvisible().IOException : " + e.getMessage());
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doSetInvisible() : " + e.getMessage());
			output = false;
		}
		// Receives true only for a 200 reply, false for any other status or exception.
		agent.onDeletePendingInvitationComplete(output);
		Log.info("### Exiting WsService.doDeletePendingInvitation ###");
	}	
	
	/**
	 * Sets the own location at a time tag.
	 */
	public final void doSetMyLocationAt(SetMyLocationAtRequest input)
	{
		Log.info("### Entering WsService.doSetMyLocationAt ###");
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		boolean output = false;
		
		buffer = new StringBuffer(250);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		// Only the time tag name is sent beside the credentials.
		buffer.append("&TimeTagName=").append(urlEncode(input.timeTagName));
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/SetMyLocationAtTimeTag");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();
			int result = connection.getResponseCode();
			// Only a 200 status gives true; the body is never read.
			output = (result == HttpConnection.HTTP_OK);
			dos.close();
			connection.close();
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doSetMyLocationAt().IOException : " + e.getMessage());
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doSetMyLocationAt() : " + e.getMessage());
			output = false;
		}
		agent.onSetMyLocationAtComplete(output);
		Log.info("### Exiting WsService.doSetMyLocationAt ###");
	}	
	/**
	 * Sets the invisible flag and passes the returned time tag to the agent.
	 */
	public final void doSetInvisible(SetInvisibleRequest input)
	{
		Log.info("### Entering WsService.doSetInvisible ###");
		InputStream in = null;
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		// Null unless the reply's TimeTag parses; the agent receives null on any failure.
		ItemRecord output = null;
		Element timeTag;
		
		buffer = new StringBuffer(250);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		// Invisible is appended raw in its default text form, not through urlEncode.
		buffer.append("&Invisible=").append(input.invisible);
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/SetInvisible");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();
						
			in = connection.openInputStream();
			String contentEncoding = connection.getHeaderField("Content-Encoding");			
	        if (contentEncoding != null && contentEncoding.equals("gzip"))
	        {
	            in = new GzipInputStream(in);
	        }
			
			KXmlParser parser = new KXmlParser();
			parser.setInput(in, "utf-8" );
			Node doc = new Node();
			doc.parse(parser);
			// The reply is a TimeTag element describing the tag after the change; parseTimeTag
			// turns it into an ItemRecord or returns null.
			timeTag = doc.getElement(null, "TimeTag");
			output = parseTimeTag(timeTag);
			
			in.close();
			dos.close();
			connection.close();
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doSetInvisible().IOException : " + e.getMessage());
			agent.connectionTimeOut();
			// Reset explicitly so a failure that happens after parsing, for instance while
			// closing, still reports null rather than the parsed record.
			output = null;
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doSetInvisible() : " + e.getMessage());
			output = null;
		}
		agent.onSetInvisibleComplete(output);
		Log.info("### Exiting WsService.doSetInvisible ###");
	}	
	/**
	 * Sets the keep-me-at flag and passes the returned time tag to the agent.
	 */
	public final void doSetKeepMeAt(SetKeepMeAtRequest input)
	{
		Log.info("### Entering WsService.doSetKeepMeAt ###");
		InputStream in = null;
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		ItemRecord output = null;
		Element timeTag;
		
		buffer = new StringBuffer(250);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		// KeepMeAt is appended raw in its default text form, not through urlEncode.
		buffer.append("&KeepMeAt=").append(input.keepMeAt);
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/SetKeepMeAt");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();
						
			in = connection.openInputStream();
			String contentEncoding = connection.getHeaderField("Content-Encoding");			
	        if (contentEncoding != null && contentEncoding.equals("gzip"))
	        {
	            in = new GzipInputStream(in);
	        }
			
			KXmlParser parser = new KXmlParser();
			parser.setInput(in, "utf-8" );
			Node doc = new Node();
			doc.parse(parser);
			// Parsed the same way as in doSetInvisible; a reply missing any required child gives
			// null.
			timeTag = doc.getElement(null, "TimeTag");
			output = parseTimeTag(timeTag);
			
			in.close();
			dos.close();
			connection.close();
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doSetKeepMeAt().IOException : " + e.getMessage());
			agent.connectionTimeOut();
			output = null;
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doSetKeepMeAt() : " + e.getMessage());
			output = null;
		}
		agent.onSetKeepMeAtComplete(output);
		Log.info("### Exiting WsService.doSetKeepMeAt ###");
	}	
	/**
	 * Updates the properties of a tag.
	 */
	public final void doUpdateTagRest(UpdateTagRestRequest input)
	{
		Log.info("### Entering WsService.doUpdateTagRest ###");
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		
		buffer = new StringBuffer(250);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		// The keys here start lower case (tag, friendlyName, description and so on) and must match
		// the server's parameter names exactly.
		buffer.append("&tag=").append(urlEncode(input.tagName));
		buffer.append("&friendlyName=").append(urlEncode(input.friendlyName));
		buffer.append("&description=").append(urlEncode(input.description));
		buffer.append("&avatar=").append(urlEncode(input.avatar));
		// privacy, latitude and longitude are appended raw in Java's default text form, while
		// myPrivacyStatus and the other text fields are encoded.
		buffer.append("&privacy=").append(input.privacy);
		buffer.append("&latitude=").append(input.latitude);
		buffer.append("&longitude=").append(input.longitude);
		buffer.append("&myPrivacyStatus=").append(urlEncode(input.myPrivacy));
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/UpdateTagRest");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();
			// Completes the request; the status is not inspected and no callback follows.
			connection.getResponseCode();
			
			dos.close();
			connection.close();
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doUpdateTagRest().IOException : " + e.getMessage());
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doUpdateTagRest() : " + e.getMessage());
		}
		Log.debug("### Entering Agent.doUpdateTagRestComplete ###");
		Log.info("### Exiting WsService.doUpdateTagRest ###");
	}	
	
	/**
	 * Fetches the notifications of a type and direction.
	 */
	public final void doGetNotificationsByType(GetNotificationsByTypeRequest input)
	{
		Log.info("### Entering WsService.doGetNotificationsByType ###");
		// Stays null when no notification with a non-zero ID is found, so the agent gets null
		// rather than an empty array for an empty list.
		NotificationItem[] items = null;
		KXmlParser parser = null;
		Node doc = null;
		Node arrayOf = null;
		InputStream in = null;
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
	
		buffer = new StringBuffer(100);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		buffer.append("&Type=").append(urlEncode(input.type));
		buffer.append("&Direction=").append(urlEncode(input.direction));
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/GetNotificationsByType");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();
			
			in = connection.openInputStream();
			String contentEncoding = connection.getHeaderField("Content-Encoding");			
	        if (contentEncoding != null && contentEncoding.equals("gzip"))
	        {
	            in = new GzipInputStream(in);
	        }
			
			parser = new KXmlParser();
			parser.setInput(in, "utf-8" );
			doc = new Node();
			doc.parse(parser);
			arrayOf = doc.getElement(null, "ArrayOfNotification");
			Vector vector = new Vector();
			Element notification, idElement;
			Place item;
			int j = 0;
			// Only Element children are visited, which skips the whitespace text nodes kXML keeps
			// between elements.
			for (int i = 0; i < arrayOf.getChildCount(); i++)
			{
				if (arrayOf.getChild(i) instanceof Element)
				{
					notification = (Element)arrayOf.getChild(i);
					idElement = notification.getElement(null, "ID");
					// An ID of 0 marks an entry to drop; a non-numeric ID throws and the whole
					// list becomes null, not just that entry.
					if (Long.parseLong(idElement.getText(0)) != 0L)
					{
						item = new NotificationItem();
						// j numbers only the kept notifications, consecutively: for IDs 5, 0, 7
						// the kept items get order 0 and 1.
						item.order = j++;
						item.id = Long.parseLong(idElement.getText(0));
						// FriendlyName must be present with text, otherwise the exception discards
						// the whole list.
						item.friendlyName = notification.getElement(null, "FriendlyName").getText(0);
					}
					else
					{
						item = null;
					}
					
					if (item != null)
					{
						vector.addElement(item);
					}
				}
			}
			
			if (vector.size() > 0)
			{
				// Copies the Vector into a typed array of exactly the kept size.
				items = new NotificationItem[vector.size()];
				for (int i = 0; i < vector.size(); i++)
				{
					items[i] = (NotificationItem)vector.elementAt(i);
				}
			}
			
			dos.close();
			connection.close();
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.GetNotificationsByType().IOException : " + e.getMessage());
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.GetNotificationsByType() : " + e.getMessage());
			items = null;
		}
		agent.onGetNotificationsByTypeComplete(items);
		Log.info("### Exiting WsService.GetNotificationsByType ###");
	}	
	
	/**
	 * Get Notification.
	 */
	public final void doGetNotification(GetNotificationRequest input)
	{
		Log.info("### Entering WsService.doGetNotification ###");
		// Starts as an empty record: it is handed over unfilled when the notification's ID is 0,
		// and replaced by null when the element has no children or anything fails.
		NotificationRecord output = new NotificationRecord();
		KXmlParser parser;
		Node doc;
		Node notification;
		InputStream in = null;
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
	
		buffer = new StringBuffer(250);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/GetNotification");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();
			
			in = connection.openInputStream();
			String contentEncoding = connection.getHeaderField("Content-Encoding");			
	        if (contentEncoding != null && contentEncoding.equals("gzip"))
	        {
	            in = new GzipInputStream(in);
	        }
			
			parser = new KXmlParser();
			parser.setInput(in, "utf-8" );
			doc = new Node();
			doc.parse(parser);
			Element idElement;
			notification = doc.getElement(null, "Notification");
			// A Notification element with no children means there is nothing pending, and the
			// agent gets null.
			if (notification.getChildCount() > 0)
			{
				idElement = notification.getElement(null, "ID");
				// ID is parsed here only to decide whether to fill the record; it is read again
				// below into output.id.
				long id = Long.parseLong(idElement.getText(0));
				// an ID of 0 leaves the record empty
				if (id != 0)
				{
					Element temp = notification.getElement(null, "TimeTagOrigin");
					output.timeTagOrigin = temp.getText(0);
					temp = notification.getElement(null, "TimeTagDestination");
					output.timeTagDestination = temp.getText(0);
					temp = notification.getElement(null, "ID");
					output.id = Long.parseLong(temp.getText(0));
					temp = notification.getElement(null, "TimeTagIDOrigin");
					output.timeTagIdOrigin = Long.parseLong(temp.getText(0));
					temp = notification.getElement(null, "TimeTagIDDestination");
					// Parsed and discarded: the value is not stored, but a missing or non-numeric
					// TimeTagIDDestination still aborts with null.
					Long.parseLong(temp.getText(0));
					temp = notification.getElement(null, "Type");
					output.type = temp.getText(0);
					Node n = notification.getElement(null, "Data");
					// Data and Message may be empty elements; getText(0) needs a child, so the
					// count check maps an empty element to "" instead of failing.
					if (n.getChildCount() > 0)
					{
						output.data = n.getText(0);
					}
					else
					{
						output.data = "";
					}
					n = notification.getElement(null, "Message");
					if (n.getChildCount() > 0)
					{
						output.message = n.getText(0);
					}
					else
					{
						output.message = "";
					}
					temp = notification.getElement(null, "NotificationTime");
					output.notificationTime = temp.getText(0);
					temp = notification.getElement(null, "ExpireTime");
					// ExpireTime is read and dropped; it must still exist with text for the record
					// to survive.
					temp.getText(0);					
				}
			}
			else
			{
				output = null;
			}

			dos.close();
			in.close();
			connection.close();			
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doGetNotification().IOException : " + e.getMessage());
			agent.connectionTimeOut();
			output = null;
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doGetNotification() : " + e.getMessage());
			output = null;
		}
		agent.onGetNotificationComplete(output);
		Log.info("### Exiting WsService.doGetNotification ###");
	}
	
	/**
	 * Get Route Position for TimeTag.
	 */
	public final void doGetRoutePosition2TimeTag(GetRouteRestRequest input)
	{
		Log.info("### Entering WsService.doGetRoutePosition2TimeTag ###");
		XmlPullParser parser;
		Vector v = null;
		InputStream in = null;
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		GeoPoint point;
		// Null until the route has been read: an empty route yields a zero-length array and a
		// failure yields null.
		GeoPoint[] waypoints = null;
		
		buffer = new StringBuffer(250);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		// Latitude, Longitude and minDistance are appended raw; the TimeTagName is encoded.
		buffer.append("&Latitude=").append(input.latitude);
		buffer.append("&Longitude=").append(input.longitude);
		buffer.append("&TimeTagName=").append(urlEncode(input.timeTagName));
		buffer.append("&minDistance=").append(input.minDistance);
		// The route type is the same fixed MixedRoute value on every request.
		buffer.append("&type=").append("MixedRoute");
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/GetRouteRest");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();
			
			in = connection.openInputStream();
			String contentEncoding = connection.getHeaderField("Content-Encoding");			
	        if (contentEncoding != null && contentEncoding.equals("gzip"))
	        {
	            in = new GzipInputStream(in);
	        }
			
			// A pull parser streams the reply instead of building a Node tree, so only the
			// GeoPoints themselves are kept in memory.
			parser = new KXmlParser();
			parser.setInput(in, "utf-8" );
			boolean seekingRoute = true;
			// Skips every event up to the RouteRest start tag, whatever precedes it in the reply.
			while (seekingRoute)
			{
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals("RouteRest"))
				{
					seekingRoute = false;
				}
				else if (eventType == XmlPullParser.END_DOCUMENT)
				{
					// Reaching the end of the document first ends parsing through one of the catch
					// branches; waypoints is still null then, so the agent receives null.
					throw new AppException("<RouteRest> missing");
				}
			}
			v = new Vector();	
			while (true)
			{
				// nextTag moves between start and end tags, skipping whitespace, and throws on any
				// other text, which aborts the whole route. The loop ends at the closing RouteRest
				// tag.
				int event = parser.nextTag();
				if (event == XmlPullParser.END_TAG && parser.getName().equals("RouteRest"))
				{
					break;
				}
				
				// Each WaypointRest start tag carries its data in latitude, longitude and avg
				// attributes; a missing attribute gives null to parseDouble or parseInt, which
				// throws and discards the whole route. The matching end tag is simply passed by
				// the next nextTag call.
				if (event == XmlPullParser.START_TAG && parser.getName().equals("WaypointRest"))
				{
					point = new GeoPoint();
					point.latitude = Double.parseDouble(parser.getAttributeValue(null, "latitude"));
					point.longitude = Double.parseDouble(parser.getAttributeValue(null, "longitude"));
					point.avg = Integer.parseInt(parser.getAttributeValue(null, "avg"));
					v.addElement(point);
				}
			}

			// Copies into an array sized by the count read, so three WaypointRest elements give a
			// length-3 array.
			waypoints = new GeoPoint[v.size()];
			for (int i = 0; i < v.size(); i++)
			{
				waypoints[i] = (GeoPoint)v.elementAt(i);
			}

			dos.close();
			in.close();
			connection.close();			
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doGetRoutePosition2TimeTag().IOException : " + e.getMessage());
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doGetRoutePosition2TimeTag() : " + e.getMessage());
			waypoints = null;
		}
		// The agent gets the array, an empty one, or null, on success and after both catch
		// branches.
		agent.onDataReceived(waypoints);
		Log.info("### Exiting WsService.doGetRoutePosition2TimeTag ###");
	}
	
	/**
	 * Get Tags. The tags are handed to the agent in chunks.
	 */
	public final void doGetTags(GetTagsRestRequest input)
	{
		Log.info("### Entering WsService.doGetTags - " + input.queryTagType + " ###");
		KXmlParser parser;
		Node doc;
		Node arrayOf, arrayOfArray;
		InputStream in = null;
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		Place[] places;
		Place place;
		Element tag;
		// Kept separately from in so the gzip wrapper can be closed at the end; it stays null for
		// an uncompressed reply.
		GzipInputStream gzipInput = null;
		
		buffer = new StringBuffer(250);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		buffer.append("&queryTagType=").append(urlEncode(input.queryTagType));
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/GetTagsRest");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();
        	
			in = connection.openInputStream();
			String contentEncoding = connection.getHeaderField("Content-Encoding");			
	        if (contentEncoding != null && contentEncoding.equals("gzip"))
	        {
	            in = gzipInput = new GzipInputStream(in);
	        }
			
			// Length of each array handed to the agent per chunk.
			int MAX = 5;
			parser = new KXmlParser();
			parser.setInput(in, "utf-8" );
			doc = new Node();
			doc.parse(parser);
			arrayOfArray = doc.getElement(null, "ArrayOfArrayOfTagRest");
			// When the outer element holds no ArrayOfTagRest, none of the begin, chunk or finish
			// callbacks run and the agent hears nothing for this call.
			int index = arrayOfArray.indexOf(null, "ArrayOfTagRest", 0);
			if (index != -1)
			{
				arrayOf = arrayOfArray.getElement(null, "ArrayOfTagRest");
				// BEGIN
				agent.beginTagsChunk(input.queryTagType);

				// Callback order is beginTagsChunk, then one or more onTagsChunk calls, then
				// finishTagsChunk, all carrying the query type; an exception part way through
				// skips the rest, including the finish call.
				places = new Place[MAX];
				int count = 0;
				int limit = arrayOf.getChildCount();
				for (int i = 0; i < limit; i++)
				{
					// The array is flushed when count reaches MAX - 1, so each array passed holds
					// at most four places with the trailing slots null; ten Element children that
					// all parse reach the agent as arrays of 4, 4 and 2. A fresh array follows
					// each flush, so the one already handed over is not overwritten.
					if (count == (MAX - 1))
					{
						// UPDATE
						agent.onTagsChunk(places, input.queryTagType);
						// Lets other threads run between chunks of a long list.
						Thread.yield();
						count = 0;
						places = new Place[MAX];
					}

					if (arrayOf.getChild(i) instanceof Element)
					{
						tag = (Element)arrayOf.getChild(i);
						// parseTag returns null for an unknown type or a malformed tag; such a tag
						// is skipped without advancing count.
						place = parseTag(tag, input.queryTagType);
						if (place != null)
						{
							places[count++] = place;
						}
						else
						{
							places[count] = null;
						}
					}
				}
				
				// UPDATE
				agent.onTagsChunk(places, input.queryTagType);
				
				// END
				agent.finishTagsChunk(input.queryTagType);
			}
			
			dos.close();
			in.close();
			connection.close();
			// The gzip wrapper is closed last; when the reply was not compressed, gzipInput is
			// null and only the raw stream is closed.
			if (gzipInput != null) gzipInput.close();
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doGetTags().IOException : " + e.getMessage());
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doGetTags() : " + e.getMessage());
		}
		Log.info("### Exiting WsService.doGetTags ###");
	}

	/**
	 * Notification Reply.
	 */
	public final void doNotificationReply(NotificationReplyRequest input)
	{
		Log.info("### Entering WsService.doNotificationReply ###");
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		boolean output = false;
		
		buffer = new StringBuffer(100);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		// NotificationID is appended raw; Response and Data are encoded.
		buffer.append("&NotificationID=").append(input.notificationId);
		buffer.append("&Response=").append(urlEncode(input.response));
		buffer.append("&Data=").append(urlEncode(input.data));
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/NotificationReply");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();
			int result = connection.getResponseCode();
			// Only a 200 status gives true; the body is never read.
			output = (result == HttpConnection.HTTP_OK);
			dos.close();
			connection.close();			
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doNotificationReply().IOException : " + e.getMessage());
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doNotificationReply() : " + e.getMessage());
			output = false;
		}
		agent.onNotificationReplyComplete(output);
		Log.info("### Exiting WsService.doNotificationReply ###");
	}
	/**
	 * Generic Notification.
	 */
	public final void doGenericNotification(GenericNotificationRequest input)
	{
		Log.info("### Entering WsService.doGenericNotification ###");
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		
		buffer = new StringBuffer(100);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		// Eight fields are sent: TTL is appended raw and every text field goes through urlEncode.
		buffer.append("&TimeTagNameDestiny=").append(urlEncode(input.timeTagNameDestiny));
		buffer.append("&OtherDestination=").append(urlEncode(input.otherDestination));
		buffer.append("&Type=").append(urlEncode(input.type));
		buffer.append("&Protocol=").append(urlEncode(input.protocol));
		buffer.append("&Data=").append(urlEncode(input.data));
		buffer.append("&Message=").append(urlEncode(input.message));
		buffer.append("&TTL=").append(input.ttl);
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/GenericNotification");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();
			// Forces completion; the status is ignored and no callback follows.
			connection.getResponseCode();
						
			dos.close();
			connection.close();
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doGenericNotification().IOException : " + e.getMessage());
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doGenericNotification() : " + e.getMessage());
		}
		Log.debug("### Entering Agent.doGenrericNotificationComplete ###");
		Log.info("### Exiting WsService.doGenericNotification ###");
	}	
	/**
	 * Ask TimeTag.
	 */
	public final void doAskTimeTag(AskTimeTagRequest input)
	{
		Log.info("### Entering WsService.doAskTimeTag ###");
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		
		buffer = new StringBuffer(100);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		buffer.append("&TimeTagName=").append(urlEncode(input.timeTagName));
		// MinutesUntilExpiration is appended raw in its default text form.
		buffer.append("&MinutesUntilExpiration=").append(input.minutesUntilExpiration);
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/AskTimeTag");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();
			// The status only forces completion; it is not inspected and no callback follows.
			connection.getResponseCode();
			
			dos.close();
			connection.close();			
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doAskTimeTag().IOException : " + e.getMessage());
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doAskTimeTag() : " + e.getMessage());
		}
		Log.debug("### Entering Agent.doAskTimeTagComplete ###");
		Log.info("### Exiting WsService.doAskTimeTag ###");
	}
	/**
	 * Get TimeTag Position.
	 */
	public final void doGetTimeTagPosition(GetTimeTagPositionRequest input)
	{
		Log.info("### Entering WsService.doGetTimeTagPosition ###");
		ItemRecord output = null;
		KXmlParser parser;
		Node doc;
		Node timeTag;

		InputStream in = null;
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		
		buffer = new StringBuffer(100);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		buffer.append("&Latitude=").append(input.latitude);
		buffer.append("&Longitude=").append(input.longitude);
		buffer.append("&TimeTagName=").append(urlEncode(input.timeTagName));
		// Each flag is written as the literal true or false, for example
		// showDrivingTime=true&showWalkingTime=false.
		buffer.append("&showDrivingTime=");
		if (input.showDrivingTime)
		{
			buffer.append("true");
		}
		else
		{
			buffer.append("false");
		}
		buffer.append("&showWalkingTime=");
		if (input.showWalkingTime)
		{
			buffer.append("true");
		}
		else
		{
			buffer.append("false");
		}
		buffer.append("&showCyclingTime=");		
		if (input.showWalkingTime)
		{
			buffer.append("true");
		}
		else
		{
			buffer.append("false");
		}
		

		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/GetTimeTagPosition");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();

			in = connection.openInputStream();
			String contentEncoding = connection.getHeaderField("Content-Encoding");			
	        if (contentEncoding != null && contentEncoding.equals("gzip"))
	        {
	            in = new GzipInputStream(in);
	        }
			
			parser = new KXmlParser();
			parser.setInput(in, "utf-8" );
			doc = new Node();
			doc.parse(parser);
			timeTag = doc.getElement(null, "TimeTag");
			output = parseTimeTag(timeTag);
			// When the reply's TimeTag cannot be parsed, the agent still gets a record holding
			// just the requested name with invisible set, rather than null; only an exception
			// before this point leaves output null.
			if (output == null)
			{
				output = new ItemRecord();
				output.name = input.timeTagName;
				output.invisible = true;
			}

			in.close();
			dos.close();
			connection.close();			
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doGetTimeTagPosition().IOException : " + e.getMessage());
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doGetTimeTagPosition() : " + e.getMessage());
			output = null;
		}
		agent.onGetTimeTagPositionComplete(output);
		Log.info("### Exiting WsService.doGetTimeTagPosition ###");
	}
	/**
	 * Delete Timetag.
	 */
	public final void doDeleteTimetag(DeleteTimetagRequest input)
	{
		Log.info("### Entering WsService.doDeleteTimetag ###");
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		// False unless the server answers 200.
		boolean output = false;
		
		buffer = new StringBuffer(100);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		buffer.append("&TimeTagName=").append(urlEncode(input.timeTagName));
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/DeleteTimetag");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();
			int result = connection.getResponseCode();
			output = (result == HttpConnection.HTTP_OK);
			dos.close();
			connection.close();			
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doDeleteTimetag().IOException : " + e.getMessage());
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doDeleteTimetag() : " + e.getMessage());
		}
		agent.onSetPrivacyComplete(output);
		Log.info("### Exiting WsService.doDeleteTimetag ###");
	}	
	/**
	 * Set Privacy.
	 */
	public final void doSetPrivacy(SetPrivacyRequest input)
	{
		Log.info("### Entering WsService.doSetPrivacy ###");
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		
		buffer = new StringBuffer(100);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		buffer.append("&TimeTagName=").append(urlEncode(input.timeTagName));
		// Privacy is encoded as text here, while MinutesUntilExpiration is appended raw.
		buffer.append("&Privacy=").append(urlEncode(input.privacy));
		buffer.append("&MinutesUntilExpiration=").append(input.minutesUntilExpiration);
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/SetPrivacy");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();
			// The status only forces completion; it is not inspected and no callback follows.
			connection.getResponseCode();
			
			dos.close();
			connection.close();			
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doSetPrivacy().IOException : " + e.getMessage());
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doSetPrivacy() : " + e.getMessage());
		}
		Log.debug("### Entering Agent.doSetPrivacyComplete ###");
		Log.info("### Exiting WsService.doSetPrivacy ###");
	}	

	/**
	 * Add TimeTag By Properties.
	 */
	public final void doAddTimeTagByProperties(AddTimeTagByPropertiesRequest input)
	{
		Log.info("### Entering WsService.doAddTimeTagByProperties ###");
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		boolean output = false;
		
		buffer = new StringBuffer(100);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		buffer.append("&TimeTagName=").append(urlEncode(input.timeTagName));		
		buffer.append("&FriendlyName=").append(urlEncode(input.friendlyName));
		// TagType, Latitude and Longitude are appended raw, and Altitude is always sent as 0
		// whatever the input holds.
		buffer.append("&TagType=").append(input.tagType);
		buffer.append("&Description=").append(urlEncode(input.description));
		buffer.append("&Privacy=").append(urlEncode(input.privacy));
		buffer.append("&Latitude=").append(input.latitude);
		buffer.append("&Longitude=").append(input.longitude);
		buffer.append("&Altitude=").append(0);
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/AddTimeTagByProperties");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();
			int result = connection.getResponseCode();
			// Only a 200 status gives true; the body is never read.
			output = (result == HttpConnection.HTTP_OK);
			dos.close();
			connection.close();			
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doAddTimeTagByProperties().IOException : " + e.getMessage());
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doAddTimeTagByProperties() : " + e.getMessage());
		}
		agent.onAddTimeTagByPropertiesComplete(output);
		Log.info("### Exiting WsService.doAddTimeTagByProperties ###");
	}
	
	/**
	 * Get Me.
	 */
	public final void doGetMe(GetMeRequest input)
	{
		Log.info("### Entering WsService.doGetMe ###");
		ItemRecord output;
		KXmlParser parser;
		Node doc;
		Node timeTag;
		InputStream in = null;
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		
		buffer = new StringBuffer(100);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		// Posts the tag name to the GetTag operation and expects a TimeTag element back, parsed
		// like the other time-tag replies.
		buffer.append("&TagName=").append(urlEncode(input.tagName));

		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/GetTag");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();

			in = connection.openInputStream();
			String contentEncoding = connection.getHeaderField("Content-Encoding");			
	        if (contentEncoding != null && contentEncoding.equals("gzip"))
	        {
	            in = new GzipInputStream(in);
	        }
			
			parser = new KXmlParser();
			parser.setInput(in, "utf-8" );
			doc = new Node();
			doc.parse(parser);
			timeTag = doc.getElement(null, "TimeTag");
			output = parseTimeTag(timeTag);

			dos.close();
			in.close();
			connection.close();			
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doGetMe().IOException : " + e.getMessage());
			output = null;
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doGetMe() : " + e.getMessage());
			// Any parse or lookup failure gives the agent null through onGetMeComplete.
			output = null;
		}
		agent.onGetMeComplete(output);
		Log.info("### Exiting WsService.doGetMe ###");
	}
		
	/**
	 * Update Position.
	 */
	public final void doUpdatePosition(UpdatePositionRequest input)
	{
		Log.info("### Entering WsService.doUpdatePosition ###");
		ItemRecord output;
		KXmlParser parser;
		Node doc;
		Node timeTag;
		InputStream in = null;
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		
		buffer = new StringBuffer(100);
		buffer.append("Username=").append(urlEncode(input.username));
		buffer.append("&Password=").append(urlEncode(input.password));
		buffer.append("&Latitude=").append(input.latitude);
		buffer.append("&Longitude=").append(input.longitude);
		// Latitude, Longitude, Altitude, Speed and Bearing are appended raw, as are the cell
		// fields below.
		buffer.append("&Altitude=").append(input.altitude);
		buffer.append("&Speed=").append(input.speed);
		buffer.append("&Bearing=").append(input.bearing);				
		// GPSTime goes through urlEncode, so for example ':' becomes %3A and a space becomes +.
		buffer.append("&GPSTime=").append(urlEncode(input.gpsTime));
		buffer.append("&OperatorID=").append(input.operatorId);
		buffer.append("&LAC=").append(input.lac);
		buffer.append("&CELLID=").append(input.cellId);
		buffer.append("&SignalStrength=").append(input.signalStrength);
		// The OtherInfo key is always sent; its value is left empty when otherInfo is null or "",
		// which also keeps a null from going out as the text null.
		buffer.append("&OtherInfo=");
		if (input.otherInfo != null && !input.otherInfo.equals(""))
		{
			buffer.append(urlEncode(input.otherInfo));
		}
			
		try
		{
			data = buffer.toString().getBytes();
			
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx/UpdatePosition");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Host", "ws.example");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();

			in = connection.openInputStream();
			String contentEncoding = connection.getHeaderField("Content-Encoding");			
	        if (contentEncoding != null && contentEncoding.equals("gzip"))
	        {
	            in = new GzipInputStream(in);
	        }
			
			parser = new KXmlParser();
			parser.setInput(in, "utf-8" );
			doc = new Node();
			doc.parse(parser);
			timeTag = doc.getElement(null, "TimeTag");
			output = parseTimeTag(timeTag);

			dos.close();
			in.close();
			connection.close();			
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doUpdatePosition().IOException : " + e.getMessage());
			output = null;
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doUpdatePosition() : " + e.getMessage());
			output = null;
		}
		agent.onUpdatePositionComplete(output);
		Log.info("### Exiting WsService.doUpdatePosition ###");
	}

	/**
	 * Update Positions. Sends the positions as a SOAP request.
	 */
	public final void doUpdatePositions(UpdatePositionsRequest input)
	{
		Log.info("### Entering WsService.doUpdatePositions ###");
		ItemRecord output;
		KXmlParser parser;
		Node doc;
		InputStream in = null;
		HttpConnection connection = null;
		DataOutputStream dos = null;
		StringBuffer buffer = null;
		byte[] data = null;
		GzipInputStream gzipInput = null;
		
		// Builds a SOAP 1.1 envelope by hand; text values go through escapeXml and numbers are
		// appended in Java's default text form.
		buffer = new StringBuffer(500);
		buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		buffer.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n");
		buffer.append("<soap:Body>\n");
		buffer.append("<UpdatePositions xmlns=\"http://ns.example\">\n");
		buffer.append("<Username>").append(escapeXml(input.username)).append("</Username>\n");
		buffer.append("<Password>").append(escapeXml(input.password)).append("</Password>\n");
		buffer.append("<Positions>\n");
		Track[] positions = input.positions;
		// input.positions must be non-null; the envelope is built before the try, so an exception
		// here leaves the method with no agent callback at all.
		for (int i = 0; i < positions.length; i++)
		{
			buffer.append("<Position>\n");
			buffer.append("<Latitude>").append(positions[i].latitude).append("</Latitude>\n");
			buffer.append("<Longitude>").append(positions[i].longitude).append("</Longitude>\n");				
			buffer.append("<Altitude>").append(positions[i].altitude).append("</Altitude>\n");
			buffer.append("<Bearing>").append(positions[i].bearing).append("</Bearing>\n");
			buffer.append("<Speed>").append(positions[i].speed).append("</Speed>\n");
			// Description is always sent as an empty element.
			buffer.append("<Description>").append("</Description>\n");				
			buffer.append("<Time>").append(escapeXml(positions[i].time)).append("</Time>\n");
			buffer.append("<OperatorID>").append(positions[i].operatorId).append("</OperatorID>\n");
			buffer.append("<LAC>").append(positions[i].lac).append("</LAC>\n");
			buffer.append("<CELLID>").append(positions[i].cellId).append("</CELLID>\n");
			buffer.append("<SignalStrength>").append(positions[i].signalStrength).append("</SignalStrength>\n");
			// A null or empty otherInfo becomes an empty OtherInfo element rather than being left
			// out.
			if (positions[i].otherInfo != null && !positions[i].otherInfo.equals(""))
			{
				buffer.append("<OtherInfo>").append(escapeXml(positions[i].otherInfo)).append("</OtherInfo>\n");
			}
			else
			{
				buffer.append("<OtherInfo/>\n");
			}
			buffer.append("</Position>\n");
		}				
		buffer.append("</Positions>\n");
		buffer.append("</UpdatePositions>\n");
		buffer.append("</soap:Body>\n");
		buffer.append("</soap:Envelope>\n");				
			
		try
		{
			data = buffer.toString().getBytes();
			
			// Unlike the form requests, the URL stops at Service.asmx and the SOAPAction header
			// names the operation; the quotes are part of that header value.
			connection = (HttpConnection)Connector.open("http://ws.example/service/Service.asmx");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"http://ns.example/UpdatePositions\"");			
			connection.setRequestProperty("Content-Length", "" + data.length);
			connection.setRequestMethod(HttpConnection.POST);
			
			dos = connection.openDataOutputStream();
			dos.write(data);
			dos.flush();

			in = connection.openInputStream();
			String contentEncoding = connection.getHeaderField("Content-Encoding");
	        if (contentEncoding != null && contentEncoding.equals("gzip"))
	        {
	            // The raw stream stays in in and the wrapper in gzipInput; the parser is handed
	            // whichever applies.
	            gzipInput = new GzipInputStream(in);
	        }
	        
			parser = new KXmlParser();
			if (gzipInput != null)
			{
				parser.setInput(gzipInput, "utf-8" );
			}
			else
			{
				parser.setInput(in, "utf-8" );
			}
			
			doc = new Node();
			doc.parse(parser);
			// The parser is not namespace aware, so element names keep their prefix and are looked
			// up as soap:Envelope and soap:Body; a null namespace in getElement matches any
			// namespace, which is how the unprefixed response elements are found.
			Node envelope = doc.getElement(null, "soap:Envelope");
			Node body = envelope.getElement(null, "soap:Body");
			Element body2 = body.getElement(null, "UpdatePositionsResponse"); 
			Element result = body2.getElement(null, "UpdatePositionsResult");
			// The result element is read with parseTimeTag, so it must carry the same child
			// elements as a TimeTag reply; otherwise the agent gets null.
			output = parseTimeTag(result);

			dos.close();
			in.close();
			connection.close();
			if (gzipInput != null) gzipInput.close();
		}
		catch (IOException e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doUpdatePositions().IOException : " + e.getMessage());
			output = null;
			agent.connectionTimeOut();
		}
		catch (Exception e)
		{
			if (Log.logLevel == 1)			
				e.printStackTrace();
			
			Log.info("WsServiceRest.doUpdatePositions() : " + e.getMessage());
			output = null;
		}
		agent.onUpdatePositionsComplete(output);
		Log.info("### Exiting WsService.doUpdatePositions ###");
	}

	/**
	 * Escapes the XML special characters of a value written into the SOAP body.
	 */
	private static String escapeXml(String value)
	{
		if (value == null)
		{
			// Null passes through; appended to a StringBuffer by the caller it becomes the text
			// null.
			return null;
		}
		StringBuffer escaped = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char ch = value.charAt(i);
			// Each of the five XML special characters becomes its predefined entity, so a<b&c
			// becomes a&lt;b&amp;c; every other character is copied, so the result is never
			// shorter than the input.
			switch (ch)
			{
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&apos;"); break;
				default: escaped.append(ch);
			}
		}
		return escaped.toString();
	}

	/**
	 * Encodes a value of a form body: its UTF-8 bytes, with letters, digits and "-_.*" kept, a
	 * space as '+' and any other byte as %XX, so '&', '=', '+' and '%' reach the server intact.
	 */
	private static String urlEncode(String value)
	{
		if (value == null)
		{
			// Null passes through; the callers' StringBuffer.append then writes the text null.
			return null;
		}
		byte[] bytes;
		try
		{
			bytes = value.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Falls back to the platform's default charset if UTF-8 is not supported, in which
			// case non-ASCII characters are escaped from those bytes instead.
			bytes = value.getBytes();
		}
		StringBuffer encoded = new StringBuffer(bytes.length);
		for (int i = 0; i < bytes.length; i++)
		{
			// Masking turns the signed byte into 0 to 255: the first UTF-8 byte of é, 0xC3, is -61
			// as a byte and 195 after the mask, so é ends up as %C3%A9.
			int b = bytes[i] & 0xff;
			// indexOf(int) looks up the byte value as a character among -, _, . and *, which stay
			// unescaped.
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) != -1)
			{
				encoded.append((char) b);
			}
			else if (b == ' ')
			{
				encoded.append('+');
			}
			else
			{
				// High nibble then low nibble as upper-case hex: '&' is 0x26 and becomes %26, '='
				// is 0x3D and becomes %3D.
				encoded.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
			}
		}
		return encoded.toString();
	}

	/**
	 * Builds one model object from a tag element's attributes, with the class chosen by the query
	 * type: Friends gives a Route, Places a Waypoint, Contacts a Contact, and any other type
	 * returns null. A missing attribute that reaches equals or a parse call, or any parse failure,
	 * is logged and turned into null.
	 */
	private static Place parseTag(Node n, String type)
	{
		// The cast needs an Element; doGetTags only passes children that are Elements.
		Element e = (Element)n;
		Place r = null;

		try
		{
			if (type.equals("Friends"))
			{
				r = new Route();
				r.id = Long.parseLong(e.getAttributeValue(null, "id"));
				((Route)r).invisible = e.getAttributeValue(null, "isInvisible").equals("true");
				((Route)r).keepMeAt = e.getAttributeValue(null, "isKeepMeAt").equals("true");
				r.avatar = e.getAttributeValue(null, "avatar");
				r.name = e.getAttributeValue(null, "name");
				r.friendlyName = e.getAttributeValue(null, "friendlyName"); 
				r.longitude = Double.parseDouble(e.getAttributeValue(null, "latitude"));
				r.latitude = Double.parseDouble(e.getAttributeValue(null, "longitude"));
				r.namespace = e.getAttributeValue(null, "nameSpace");
				r.myPrivacyStatus = e.getAttributeValue(null, "myPrivacyStatus");
				((Route)r).lastUpdateDate = Long.parseLong(e.getAttributeValue(null, "lastUpdateDate"));		
				((Route)r).lastUsedDate = Long.parseLong(e.getAttributeValue(null, "lastUsedDate"));
				((Route)r).placeName = e.getAttributeValue(null, "placeName");
				r.description = e.getAttributeValue(null, "description");
				// Byte.parseByte accepts only -128 to 127, so a privacy value outside that range
				// throws and the tag is dropped.
				r.privacy = Byte.parseByte(e.getAttributeValue(null, "privacy"));
			}
			else if (type.equals("Places"))
			{
				r = new Waypoint();
				r.id = Long.parseLong(e.getAttributeValue(null, "id"));
				r.avatar = e.getAttributeValue(null, "avatar");
				r.name = e.getAttributeValue(null, "name");
				r.friendlyName = e.getAttributeValue(null, "friendlyName"); 
				r.longitude = Double.parseDouble(e.getAttributeValue(null, "latitude"));
				r.latitude = Double.parseDouble(e.getAttributeValue(null, "longitude"));
				r.namespace = e.getAttributeValue(null, "nameSpace");
				r.privacy = Byte.parseByte(e.getAttributeValue(null, "privacy"));
				r.myPrivacyStatus = e.getAttributeValue(null, "myPrivacyStatus");
				r.description = e.getAttributeValue(null, "description");
			}
			else if (type.equals("Contacts"))
			{
				r = new Contact();
				// The id is parsed and dropped, so a non-numeric id still rejects the contact; the
				// contact's name comes from the friendlyName attribute.
				Long.parseLong(e.getAttributeValue(null, "id"));
				((Contact)r).name = e.getAttributeValue(null, "friendlyName");
				((Contact)r).myPrivacyStatus = e.getAttributeValue(null, "myPrivacyStatus");
			}
		
    		return r;
		}
		catch (Exception ex)
		{
			if (Log.logLevel == 1)			
				ex.printStackTrace();
			Log.debug("### Exiting WsService.parseTag.Exception: " + ex.getMessage() + " ###");
    		// Null tells doGetTags to skip this tag.
    		return null;
		}
	}
	
	/**
	 * Turns a time-tag element into an ItemRecord, returning null instead of throwing when
	 * anything is missing or malformed; every caller relies on that null.
	 */
	private static ItemRecord parseTimeTag(Node node)
	{
		ItemRecord t = new ItemRecord();

		try
		{
			// Checks each required child up front with indexOf so a missing one is named in the
			// debug log; any AppException or other exception below turns the result into null.
			if (node.indexOf(null, "ReadEulaWeb", 0) == -1) throw new AppException("<ReadEulaWeb> missing");
			if (node.indexOf(null, "ReadEulaMobile", 0) == -1) throw new AppException("<ReadEulaMobile> missing");
			if (node.indexOf(null, "Usage", 0) == -1) throw new AppException("<Usage> missing");
			if (node.indexOf(null, "Invisible", 0) == -1) throw new AppException("<Invisible> missing");				
			if (node.indexOf(null, "KeepMeAt", 0) == -1) throw new AppException("<KeepMeAt> missing");
			if (node.indexOf(null, "Privacy", 0) == -1) throw new AppException("<Privacy> missing");
			if (node.indexOf(null, "LastUsed", 0) == -1) throw new AppException("<LastUsed> missing");
			if (node.indexOf(null, "CreationDate", 0) == -1) throw new AppException("<CreationDate> missing");
			if (node.indexOf(null, "GPSLocation", 0) == -1) throw new AppException("<GPSLocation> missing");
			if (node.indexOf(null, "ID", 0) == -1) throw new AppException("<ID> missing");
			if (node.indexOf(null, "Namespace", 0) == -1) throw new AppException("<Namespace> missing");
			if (node.indexOf(null, "Name", 0) == -1) throw new AppException("<Name> missing");
			if (node.indexOf(null, "Description", 0) == -1) throw new AppException("<Description> missing");
			if (node.indexOf(null, "Avatar", 0) == -1) throw new AppException("<Avatar> missing");
			if (node.indexOf(null, "MyPrivacy", 0) == -1) throw new AppException("<MyPrivacy> missing");
			if (node.indexOf(null, "Icon", 0) == -1) throw new AppException("<Icon> missing");
			if (node.indexOf(null, "LastUpdate", 0) == -1) throw new AppException("<LastUpdate> missing");

			Element nodei = node.getElement(null, "ReadEulaWeb");
			// Read and dropped: ReadEulaWeb must still have text, otherwise getText throws and the
			// record is rejected.
			nodei.getText(0);
			nodei = node.getElement(null, "ReadEulaMobile");
			// Only the exact text true counts as true; True, 1 or yes all give false.
			t.readEulaMobile = nodei.getText(0).equals("true") ? true : false;
			nodei = node.getElement(null, "Usage");
			// Usage must parse as a long even though the value is not kept.
			Long.parseLong(nodei.getText(0));
			// MyLastAccess is not in the checklist above, yet getElement throws when it is
			// missing, so it must exist though it may be empty; the same holds for PlaceName and
			// FriendlyName below.
			nodei = node.getElement(null, "MyLastAccess");
			if (nodei.getChildCount() > 0)
			{
				nodei.getText(0);
			}
			nodei = node.getElement(null, "Invisible");
			t.invisible = nodei.getText(0).equals("true") ? true : false;
			nodei = node.getElement(null, "KeepMeAt");
			t.keepMeAt = nodei.getText(0).equals("true") ? true : false;
			nodei = node.getElement(null, "Privacy");
			// Privacy must be an integer within int range; the text is parsed as a number, not
			// matched by name.
			t.privacy = Integer.parseInt(nodei.getText(0));
			nodei = node.getElement(null, "LastUsed");
			t.lastUsed = nodei.getText(0);
			nodei = node.getElement(null, "CreationDate");
			// CreationDate and GPSLocation must have text but neither is stored.
			nodei.getText(0);
			nodei = node.getElement(null, "GPSLocation");
			nodei.getText(0);
			nodei = node.getElement(null, "ID");
			t.id = Long.parseLong(nodei.getText(0));
			nodei = node.getElement(null, "PlaceName");
			// An empty PlaceName leaves t.placeName at its default.
			if (nodei.getChildCount() > 0)
			{
				t.placeName = nodei.getText(0);
			}
			nodei = node.getElement(null, "Namespace");
			t.namespace = nodei.getText(0);
			nodei = node.getElement(null, "Name");
			t.name = nodei.getText(0);
			nodei = node.getElement(null, "FriendlyName");
			if (nodei.getChildCount() > 0)
			{
				t.friendlyName = nodei.getText(0);
			}
			nodei = node.getElement(null, "Description");
			if (nodei.getChildCount() > 0)
			{
				nodei.getText(0);
			}
			nodei = node.getElement(null, "Avatar");
			t.avatar = nodei.getText(0);
			nodei = node.getElement(null, "MyPrivacy");
			String myPrivacy = nodei.getText(0);
			// getText returns null when the first child is not text, for example a nested element,
			// and then t.myPrivacy keeps its default; Icon below works the same way.
			if (myPrivacy != null)
			{
				t.myPrivacy = myPrivacy;
			}
			nodei = node.getElement(null, "Icon");
			String icon = nodei.getText(0);
			if (icon != null)
			{
				t.icon = icon;
			}
			nodei = node.getElement(null, "LastUpdate");
			t.lastUpdate = nodei.getText(0);

			Track position = new Track();
			// Position is optional: without it track is null; with it the ten listed children are
			// all required and parsed, while Description and OtherInfo inside it are optional.
			if (node.indexOf(null, "Position", 0) != -1)
			{
				nodei = node.getElement(null, "Position");
				if (nodei.indexOf(null, "Latitude", 0) == -1) throw new AppException("<Latitude> missing");
				if (nodei.indexOf(null, "Longitude", 0) == -1) throw new AppException("<Longitude> missing");
				if (nodei.indexOf(null, "Altitude", 0) == -1) throw new AppException("<Altitude> missing");
				if (nodei.indexOf(null, "Bearing", 0) == -1) throw new AppException("<Bearing> missing");
				if (nodei.indexOf(null, "Speed", 0) == -1) throw new AppException("<Speed> missing");
				if (nodei.indexOf(null, "Time", 0) == -1) throw new AppException("<Time> missing");
				if (nodei.indexOf(null, "OperatorID", 0) == -1) throw new AppException("<OperatorID> missing");
				if (nodei.indexOf(null, "LAC", 0) == -1) throw new AppException("<LAC> missing");			
				if (nodei.indexOf(null, "CELLID", 0) == -1) throw new AppException("<CELLID> missing");
				if (nodei.indexOf(null, "SignalStrength", 0) == -1) throw new AppException("<SignalStrength> missing");
				
				// Latitude, longitude and speed are read as float, altitude, bearing and the cell
				// fields as int, so an Altitude of 12.5 fails parseInt and rejects the whole
				// record.
				position.latitude = Float.parseFloat(nodei.getElement(null, "Latitude").getText(0));
				position.longitude = Float.parseFloat(nodei.getElement(null, "Longitude").getText(0));
				position.altitude = Integer.parseInt(nodei.getElement(null, "Altitude").getText(0));
				position.bearing = Integer.parseInt(nodei.getElement(null, "Bearing").getText(0));
				position.speed = Float.parseFloat(nodei.getElement(null, "Speed").getText(0));
				position.time = nodei.getElement(null, "Time").getText(0);
				position.operatorId = Integer.parseInt(nodei.getElement(null, "OperatorID").getText(0));
				position.lac = Integer.parseInt(nodei.getElement(null, "LAC").getText(0));
				position.cellId = Integer.parseInt(nodei.getElement(null, "CELLID").getText(0));
				position.signalStrength = Integer.parseInt(nodei.getElement(null, "SignalStrength").getText(0));
				
				// Description is only checked for text and then dropped.
				if (nodei.indexOf(null, "Description", 0) != -1 && nodei.getElement(null, "Description").getChildCount() > 0)
				{
					nodei.getElement(null, "Description").getText(0);
				}
				if (nodei.indexOf(null, "OtherInfo", 0) != -1 && nodei.getElement(null, "OtherInfo").getChildCount() > 0)
				{
					position.otherInfo = nodei.getElement(null, "OtherInfo").getText(0);
				}
				else
				{
					// An absent or empty OtherInfo is stored as "" rather than null.
					position.otherInfo = "";
				}
			}
			else
			{
				position = null;
			}
			
			t.track = position;			
			
			// The vias always hold exactly one Via with one ViaTime; only Minutes is kept, and
			// Precision must parse as an int but is dropped.
			Via[] viaList = new Via[1];
			viaList[0] = new Via();
			ViaTime[] viaTimes = new ViaTime[1];
			viaTimes[0] = new ViaTime();
			
			if (node.indexOf(null, "Vias", 0) != -1)
			{
				Node vias = node.getElement(null, "Vias");
				// getElement rejects a repeated name as well as a missing one, so a Vias holding
				// two Via elements, or a Times holding two Time elements, makes the whole record
				// null.
				Node via = vias.getElement(null, "Via");
				Node times = via.getElement(null, "Times");
				Node time = times.getElement(null, "Time");
				Node minutes = time.getElement(null, "Minutes");
				viaTimes[0].minutes = Float.parseFloat(minutes.getText(0));
				nodei = time.getElement(null, "Precision");
				Integer.parseInt(nodei.getText(0));
				viaList[0].times = viaTimes;
				t.vias = viaList;
			}
			else
			{
				// Without Vias, t.vias is null rather than an empty array.
				t.vias = null;
			}
		}
		catch (AppException e)
		{
			Log.debug("WsServiceRest.parseTimeTag(): " + e.getMessage());
			// The reason goes to the debug log only; callers just see null.
			t = null;
		}
		catch (Exception e)
		{
			Log.debug("WsServiceRest.parseTimeTag(): " + e.getMessage());
			t = null;
		}

		return t;
	}
}
