package de.belsatix;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import de.belsatix.playerwidgets.R;

/**
 * Stand-in for the player apps' shared library: a dialog in which the user sets a colour's red,
 * green and blue, starting from the initial colour, and confirms it or takes the default. The
 * listener always gets an opaque colour, since the widgets paint their text with it.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {
	public interface OnColorChangedListener {
		void colorChanged(String key, int color);
	}

	private final OnColorChangedListener listener;
	private final String key;
	private final SeekBar[] channels = new SeekBar[3];
	private final View preview;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, String key, int initialColor, final int defaultColor) {
		super(context);
		this.listener = listener;
		this.key = key;

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		preview = new View(context);
		layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, 96);
		for (int i = 0; i < channels.length; i++) {
			channels[i] = new SeekBar(context);
			channels[i].setMax(255);
			channels[i].setProgress((initialColor >> (16 - 8 * i)) & 0xff);
			channels[i].setOnSeekBarChangeListener(this);
			layout.addView(channels[i]);
		}
		Button confirm = new Button(context);
		confirm.setText(R.string.colorpicker_bg_confirm);
		confirm.setOnClickListener(v -> choose(selectedColor()));
		layout.addView(confirm);
		Button useDefault = new Button(context);
		useDefault.setText(R.string.colorpicker_default_confirm);
		useDefault.setOnClickListener(v -> choose(defaultColor));
		layout.addView(useDefault);
		setContentView(layout);
		preview.setBackgroundColor(selectedColor());
	}

	private int selectedColor() {
		return Color.rgb(channels[0].getProgress(), channels[1].getProgress(), channels[2].getProgress());
	}

	private void choose(int color) {
		listener.colorChanged(key, color | 0xff000000);
		dismiss();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		preview.setBackgroundColor(selectedColor());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
}
