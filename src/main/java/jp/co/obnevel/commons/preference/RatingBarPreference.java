/*
 * Stores a float star rating in the preferences and shows it as a RatingBar in the preference
 * row's widget area. The constructor reads the star count and step size from XML,
 * onSetInitialValue loads or writes the starting rating, and onBindView pushes count, step and
 * rating into the bar and registers this object as its listener. Each change from the bar then
 * passes through the preference change listener before being persisted, with oldRating keeping the
 * last accepted value to fall back on.
 */
package jp.co.obnevel.commons.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RatingBar;

import jp.co.obnevel.commons.R;

public class RatingBarPreference extends Preference implements RatingBar.OnRatingBarChangeListener {

	/**
	 * Defaults used when the XML omits the numStars or stepSize attributes: five stars in
	 * half-star steps.
	 */
	private static final float STEP_SIZE = 0.5f;
	private static final int NUM_STARS = 5;
	private static final int DEFAULT_RATING = 1;

	private int numStars;
	private float stepSize;

	/**
	 * Last accepted rating; a change vetoed by the change listener reverts to this value.
	 */
	protected float oldRating;
	protected float currentRating;

	public RatingBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The styled attributes must be recycled once read, which is why both values are copied
		// into fields first.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RatingBarPreference);
		numStars = array.getInt(R.styleable.RatingBarPreference_numStars, NUM_STARS);
		stepSize = array.getFloat(R.styleable.RatingBarPreference_stepSize, STEP_SIZE);
		array.recycle();

		setWidgetLayoutResource(R.layout.rate);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default attribute is read as a float, falling back to 1 when it can't supply one.
		return a.getFloat(index, DEFAULT_RATING);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			// A fresh object has currentRating 0, so 0 is the fallback when nothing was persisted
			// yet.
			currentRating = getPersistedFloat(currentRating);
		} else {
			// The default is persisted at once so later reads find a stored value.
			currentRating = (Float) defaultValue;
			persistFloat(currentRating);
		}

		oldRating = currentRating;
	}

	@Override
	protected void onBindView(View view) {
		RatingBar ratingBar = (RatingBar) view.findViewById(R.id.pref_ratingbar);
		if (ratingBar != null) {
			ratingBar.setNumStars(numStars);
			ratingBar.setStepSize(stepSize);
			ratingBar.setRating(currentRating);
			ratingBar.setOnRatingBarChangeListener(this);
		}

		super.onBindView(view);
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// For example, moving from 2.0 to 3.5 with a listener that returns false stores 2.0 again
		// instead of 3.5.
		currentRating = callChangeListener(rating) ? rating : oldRating;
		persistFloat(currentRating);
		oldRating = currentRating;
	}
}
