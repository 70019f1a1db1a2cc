// Replacement for ColorPickerPreference (not served): a Preference that lets the user type a colour in a plain dialog,
// saves it as an int under its key, then calls the change listener with it.
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.EditText;

public class ColorPickerPreference extends Preference {

	int color = Color.BLACK;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getColor(index, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		color = restorePersistedValue ? getPersistedInt(color) : (Integer) defaultValue;
		persistInt(color);
	}

	@Override
	protected void onClick() {
		final EditText hex = new EditText(getContext());
		hex.setText(String.format("#%08X", getPersistedInt(color)));
		new AlertDialog.Builder(getContext()).setTitle(getTitle()).setView(hex)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							color = Color.parseColor(hex.getText().toString().trim());
						} catch (IllegalArgumentException e) {
							return;
						}
						persistInt(color);
						callChangeListener(color);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
