package com.valtevo.lostoncampus.poi;

import android.util.Log;

import com.valtevo.lostoncampus.Category;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Initial POI descriptor</p>
 * <p>Contains all POI fields, populated from the server JSON, with getters for each.</p>
 *
 */
public class PointOfInterest implements IPointOfInterest {
	
	/**
	 * Set only through setDatabaseId; it stays 0 until then.
	 */
	private long mDatabaseId;			// local database ID. No correlation to campus ID
	private boolean hasParentId = false;// whether the POI has a parent POI
	private boolean hasParentName = false;// whether the POI's parent POI has a name
	private boolean hasParentCat = false; // whether the POI's parent POI has a category
	private boolean hasLevel = false;	// whether the POI has a level ID
	private boolean hasLevelName = false;//whether the POI has a level name
	private boolean hasLevelOrder = false;//whether the POI has a level order
	private boolean hasLocation = false;// whether the POI has both a lat and a lon
	private boolean hasHours = false;	// whether the POI has any inputted operating hours
	private boolean hasLevels = false;	// whether the POI has multiple levels (can change over time)
	private boolean hasLinks = false;	// whether the POI has links (can change over time)
	private boolean hasImages = false;  // whether the POI has images (can change over time)
	
	private boolean hasDescription = false;//whether the POI has a description
	private boolean hasKeywords = false;// whether the POI has keywords
	private int mVoteLove = 0;			// votes indicating the POI is liked
	private int mVoteHate = 0;			// votes indicating the POI is disliked
	
	private String mJSONString;			// saved JSON for this POI
	/**
	 * No presence flag exists for id or campus; a missing key leaves 0, which callers cannot tell
	 * apart from a real 0.
	 */
	private long mId;					// POI's system ID TODO: ensure positive
	private long mParentId;				// ID of parent POI TODO: ensure positive
	private String mParentName;			// name of parent POI
	private Category[] mParentCat;		// categories of parent POI
	private String mLevel;				// possible ID of POI's current level
	private String mLevelName;
	private int mLevelOrder;
	private long mCampusId;				// POI's campus
	private String mLatitude;			// POI's latitude
	private String mLongitude;			// POI's longitude
	private PointOfInterestHours mHours;// hours of this POI
	private Category[] mCategories;		// this POI's categories
	private String mDescription;		// text description of the POI
	private String mKeywords;			// long list of keywords
	private String mName;				// POI name
	private PointOfInterestLink[] mLinks;		// POI links
	private PointOfInterestLevel[] mLevels;		// POI levels if it has more than one
	private PointOfInterestImage[] mImgs;
	
	/**
	 * <p>Create fully initialized POI object from JSON</p>
	 * @param pJSONObject server-supplied POI object
	 */
	public PointOfInterest(JSONObject pJSONObject) throws JSONException {
		long init = System.currentTimeMillis();
		// Saved before any field is read, so it holds the whole server object, including keys this
		// class ignores. Every key is optional: an absent key leaves its field at the Java default
		// and its has-flag false.
		mJSONString = pJSONObject.toString();
		
		try {
			
			if(pJSONObject.has("id"))
				mId = pJSONObject.getLong("id");//TODO: check for -1, 0 or otherwise invalid values (?)
				
			if(pJSONObject.has("parent"))
			{
				hasParentId = true;
				mParentId = pJSONObject.getLong("parent");//TODO: make sure this is 0 or greater (?)
			}
			
			if(pJSONObject.has("parentname"))
			{
				hasParentName = true;
				mParentName = pJSONObject.getString("parentname");
			}
			
			if(pJSONObject.has("parentcat"))
			{
				hasParentCat = true;
				// Splits only on a comma followed by a space, so "a,b" stays a single entry; an
				// empty string still yields one entry.
				String[] makeSplit = pJSONObject.getString("parentcat").split(", ");
				mParentCat = new Category[makeSplit.length];
				for(int i=0; i<makeSplit.length; i++)
				{
					mParentCat[i] = Category.getCategory(makeSplit[i]);
				}
			}
			
			
			if(pJSONObject.has("level"))
			{
				hasLevel = true;
				mLevel = pJSONObject.getString("level");
			}
			
			if(pJSONObject.has("levelname"))
			{
				hasLevelName = true;
				mLevelName = pJSONObject.getString("levelname");
			}
			
			if(pJSONObject.has("levelorder"))
			{
				hasLevelOrder = true;
				mLevelOrder = pJSONObject.getInt("levelorder");
			}
			
			if(pJSONObject.has("campus"))
			{
				mCampusId = pJSONObject.getLong("campus");//TODO: see above
			}
			
			// Order matters here. lat sets hasLocation, and the lon check below clears it when lon
			// is missing, so hasLocation ends true only when both keys exist. A lon without a lat
			// leaves it false.
			if(pJSONObject.has("lat"))
			{
				mLatitude = pJSONObject.getString("lat");
				hasLocation = true; // TODO: ensure valid range, send crashlytics otherwise
			}
			
			if(pJSONObject.has("lon"))
			{
				mLongitude = pJSONObject.getString("lon");
			} else {
				hasLocation = false;
			}
			
			// The hours object is created by whichever of the fourteen day keys comes first, and
			// hasHours is set along with it. Days with no key keep null open or close values.
			if(pJSONObject.has("monopen"))
			{
				if(mHours == null)
				{
					mHours = new PointOfInterestHours();
					hasHours = true;
				}
				mHours.setMonOpen(pJSONObject.getString("monopen"));
			}
			
			if(pJSONObject.has("monclose"))
			{
				if(mHours == null)
				{
					mHours = new PointOfInterestHours();
					hasHours = true;
				}
				mHours.setMonClose(pJSONObject.getString("monclose"));
			}
			
			if(pJSONObject.has("tueopen"))
			{
				if(mHours == null)
				{
					mHours = new PointOfInterestHours();
					hasHours = true;
				}
				mHours.setTueOpen(pJSONObject.getString("tueopen"));
			}
			
			if(pJSONObject.has("tueclose"))
			{
				if(mHours == null)
				{
					mHours = new PointOfInterestHours();
					hasHours = true;
				}
				mHours.setTueClose(pJSONObject.getString("tueclose"));
			}
			
			if(pJSONObject.has("wedopen"))
			{
				if(mHours == null)
				{
					mHours = new PointOfInterestHours();
					hasHours = true;
				}
				mHours.setWedOpen(pJSONObject.getString("wedopen"));
			}
			
			if(pJSONObject.has("wedclose"))
			{
				if(mHours == null)
				{
					mHours = new PointOfInterestHours();
					hasHours = true;
				}
				mHours.setWedClose(pJSONObject.getString("wedclose"));
			}
			
			if(pJSONObject.has("thuopen"))
			{
				if(mHours == null)
				{
					mHours = new PointOfInterestHours();
					hasHours = true;
				}
				mHours.setThuOpen(pJSONObject.getString("thuopen"));
			}
			
			if(pJSONObject.has("thuclose"))
			{
				if(mHours == null)
				{
					mHours = new PointOfInterestHours();
					hasHours = true;
				}
				mHours.setThuClose(pJSONObject.getString("thuclose"));
			}
			
			if(pJSONObject.has("friopen"))
			{
				if(mHours == null)
				{
					mHours = new PointOfInterestHours();
					hasHours = true;
				}
				mHours.setFriOpen(pJSONObject.getString("friopen"));
			}
			
			if(pJSONObject.has("friclose"))
			{
				if(mHours == null)
				{
					mHours = new PointOfInterestHours();
					hasHours = true;
				}
				mHours.setFriClose(pJSONObject.getString("friclose"));
			}
			
			if(pJSONObject.has("satopen"))
			{
				if(mHours == null)
				{
					mHours = new PointOfInterestHours();
					hasHours = true;
				}
				mHours.setSatOpen(pJSONObject.getString("satopen"));
			}
			
			if(pJSONObject.has("satclose"))
			{
				if(mHours == null)
				{
					mHours = new PointOfInterestHours();
					hasHours = true;
				}
				mHours.setSatClose(pJSONObject.getString("satclose"));
			}
			
			if(pJSONObject.has("sunopen"))
			{
				if(mHours == null)
				{
					mHours = new PointOfInterestHours();
					hasHours = true;
				}
				mHours.setSunOpen(pJSONObject.getString("sunopen"));
			}
			
			if(pJSONObject.has("sunclose"))
			{
				if(mHours == null)
				{
					mHours = new PointOfInterestHours();
					hasHours = true;
				}
				mHours.setSunClose(pJSONObject.getString("sunclose"));
			}
			
			// Categories have no flag; without "cats", getCategories returns null rather than an
			// empty array.
			if(pJSONObject.has("cats"))
			{
				JSONArray mCats = pJSONObject.getJSONArray("cats");
				mCategories = new Category[mCats.length()];
				
				for(int i = 0; i < mCats.length(); i++)
				{
					mCategories[i] = Category.getCategory(mCats.getString(i));
				}
			}
			
			if(pJSONObject.has("descr"))
			{
				hasDescription = true;
				mDescription = pJSONObject.getString("descr");
			}
			
			if(pJSONObject.has("keywords"))
			{
				hasKeywords = true;
				mKeywords = pJSONObject.getString("keywords");
			}
			
			if(pJSONObject.has("name"))
			{
				mName = pJSONObject.getString("name");
			}
			
			// hasLinks, hasLevels and hasImages turn true whenever the key exists, even if its
			// array is empty.
			if(pJSONObject.has("links"))
			{
				hasLinks = true;
				JSONArray mLnks = pJSONObject.getJSONArray("links");
				mLinks = new PointOfInterestLink[mLnks.length()];
				for(int i = 0; i < mLnks.length(); i++)
				{
					// getJSONObject throws for a non-object element and aborts the whole POI.
					// Errors inside a link's own fields are instead swallowed by
					// PointOfInterestLink.
					JSONObject mLnk = mLnks.getJSONObject(i);
					mLinks[i] = new PointOfInterestLink(mLnk);
				}
			}
			if(pJSONObject.has("levels"))
			{
				hasLevels = true;
				JSONArray mLvls = pJSONObject.getJSONArray("levels");
				mLevels = new PointOfInterestLevel[mLvls.length()];
				for(int i = 0; i < mLvls.length(); i++)
				{
					JSONObject mLvl = mLvls.getJSONObject(i);
					mLevels[i] = new PointOfInterestLevel(mLvl);
				}
			}
			if(pJSONObject.has("imgs"))
			{
				hasImages = true;
				JSONArray mImages = pJSONObject.getJSONArray("imgs");
				mImgs = new PointOfInterestImage[mImages.length()];
				for(int i=0; i<mImages.length(); i++)
				{
					JSONObject mImage = mImages.getJSONObject(i);
					mImgs[i] = new PointOfInterestImage(mImage);
				}
			}
		} catch (JSONException e) {
			// Logged and rethrown, so no partly built POI reaches the caller.
			Log.e("LostOnCampus", "Point of Interest failed to populate. Invalid JSON");
			e.printStackTrace();
			//TODO: build craslytics error report
			throw e;
		}
		long finit = System.currentTimeMillis();
	}
	
	public void setDatabaseId(long pDatabaseId) { mDatabaseId = pDatabaseId; }
	
	public PointOfInterestHours getHours() { return mHours; }
	
	public boolean hasHours() { return hasHours; }
	
	public long getDatabaseId() { return mDatabaseId; }
	
	@Override
	public long getId() { return mId; }
	
	public long getParentId() { return mParentId; }
	
	public boolean hasParentId() { return hasParentId; }
	
	public String getParentName() { return mParentName; }
	
	public boolean hasParentName() { return hasParentName; }
	
	public Category[] getParentCategory() { return mParentCat; }
	
	public boolean hasParentCategory() { return hasParentCat; }
	
	public String getLevel() { return mLevel; }
	
	public boolean hasLevel() { return hasLevel; }
	
	public String getLevelName() { return mLevelName; }
	
	public boolean hasLevelName() { return hasLevelName; }
	
	/**
	 * Returns 0 when the key was absent, so check hasLevelOrder first.
	 */
	public int getLevelOrder() { return mLevelOrder; }
	
	public boolean hasLevelOrder() { return hasLevelOrder; }
	
	public long getCampusId() { return mCampusId; }
	
	public String getLatitude() { return mLatitude; }
	
	public String getLongitude() { return mLongitude; }
	
	/**
	 * These getters return the arrays held by this object, so changes made through them are seen
	 * here.
	 */
	public Category[] getCategories() { return mCategories; }
	
	public String getDescription() { return mDescription; }
	
	public boolean hasDescription() { return hasDescription; }
	
	public String getKeywords() { return mKeywords; }
	
	public boolean hasKeywords() { return hasKeywords; }
	
	public String getName() { return mName; }
	
	public String getJSONString() { return mJSONString; }
	
	public PointOfInterestLink[] getLinks() { return mLinks; }
	
	public boolean hasLinks() { return hasLinks; }
	
	public PointOfInterestImage[] getImages() { return mImgs; }
	
	public boolean hasImages() { return hasImages; }
	
	public PointOfInterestLevel[] getLevels() { return mLevels; }
	
	public boolean hasLevels() { return hasLevels; }
	
	public boolean hasLocation() { return hasLocation; }
	
	/**
	 * @return Votes (+1) that this POI is liked
	 */
	public int getVoteLove() { return mVoteLove; }
	
	/**
	 * @return Votes (-1) that this POI is disliked
	 */
	public int getVoteHate() { return mVoteHate; }
	
	/**
	 * Public setter for existing instantaneous Love rating (+1)
	 */
	@Override
	public void setLove(int pLove) { mVoteLove = pLove; }
	
	/**
	 * Public setter for existing instantaneous Hate rating (-1)
	 */
	@Override
	public void setHate(int pHate) { mVoteHate = pHate; }
	
	/**
	 * <p>Builds an array of POI from the server JSON.</p>
	 * @param pJSONArray input JSON generated from the server
	 * @return ArrayList of generated PointOfInterest
	 * @throws JSONException if an array element is not a JSON object
	 */
	public static ArrayList<PointOfInterest> build(JSONArray pJSONArray) throws JSONException {
		
		long init = System.currentTimeMillis();
		
		// An element that fails throws out of the loop and discards every POI already built. An
		// empty array gives an empty list.
		ArrayList<PointOfInterest> mPois = new ArrayList<PointOfInterest>();
		for(int i=0; i<pJSONArray.length(); i++)
		{
			JSONObject base = pJSONArray.getJSONObject(i);
			mPois.add(new PointOfInterest(base));
		}
		long finit = System.currentTimeMillis();
		
		return mPois;
	}
}
