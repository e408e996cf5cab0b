/*
 * Flickr stand-in: not Flickr, and no copy of it. A small REST server on this machine that answers the
 * methods Feditor calls, from its own state: one registered app (the key and secret of
 * res/values/strings.xml), one account with a Twitter blog, and the photos of one folder's image files.
 * Creating it also points Flickr's https hosts at it, in this JVM only (see route()).
 * By hand: java stubs/flickr/FlickrStub.java [port] [photo folder]
 */
package flickr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class FlickrStub
{
	public static final String API_KEY = "YOUR_API_KEY";
	public static final String SECRET = "YOUR_SECRET";
	public static final String NSID = "10000001@N00";
	public static final String USERNAME = "feditor-user";
	public static final String BLOG_ID = "72157600000000001";
	/** The setting that points Flickr's hosts at this machine: the stand-in's host:port. */
	public static final String ADDRESS = "flickr.stub.address";
	private static final String ROUTED = "flickr.stub.routed";

	public static class Photo
	{
		public final String id;
		public final String secret;
		public final String taken;
		public final File file;
		public final int width;
		public final int height;
		public String title;
		public String description = "";
		public int ispublic = 1;
		public int isfriend;
		public int isfamily;

		Photo(String id, String secret, File file, BufferedImage image)
		{
			this.id = id;
			this.secret = secret;
			this.file = file;
			this.width = image.getWidth();
			this.height = image.getHeight();
			this.taken = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified()));
			this.title = file.getName().replaceFirst("\\.[^.]*$", "");
		}
	}

	static class Fail extends Exception
	{
		final int code;

		Fail(int code, String msg)
		{
			super(msg);
			this.code = code;
		}
	}

	public final List<Photo> photos = new ArrayList<>();
	public final Set<String> tokens = new HashSet<>();
	/** Each post to the Twitter blog: "photo id: text". */
	public final List<String> posts = new ArrayList<>();
	private final Set<String> miniTokens = new HashSet<>();
	private final Random random = new Random();
	private final HttpServer server;

	public FlickrStub(int port, File folder) throws IOException
	{
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for(File f : files)
		{
			BufferedImage image = ImageIO.read(f);
			if(image != null)
			{
				photos.add(new Photo(String.valueOf(5000000001L + photos.size()), Long.toHexString(random.nextLong()), f, image));
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
		server.start();
		System.setProperty(ADDRESS, address());
		route();
	}

	public String address()
	{
		return server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * Sends https requests for api.flickr.com and www.flickr.com to the address in the ADDRESS property, read
	 * at each connection; https to any other host fails. Installed once a JVM, the flag kept as a property
	 * since the class may be loaded by more than one class loader.
	 */
	static void route()
	{
		if(System.getProperty(ROUTED) != null)
		{
			return;
		}
		System.setProperty(ROUTED, "true");
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler()
		{
			@Override
			protected URLConnection openConnection(URL u) throws IOException
			{
				if(!u.getHost().equals("api.flickr.com") && !u.getHost().equals("www.flickr.com"))
				{
					throw new IOException("only Flickr's hosts are served here: " + u);
				}
				return new URL("http://" + System.getProperty(ADDRESS) + u.getFile()).openConnection();
			}
		});
	}

	private synchronized void serve(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		Photo photo = path.startsWith("/photos/") ? photo(path.substring(8).replaceFirst("_.*", "")) : null;
		byte[] body;
		if(path.startsWith("/auth-"))
		{
			String mini = String.format("%03d-%03d-%03d", random.nextInt(1000), random.nextInt(1000), random.nextInt(1000));
			miniTokens.add(mini);
			body = ("<html><body>Feditor may now edit your photos. Your mini-token: " + mini + "</body></html>").getBytes(StandardCharsets.UTF_8);
		}
		else if(photo != null)
		{
			body = path.endsWith("_sq") ? square(photo) : Files.readAllBytes(photo.file.toPath());
		}
		else if(path.equals("/services/rest/"))
		{
			String rsp;
			try
			{
				rsp = "<rsp stat=\"ok\">" + call(query(ex.getRequestURI().getRawQuery())) + "</rsp>";
			}
			catch(Fail f)
			{
				rsp = "<rsp stat=\"fail\"><err code=\"" + f.code + "\" msg=\"" + esc(f.getMessage()) + "\"/></rsp>";
			}
			body = ("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" + rsp).getBytes(StandardCharsets.UTF_8);
		}
		else
		{
			ex.sendResponseHeaders(404, -1);
			return;
		}
		ex.sendResponseHeaders(200, body.length);
		try(OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> p = new HashMap<>();
		for(String pair : raw == null ? new String[0] : raw.split("&"))
		{
			String[] nv = pair.split("=", 2);
			p.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), nv.length < 2 ? "" : URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
		}
		return p;
	}

	private String call(Map<String, String> p) throws Fail
	{
		if(!API_KEY.equals(p.get("api_key")))
		{
			throw new Fail(100, "Invalid API Key");
		}
		String sig = p.remove("api_sig");
		StringBuilder signed = new StringBuilder(SECRET);
		for(Map.Entry<String, String> e : new TreeMap<>(p).entrySet())
		{
			signed.append(e.getKey()).append(e.getValue());
		}
		if(sig == null || !sig.equals(md5(signed.toString())))
		{
			throw new Fail(96, "Invalid signature");
		}
		String method = String.valueOf(p.get("method"));
		if(method.equals("flickr.auth.getFullToken"))
		{
			if(!miniTokens.remove(p.get("mini_token")))
			{
				throw new Fail(108, "Invalid mini-token");
			}
			String token = Math.abs(random.nextLong()) + "-" + Long.toHexString(random.nextLong());
			tokens.add(token);
			return "<auth><token>" + token + "</token><perms>write</perms><user nsid=\"" + NSID + "\" username=\"" + USERNAME + "\" fullname=\"Feditor User\"/></auth>";
		}
		if(!tokens.contains(p.get("auth_token")))
		{
			throw new Fail(98, "Invalid auth token");
		}
		switch(method)
		{
		case "flickr.photos.search":
			if(!NSID.equals(p.get("user_id")))
			{
				throw new Fail(2, "Unknown user");
			}
			// Accepts any per_page, where Flickr caps it at 500, and ignores every search argument
			// but user_id, page and per_page.
			int perPage = Integer.parseInt(p.getOrDefault("per_page", "100"));
			int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
			StringBuilder sb = new StringBuilder("<photos page=\"" + page + "\" pages=\"" + (photos.size() + perPage - 1) / perPage
					+ "\" perpage=\"" + perPage + "\" total=\"" + photos.size() + "\">");
			String base = "http://" + address() + "/photos/";
			for(Photo ph : photos.subList(Math.min((page - 1) * perPage, photos.size()), Math.min(page * perPage, photos.size())))
			{
				// Always includes url_s, url_sq, datetaken and sizes, where Flickr adds them only
				// when named in extras; server and farm are fixed at 1 here.
				sb.append("<photo id=\"" + ph.id + "\" owner=\"" + NSID + "\" secret=\"" + ph.secret + "\" server=\"1\" farm=\"1\" title=\"" + esc(ph.title)
						+ "\" ispublic=\"" + ph.ispublic + "\" isfriend=\"" + ph.isfriend + "\" isfamily=\"" + ph.isfamily + "\" datetaken=\"" + ph.taken
						+ "\" datetakengranularity=\"0\" url_s=\"" + base + ph.id + "_s\" height_s=\"" + ph.height + "\" width_s=\"" + ph.width
						+ "\" url_sq=\"" + base + ph.id + "_sq\" height_sq=\"75\" width_sq=\"75\"/>");
			}
			return sb + "</photos>";
		case "flickr.photos.getInfo":
			Photo info = known(p);
			// Gives only id, secret, title and description, where Flickr's getInfo also carries
			// owner, dates, visibility and more.
			return "<photo id=\"" + info.id + "\" secret=\"" + info.secret + "\"><title>" + esc(info.title) + "</title><description>" + esc(info.description) + "</description></photo>";
		case "flickr.photos.setMeta":
			Photo meta = known(p);
			meta.title = p.get("title");
			meta.description = p.getOrDefault("description", "");
			return "";
		case "flickr.photos.setPerms":
			Photo perms = known(p);
			perms.ispublic = Integer.parseInt(p.get("is_public"));
			perms.isfriend = Integer.parseInt(p.get("is_friend"));
			perms.isfamily = Integer.parseInt(p.get("is_family"));
			return "";
		case "flickr.blogs.getList":
			return "<blogs>" + (p.getOrDefault("service", "Twitter").equals("Twitter")
					? "<blog id=\"" + BLOG_ID + "\" name=\"" + USERNAME + "\" service=\"Twitter\" needspassword=\"0\"/>" : "") + "</blogs>";
		case "flickr.blogs.postPhoto":
			if(!BLOG_ID.equals(p.get("blog_id")))
			{
				throw new Fail(1, "Blog not found");
			}
			posts.add(known(p).id + ": " + p.get("title"));
			System.out.println("Flickr stand-in: posted to Twitter: " + posts.get(posts.size() - 1));
			return "";
		default:
			throw new Fail(112, "Method \"" + method + "\" not found");
		}
	}

	private Photo photo(String id)
	{
		for(Photo ph : photos)
		{
			if(ph.id.equals(id))
			{
				return ph;
			}
		}
		return null;
	}

	private Photo known(Map<String, String> p) throws Fail
	{
		Photo ph = photo(p.get("photo_id"));
		if(ph == null)
		{
			throw new Fail(1, "Photo not found");
		}
		return ph;
	}

	/** The photo's centre square, scaled to 75 by 75, as PNG. */
	private static byte[] square(Photo photo) throws IOException
	{
		BufferedImage image = ImageIO.read(photo.file);
		int side = Math.min(image.getWidth(), image.getHeight());
		BufferedImage sq = new BufferedImage(75, 75, BufferedImage.TYPE_INT_RGB);
		int x = (image.getWidth() - side) / 2, y = (image.getHeight() - side) / 2;
		sq.createGraphics().drawImage(image, 0, 0, 75, 75, x, y, x + side, y + side, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(sq, "png", out);
		return out.toByteArray();
	}

	private static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String md5(String s)
	{
		try
		{
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		}
		catch(java.security.NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException
	{
		FlickrStub stub = new FlickrStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(args.length > 1 ? args[1] : "."));
		System.out.println("Flickr stand-in on http://" + stub.address() + "/services/rest/ with " + stub.photos.size() + " photos");
		System.out.println("Authorization page: http://" + stub.address() + "/auth-YOUR_APP_ID");
	}
}
