package com.valtevo.lostoncampus;

/**
 * The categories a point of interest can belong to. The id is the one the
 * server sends and the database stores (as ".id.id.").
 */
public enum Category {
	Buildings(1, R.string.cat_buildings, R.drawable.cat_buildings),
	Food(2, R.string.cat_food, R.drawable.cat_food),
	Libraries(3, R.string.cat_libraries, R.drawable.cat_libraries),
	Computers(4, R.string.cat_computers, R.drawable.cat_computers),
	Toilets(5, R.string.cat_toilets, R.drawable.cat_toilets),
	Parking(6, R.string.cat_parking, R.drawable.cat_parking);

	private int mId;
	private int mLabelResource;
	private int mIconResource;

	private Category(int pId, int pLabelResource, int pIconResource) {
		mId = pId;
		mLabelResource = pLabelResource;
		mIconResource = pIconResource;
	}

	public int getId() { return mId; }

	public int getLabelResource() { return mLabelResource; }

	public int getIconResource() { return mIconResource; }

	/** @return the category with this id (as text), or null if there is none */
	public static Category getCategory(String pId) {
		Category[] categories = values();
		for (int i = 0; i < categories.length; i++) {
			// The id is compared as text, so only the exact digits match. For example, "01", " 1"
			// or a null pId finds no category, and the method returns null.
			if (String.valueOf(categories[i].mId).equals(pId)) {
				return categories[i];
			}
		}
		return null;
	}
}
