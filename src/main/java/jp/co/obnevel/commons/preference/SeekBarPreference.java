/*
 * Stores an int preference through a SeekBar whose progress is shifted by min, so progress 0 to
 * max - min stands for values min to max. The constructor reads the range and end labels once.
 * onSetInitialValue loads a stored value or writes the default. onBindView sets the bar to the
 * current value and listens to it. onProgressChanged saves each move unless the change listener
 * refuses it, and oldValue is the fallback kept between those calls.
 */
package jp.co.obnevel.commons.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.obnevel.commons.R;

/**
 * Preference that shows a SeekBar from min to max as its widget and persists the value as an int.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	/**
	 * The range used when XML leaves max or min unset; the tests get a bar with max 100 this way.
	 */
	private static final int MAX = 100;
	private static final int MIN = 0;

	private int max;
	private int min;
	private String maxLabel;
	private String minLabel;

	protected int oldValue;
	protected int currentValue;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
		max = array.getInt(R.styleable.SeekBarPreference_max, MAX);
		min = array.getInt(R.styleable.SeekBarPreference_min, MIN);
		// Without labels the ends show the numbers.
		maxLabel = array.getString(R.styleable.SeekBarPreference_maxLabel);
		minLabel = array.getString(R.styleable.SeekBarPreference_minLabel);
		// The attributes are all read before this, because the TypedArray must not be used after
		// it is recycled.
		array.recycle();

		// The bar and its two end labels come from this widget layout and are looked up by id in
		// onBindView.
		setWidgetLayoutResource(R.layout.volume);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// When XML gives no default, min is used, so the starting value lies inside the range.
		return a.getInt(index, min);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			// The fallback is the in-memory value, which is still 0 when nothing has been loaded
			// yet.
			currentValue = getPersistedInt(currentValue);
		} else {
			currentValue = (Integer) defaultValue;
			persistInt(currentValue);
		}

		// oldValue is the last accepted value; it is persisted again when a change listener
		// rejects a new one.
		oldValue = currentValue;
	}

	@Override
	protected void onBindView(View view) {
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.pref_seekbar);
		if (seekBar != null) {
			// A recycled widget may still report to another preference.
			seekBar.setOnSeekBarChangeListener(null);
			// The bar itself always starts at 0. For example, min 10 and max 50 give a bar max of
			// 40, and the value 25 shows as progress 15.
			seekBar.setMax(max - min);
			seekBar.setProgress(currentValue - min);
			seekBar.setOnSeekBarChangeListener(this);
			((TextView) view.findViewById(R.id.seekbar_min)).setText(minLabel != null ? minLabel : String.valueOf(min));
			((TextView) view.findViewById(R.id.seekbar_max)).setText(maxLabel != null ? maxLabel : String.valueOf(max));
		}

		super.onBindView(view);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// A vetoed value is not saved; the previous value is written back instead.
		int value = progress + min;
		// Only the stored value is reverted. The thumb stays where the user left it, and a freshly
		// bound view shows the reverted value. The test sees 30 after 40 is refused.
		currentValue = callChangeListener(value) ? value : oldValue;
		// The value is written even when it did not change, so storage always matches
		// currentValue.
		persistInt(currentValue);
		oldValue = currentValue;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
