/*
 * Keeps a time of day as an "hour:minute" string preference edited through a 24-hour TimePicker
 * dialog. onSetInitialValue loads or persists the starting string and sets the summary. Opening
 * the dialog creates a picker, and onBindDialogView parses currentTime into it. Every picker
 * change is vetted by the change listener and persisted straight away, and closing the dialog is
 * only forwarded to an optional OnDialogClosedListener.
 */
package jp.co.obnevel.commons.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import org.apache.commons.lang.StringUtils;

public class TimePickerPreference extends DialogPreference implements TimePicker.OnTimeChangedListener {

	protected TimePicker picker;

	/**
	 * Stored unpadded, e.g. "9:5"; every parse splits on ":" and reads parts 0 and 1, so a stored
	 * string must have that shape.
	 */
	protected String oldTime = "0:0";
	protected String currentTime = "0:0";

	protected OnDialogClosedListener dialogClosedListener;

	public TimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		String value = a.getString(index);
		// A blank or missing default attribute means midnight.
		if (StringUtils.isBlank(value)) {
			value = "0:0";
		}
		return value;
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			currentTime = getPersistedString(currentTime);
		} else {
			currentTime = (String) defaultValue;
			persistString(currentTime);
		}

		oldTime = currentTime;
		setSummary(getDisplayTime());
	}

	@Override
	protected View onCreateDialogView() {
		// A new picker is made each time the dialog view is built and is kept so onBindDialogView
		// can fill it.
		picker = new TimePicker(getContext().getApplicationContext());
		return picker;
	}

	@Override
	protected void onBindDialogView(View view) {
		if (picker != null) {
			// "7:5" gives hour 7 and minute 5.
			int hour = Integer.parseInt(currentTime.split(":")[0]);
			int min = Integer.parseInt(currentTime.split(":")[1]);

			picker.setIs24HourView(true);
			picker.setCurrentHour(hour);
			picker.setCurrentMinute(min);

			picker.setOnTimeChangedListener(this);
		}

		super.onBindDialogView(view);
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// With "%s" nothing is padded, so 9:05 is stored as "9:5".
		String time = String.format("%s:%s", hourOfDay, minute);
		currentTime = callChangeListener(time) ? time : oldTime;
		// Persisted on each spin, so the value stays even if the dialog is then closed with a
		// negative result.
		persistString(currentTime);
		oldTime = currentTime;
		setSummary(getDisplayTime());
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// The external listener receives the same positiveResult once the base class has handled
		// the close.
		super.onDialogClosed(positiveResult);

		if (dialogClosedListener != null) {
			dialogClosedListener.onDialogClosed(positiveResult);
		}
	}

	public void setOnDialogClosedListener(OnDialogClosedListener l) {
		this.dialogClosedListener = l;
	}

	public interface OnDialogClosedListener {
		public void onDialogClosed(boolean positiveResult);
	}

	/**
	 * Pads only the minutes, so a stored "9:5" shows as "9:05".
	 */
	public String getDisplayTime() {
		return String.format("%d:%02d",
				Integer.parseInt(currentTime.split(":")[0]),
				Integer.parseInt(currentTime.split(":")[1]));
	}
}
