/*
 * Applies Font.GOTHAM_BLACK to the paint both when text is measured and when it is drawn, so
 * layout widths match the drawn glyphs. The activities in this document span the whole title
 * string with it.
 */
package com.valtevo.lostoncampus.util;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/** Sets the text it spans in the GOTHAM_BLACK typeface. */
public class GothamTypefaceSpan extends MetricAffectingSpan {

	private Context mContext;

	public GothamTypefaceSpan(Context pContext) {
		mContext = pContext;
	}

	@Override
	public void updateMeasureState(TextPaint pPaint) {
		pPaint.setTypeface(Font.GOTHAM_BLACK(mContext));
	}

	@Override
	public void updateDrawState(TextPaint pPaint) {
		pPaint.setTypeface(Font.GOTHAM_BLACK(mContext));
	}
}
