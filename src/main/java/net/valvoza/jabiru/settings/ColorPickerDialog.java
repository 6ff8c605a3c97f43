/*
 * Shows a dialog that edits a colour with three sliders for red, green and blue, above a strip
 * that previews it. The color field is the only state: it starts as the given colour, each slider
 * move rebuilds it from all three sliders, and OK hands it to the listener and closes the dialog.
 */
package net.valvoza.jabiru.settings;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import net.valvoza.jabiru.R;

/**
 * Picks a colour with one slider per channel (red, green, blue) over a preview. It opens on the
 * given colour and reports the choice through colorChanged when OK is pressed.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private OnColorChangedListener listener;
	private int color;
	private SeekBar[] channels = new SeekBar[3];
	private View preview;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		this.color = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.application_settings_pickcolor);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		preview = new View(getContext());
		preview.setBackgroundColor(color);
		layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, 80);

		// Splits the start colour into channels in slider order; for example 0xFF336699 gives 51,
		// 102 and 153.
		int[] values = { Color.red(color), Color.green(color), Color.blue(color) };
		for (int i = 0; i < 3; i++) {
			channels[i] = new SeekBar(getContext());
			channels[i].setMax(255);
			// Progress is set before the listener is attached, so building the sliders fires no
			// callback that would read sliders not yet made.
			channels[i].setProgress(values[i]);
			channels[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Color.rgb always gives an opaque colour, so any alpha in the start colour
					// survives only if no slider moves; the max of 255 keeps each progress a valid
					// channel.
					color = Color.rgb(channels[0].getProgress(), channels[1].getProgress(), channels[2].getProgress());
					preview.setBackgroundColor(color);
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			layout.addView(channels[i]);
		}

		Button ok = new Button(getContext());
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.colorChanged(color);
				dismiss();
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}
}
