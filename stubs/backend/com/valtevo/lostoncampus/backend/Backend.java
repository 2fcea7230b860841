// Stands in for the app's servers (app backend, map service, version, internships, map tiles).
package com.valtevo.lostoncampus.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One server on the loopback, http on 80 and https on 443, serving every host.
 * Users, votes, comments, feedback and push ids are kept in memory; campuses, places,
 * internships and the app version come from the files in stubs/data.
 */
public class Backend implements HttpHandler {

	private static final String DATA_DIR = "stubs/data";
	private static final String KEYSTORE = "stubs/backend.jks";
	private static final char[] KEYSTORE_PASSWORD = "lostoncampus".toCharArray();
	private static final int COMMENTS_PAGE_SIZE = 10;

	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	private static final Pattern GET_POIS = Pattern.compile("/getpois/campus(\\d+)(?:/(\\d{4})/(\\d{1,2})/(\\d{1,2})/(\\d{1,2}))?/?");
	private static final Pattern GET_VOTES = Pattern.compile("/getvotes/campus(\\d+)/?");
	private static final Pattern GET_COMMENTS = Pattern.compile("/getcomments/(poi|campus)(\\d+)(?:/before(\\d+))?/?");
	private static final Pattern GET_INTERNSHIPS = Pattern.compile("/get-internships/([^/]*)/([^/]*)");

	private static Backend sBackend;

	private HttpServer mHttp;
	private HttpsServer mHttps;
	private ExecutorService mExecutor;

	private final List<Map<String, Object>> mCampuses;
	private final List<Map<String, Object>> mPlaces;
	private final List<Map<String, Object>> mInternships;
	private final Map<String, Object> mVersion;
	private final SimpleDateFormat mUpdateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private final SecureRandom mRandom = new SecureRandom();

	private final List<Map<String, String>> mUsers = new ArrayList<Map<String, String>>();
	private final Map<Long, Map<String, Boolean>> mVotes = new HashMap<Long, Map<String, Boolean>>();
	private final List<Map<String, Object>> mComments = new ArrayList<Map<String, Object>>();
	private final List<Map<String, String>> mFeedback = new ArrayList<Map<String, String>>();
	private final List<String> mPushIds = new ArrayList<String>();
	private long mNextLocId;
	private long mNextCommentId;

	@SuppressWarnings("unchecked")
	private Backend() throws IOException {
		mCampuses = (List<Map<String, Object>>) readData("campuses.json");
		mPlaces = (List<Map<String, Object>>) readData("places.json");
		mInternships = (List<Map<String, Object>>) readData("internships.json");
		mVersion = (Map<String, Object>) readData("version.json");
		reset();
	}

	/** Starts the server once per JVM and returns it. */
	public static synchronized Backend start() {
		if (sBackend == null) {
			try {
				Backend backend = new Backend();
				backend.listen();
				sBackend = backend;
			} catch (IOException e) {
				throw new IllegalStateException("Backend could not start", e);
			}
		}
		return sBackend;
	}

	public static synchronized void stop() {
		if (sBackend != null) {
			sBackend.mHttp.stop(0);
			sBackend.mHttps.stop(0);
			sBackend.mExecutor.shutdown();
			sBackend = null;
		}
	}

	private void listen() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		mExecutor = Executors.newCachedThreadPool();
		mHttp = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		mHttp.createContext("/", this);
		mHttp.setExecutor(mExecutor);
		mHttps = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		mHttps.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		mHttps.createContext("/", this);
		mHttps.setExecutor(mExecutor);
		mHttp.start();
		mHttps.start();
	}

	private static SSLContext sslContext() throws IOException {
		try {
			KeyStore keyStore = KeyStore.getInstance("JKS");
			InputStream in = new FileInputStream(KEYSTORE);
			try {
				keyStore.load(in, KEYSTORE_PASSWORD);
			} finally {
				in.close();
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, KEYSTORE_PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Forgets every user, vote, comment, feedback and push id. */
	public synchronized void reset() {
		mUsers.clear();
		mVotes.clear();
		mComments.clear();
		mFeedback.clear();
		mPushIds.clear();
		mNextLocId = 1;
		mNextCommentId = 1;
	}

	/** Each user's posted fields plus "locid" and "keyhash". */
	public synchronized List<Map<String, String>> getUsers() {
		return new ArrayList<Map<String, String>>(mUsers);
	}

	/** Each feedback's posted fields. */
	public synchronized List<Map<String, String>> getFeedback() {
		return new ArrayList<Map<String, String>>(mFeedback);
	}

	public synchronized List<String> getPushIds() {
		return new ArrayList<String>(mPushIds);
	}

	@Override
	public void handle(HttpExchange pExchange) throws IOException {
		try {
			String path = pExchange.getRequestURI().getPath();
			Map<String, String> params = readForm(pExchange);
			if (path.endsWith(".png")) {
				send(pExchange, 200, "image/png", png(path));
				return;
			}
			Object reply;
			int status = 200;
			try {
				synchronized (this) {
					// a user's key hash is taken only over https
					reply = params.containsKey("keyhash") && !(pExchange instanceof HttpsExchange) ? error("Secure connection required") : reply(path, params);
				}
				if (reply == null) {
					status = 404;
					reply = error("Not found");
				}
			} catch (NumberFormatException e) {
				status = 400;
				reply = error("Invalid request");
			}
			send(pExchange, status, "application/json; charset=utf-8", Json.write(reply).getBytes("UTF-8"));
		} finally {
			pExchange.close();
		}
	}

	private Object reply(String pPath, Map<String, String> pParams) {
		if (pPath.equals("/getallcampuses")) {
			List<Object> campuses = new ArrayList<Object>();
			for (Map<String, Object> campus : mCampuses) {
				Map<String, Object> copy = new LinkedHashMap<String, Object>(campus);
				copy.remove("north");
				copy.remove("south");
				copy.remove("east");
				copy.remove("west");
				campuses.add(copy);
			}
			return campuses;
		}
		if (pPath.equals("/getvalidcampuses")) {
			List<Object> campuses = new ArrayList<Object>();
			for (Map<String, Object> campus : mCampuses) {
				if (campus.containsKey("north")) {
					campuses.add(campus);
				}
			}
			return campuses;
		}
		if (pPath.equals("/setup")) {
			return setup(pParams);
		}
		if (pPath.equals("/vote")) {
			return vote(pParams);
		}
		if (pPath.equals("/comment")) {
			return comment(pParams);
		}
		if (pPath.equals("/feedback")) {
			if (findUser(pParams) == null) {
				return error("Invalid user");
			}
			mFeedback.add(pParams);
			return ok();
		}
		if (pPath.equals("/postandroidkey")) {
			String regId = pParams.get("regId");
			if (regId != null && !mPushIds.contains(regId)) {
				mPushIds.add(regId);
			}
			return ok();
		}
		if (pPath.equals("/postandroidkey/unregister")) {
			mPushIds.remove(pParams.get("regId"));
			return ok();
		}
		if (pPath.equals("/version")) {
			return mVersion;
		}
		if (pPath.equals("/get-internship")) {
			Map<String, Object> internship = findById(mInternships, Long.parseLong(pParams.get("id")));
			if (internship == null) {
				return error("Internship not found");
			}
			Map<String, Object> details = new LinkedHashMap<String, Object>(internship);
			details.remove("state");
			details.remove("area");
			return object("results", details);
		}
		Matcher m = GET_POIS.matcher(pPath);
		if (m.matches()) {
			return places(Long.parseLong(m.group(1)), m.group(2) == null ? null : m);
		}
		m = GET_VOTES.matcher(pPath);
		if (m.matches()) {
			return votes(Long.parseLong(m.group(1)));
		}
		m = GET_COMMENTS.matcher(pPath);
		if (m.matches()) {
			long before = m.group(3) == null ? Long.MAX_VALUE : Long.parseLong(m.group(3));
			return comments(m.group(1).equals("poi"), Long.parseLong(m.group(2)), before);
		}
		m = GET_INTERNSHIPS.matcher(pPath);
		if (m.matches()) {
			List<Object> results = new ArrayList<Object>();
			for (Map<String, Object> internship : mInternships) {
				if (m.group(1).equalsIgnoreCase((String) internship.get("state"))
						&& m.group(2).equalsIgnoreCase((String) internship.get("area"))) {
					Map<String, Object> item = object("id", internship.get("id"));
					item.put("organisation", internship.get("organisation"));
					item.put("position", internship.get("position"));
					item.put("closed", internship.get("closed"));
					results.add(item);
				}
			}
			return object("results", results);
		}
		return null;
	}

	private Object setup(Map<String, String> pParams) {
		String email = pParams.get("email") == null ? "" : pParams.get("email").trim();
		if (email.length() == 0) {
			return error("Email is empty");
		}
		if (!EMAIL.matcher(email).matches()) {
			return error("Email is invalid");
		}
		boolean campusKnown = false;
		for (Map<String, Object> campus : mCampuses) {
			campusKnown |= ("" + number(campus.get("campusid"))).equals(pParams.get("campusid"));
		}
		if (!campusKnown) {
			return error("Campus is invalid");
		}
		byte[] bytes = new byte[16];
		mRandom.nextBytes(bytes);
		StringBuilder keyhash = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			keyhash.append(String.format("%02x", bytes[i] & 0xff));
		}
		long locid = mNextLocId++;
		Map<String, String> user = new LinkedHashMap<String, String>(pParams);
		user.put("locid", "" + locid);
		user.put("keyhash", keyhash.toString());
		mUsers.add(user);

		Map<String, Object> locuser = object("keyhash", keyhash.toString());
		locuser.put("locid", locid);
		Map<String, Object> reply = ok();
		reply.put("locuser", locuser);
		return reply;
	}

	private Object vote(Map<String, String> pParams) {
		Map<String, String> user = findUser(pParams);
		if (user == null) {
			return error("Invalid user");
		}
		long poi = Long.parseLong(pParams.get("poi"));
		Map<String, Boolean> placeVotes = mVotes.get(poi);
		if (placeVotes == null) {
			placeVotes = new HashMap<String, Boolean>();
			mVotes.put(poi, placeVotes);
		}
		// a user's new vote replaces their old one
		placeVotes.put(user.get("locid"), "1".equals(pParams.get("vote")));
		Map<String, Object> reply = ok();
		reply.putAll(voteCount(placeVotes));
		return reply;
	}

	private static Map<String, Object> voteCount(Map<String, Boolean> pPlaceVotes) {
		long loves = 0;
		for (Boolean love : pPlaceVotes.values()) {
			if (love.booleanValue()) {
				loves++;
			}
		}
		Map<String, Object> count = object("loves", loves);
		count.put("hates", pPlaceVotes.size() - loves);
		return count;
	}

	private Object votes(long pCampusId) {
		Map<String, Object> votes = new LinkedHashMap<String, Object>();
		for (Map<String, Object> place : mPlaces) {
			Map<String, Boolean> placeVotes = mVotes.get(place.get("id"));
			if (number(place.get("campus")) == pCampusId && placeVotes != null) {
				votes.put("" + place.get("id"), voteCount(placeVotes));
			}
		}
		return object("votes", votes);
	}

	private Object comment(Map<String, String> pParams) {
		Map<String, String> user = findUser(pParams);
		if (user == null) {
			return error("Invalid user");
		}
		long poi = Long.parseLong(pParams.get("poi"));
		Map<String, Object> place = findById(mPlaces, poi);
		String category = "";
		String placeName = "";
		if (place != null && !place.containsKey("delete")) {
			placeName = (String) place.get("name");
			List<?> cats = (List<?>) place.get("cats");
			if (cats != null && cats.size() > 0) {
				category = (String) cats.get(0);
			}
		}
		Map<String, Object> comment = object("id", mNextCommentId++);
		comment.put("comment", pParams.get("comment") == null ? "" : pParams.get("comment"));
		comment.put("firstname", user.get("firstname"));
		comment.put("lastname", user.get("familyname"));
		comment.put("time", System.currentTimeMillis() / 1000);
		comment.put("poi", poi);
		comment.put("poiname", placeName);
		comment.put("category", category);
		mComments.add(comment);

		List<Object> comments = new ArrayList<Object>();
		comments.add(comment);
		Map<String, Object> reply = ok();
		reply.put("comments", comments);
		return reply;
	}

	/** The newest page of comments older than pBefore, on one place or on a whole campus. */
	private Object comments(boolean pByPlace, long pId, long pBefore) {
		List<Object> page = new ArrayList<Object>();
		for (int i = mComments.size() - 1; i >= 0 && page.size() < COMMENTS_PAGE_SIZE; i--) {
			Map<String, Object> comment = mComments.get(i);
			long poi = number(comment.get("poi"));
			boolean matches;
			if (pByPlace) {
				matches = poi == pId;
			} else {
				Map<String, Object> place = findById(mPlaces, poi);
				matches = place != null && number(place.get("campus")) == pId;
			}
			if (matches && number(comment.get("id")) < pBefore) {
				page.add(comment);
			}
		}
		return object("comments", page);
	}

	/** All current places of a campus, or those changed since the given local hour. */
	private Object places(long pCampusId, Matcher pSince) {
		long since = 0;
		if (pSince != null) {
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(Integer.parseInt(pSince.group(2)), Integer.parseInt(pSince.group(3)) - 1,
					Integer.parseInt(pSince.group(4)), Integer.parseInt(pSince.group(5)), 0, 0);
			since = c.getTimeInMillis();
		}
		List<Object> places = new ArrayList<Object>();
		for (Map<String, Object> place : mPlaces) {
			if (number(place.get("campus")) != pCampusId) {
				continue;
			}
			boolean deleted = place.containsKey("delete");
			if (pSince == null) {
				if (!deleted) {
					places.add(stripUpdated(place));
				}
			} else if (updateTime(place) >= since) {
				if (deleted) {
					Map<String, Object> delete = object("id", place.get("id"));
					delete.put("delete", 1);
					places.add(delete);
				} else {
					places.add(stripUpdated(place));
				}
			}
		}
		if (pSince != null && places.size() == 0) {
			return object("poi", 0);
		}
		return object("poi", places);
	}

	private long updateTime(Map<String, Object> pPlace) {
		try {
			return mUpdateFormat.parse((String) pPlace.get("updated")).getTime();
		} catch (ParseException e) {
			throw new IllegalStateException("Bad update time in " + pPlace, e);
		}
	}

	private static Map<String, Object> stripUpdated(Map<String, Object> pPlace) {
		Map<String, Object> copy = new LinkedHashMap<String, Object>(pPlace);
		copy.remove("updated");
		return copy;
	}

	private Map<String, String> findUser(Map<String, String> pParams) {
		for (Map<String, String> user : mUsers) {
			if (user.get("locid").equals(pParams.get("locid")) && user.get("keyhash").equals(pParams.get("keyhash"))) {
				return user;
			}
		}
		return null;
	}

	private static Map<String, Object> findById(List<Map<String, Object>> pList, long pId) {
		for (Map<String, Object> item : pList) {
			if (number(item.get("id")) == pId) {
				return item;
			}
		}
		return null;
	}

	private static long number(Object pValue) {
		return ((Number) pValue).longValue();
	}

	private static Map<String, Object> object(String pKey, Object pValue) {
		Map<String, Object> object = new LinkedHashMap<String, Object>();
		object.put(pKey, pValue);
		return object;
	}

	private static Map<String, Object> ok() {
		return object("errors", 0);
	}

	private static Map<String, Object> error(String pMessage) {
		Map<String, Object> error = object("errors", 1);
		List<Object> messages = new ArrayList<Object>();
		messages.add(pMessage);
		error.put("errormessage", messages);
		return error;
	}

	/** A small PNG whose colour follows the path; map tiles are 256 pixels square. */
	private static byte[] png(String pPath) throws IOException {
		boolean tile = pPath.startsWith("/tiles2/");
		BufferedImage image = new BufferedImage(tile ? 256 : 160, tile ? 256 : 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(pPath.hashCode() & 0xffffff));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.WHITE);
		g.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> readForm(HttpExchange pExchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = pExchange.getRequestBody();
		byte[] buf = new byte[2048];
		int n;
		while ((n = in.read(buf)) >= 0) {
			body.write(buf, 0, n);
		}
		String charset = "UTF-8";
		String type = pExchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.indexOf("charset=") >= 0) {
			charset = type.substring(type.indexOf("charset=") + 8).trim();
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		String text = new String(body.toByteArray(), "ISO-8859-1");
		if (text.length() > 0) {
			String[] pairs = text.split("&");
			for (int i = 0; i < pairs.length; i++) {
				int eq = pairs[i].indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pairs[i].substring(0, eq), charset),
							URLDecoder.decode(pairs[i].substring(eq + 1), charset));
				}
			}
		}
		return params;
	}

	private static void send(HttpExchange pExchange, int pStatus, String pType, byte[] pBody) throws IOException {
		pExchange.getResponseHeaders().set("Content-Type", pType);
		pExchange.sendResponseHeaders(pStatus, pBody.length);
		OutputStream out = pExchange.getResponseBody();
		out.write(pBody);
		out.close();
	}

	private static Object readData(String pName) throws IOException {
		byte[] bytes = Files.readAllBytes(new File(DATA_DIR, pName).toPath());
		return Json.parse(new String(bytes, "UTF-8"));
	}
}
