// Stand-in for the Dropbox server and the game's sign-in: a loopback HTTP server that serves a folder as the
// app's Dropbox with the calls the Dropbox SDK 1.5.3 makes, and a linked session that points the SDK at it.
package com.dalranix.drb.stubs;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpParams;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public class DropboxStandIn
{
	private final File folder;
	private final HttpServer server;

	public DropboxStandIn(File folder) throws IOException
	{
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public Session session()
	{
		final int port = server.getAddress().getPort();
		return new AbstractSession(new AppKeyPair("stand-in", "stand-in"), Session.AccessType.APP_FOLDER,
				new AccessTokenPair("stand-in", "stand-in"))
		{
			private boolean pointed = false;

			@Override
			public String getAPIServer() { return "127.0.0.1"; }

			@Override
			public String getContentServer() { return "127.0.0.1"; }

			@Override
			public synchronized HttpClient getHttpClient()
			{
				HttpClient client = super.getHttpClient();
				if(!pointed)
				{
					// The SDK still asks for https on port 443, but this scheme opens a plain
					// socket to the loopback server's port whatever host and port are given, so
					// nothing is encrypted, unlike with the real Dropbox servers.
					client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", new SocketFactory()
					{
						public Socket createSocket() { return new Socket(); }

						public Socket connectSocket(Socket socket, String host, int ignored, InetAddress local, int localPort,
								HttpParams params) throws IOException
						{
							Socket s = socket != null ? socket : new Socket();
							s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
							return s;
						}

						public boolean isSecure(Socket socket) { return false; }
					}, 443));
					pointed = true;
				}
				return client;
			}
		};
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			// /1/<call>/<root>/<path>, the root being "sandbox" or "dropbox"
			String[] parts = exchange.getRequestURI().getPath().split("/", 5);
			String call = parts[2];
			if(call.equals("fileops"))
			{
				String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				String path = "";
				for(String pair : form.split("&"))
					if(pair.startsWith("path=")) path = URLDecoder.decode(pair.substring(5), "UTF-8");
				File file = new File(folder, path);
				if(!file.exists()) { send(exchange, 404, error(path)); return; }
				JSONObject entry = entry(file);
				deleteAll(file);
				entry.put("is_deleted", true);
				send(exchange, 200, entry);
				return;
			}
			File file = new File(folder, parts.length > 4 ? parts[4] : "");
			// Query parameters such as overwrite and parent_rev are ignored, so an upload always
			// replaces the file under its own name, whereas Dropbox can store a conflicting upload
			// under a new name.
			if(call.equals("files_put"))
			{
				// Written aside first, so a broken upload leaves no partial file
				File upload = File.createTempFile("upload", null);
				try(InputStream body = exchange.getRequestBody())
				{
					Files.copy(body, upload.toPath(), StandardCopyOption.REPLACE_EXISTING);
					file.getParentFile().mkdirs();
					Files.move(upload.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally
				{
					upload.delete();
				}
				send(exchange, 200, entry(file));
			} else if(!file.exists() || (call.equals("files") && file.isDirectory()))
			{
				send(exchange, 404, error(exchange.getRequestURI().getPath()));
			} else if(call.equals("files"))
			{
				exchange.getResponseHeaders().add("x-dropbox-metadata", entry(file).toJSONString());
				exchange.sendResponseHeaders(200, file.length());
				try(OutputStream out = exchange.getResponseBody())
				{
					Files.copy(file.toPath(), out);
				}
			} else
			{
				JSONObject entry = entry(file);
				JSONArray contents = new JSONArray();
				File[] children = file.listFiles();
				if(children != null) for(File child : children) contents.add(entry(child));
				entry.put("contents", contents);
				send(exchange, 200, entry);
			}
		} catch(IOException | RuntimeException e)
		{
			if(exchange.getResponseCode() == -1) send(exchange, 500, error(e.toString()));
		} finally
		{
			exchange.close();
		}
	}

	@SuppressWarnings("unchecked")
	private JSONObject entry(File file)
	{
		String path = "/" + folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String modified = format.format(new Date(file.lastModified()));
		JSONObject entry = new JSONObject();
		entry.put("path", path);
		// The rev is the modification time in hex; for example, 1700000000000 gives 18bcfe56800.
		// Versions with the same timestamp therefore share a rev, whereas Dropbox gives each
		// revision its own.
		entry.put("rev", Long.toHexString(file.lastModified()));
		entry.put("is_dir", file.isDirectory());
		entry.put("modified", modified);
		entry.put("client_mtime", modified);
		entry.put("bytes", file.isDirectory() ? 0L : file.length());
		entry.put("size", (file.isDirectory() ? 0L : file.length()) + " bytes");
		entry.put("root", "app_folder");
		return entry;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject error(String path)
	{
		JSONObject error = new JSONObject();
		error.put("error", "Path '" + path + "' not found");
		return error;
	}

	private static void deleteAll(File file)
	{
		File[] children = file.listFiles();
		if(children != null) for(File child : children) deleteAll(child);
		file.delete();
	}

	private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException
	{
		byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
