/* Stand-in for the Spectrum colour picker (com.thebluealliance.spectrum), whose served build is not an androidx DialogFragment: only what the app calls. */
package com.thebluealliance.spectrum;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A dialog of colour swatches: a tap picks a colour, which is ringed; OK gives the picked colour
 * to the listener, the negative button or cancelling tells it no colour was chosen.
 */
public class SpectrumDialog extends DialogFragment {
    public interface OnColorSelectedListener {
        void onColorSelected(boolean positiveResult, int color);
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_NEGATIVE = "negative";
    private static final String ARG_COLORS = "colors";
    private static final String ARG_SELECTED = "selected";

    private OnColorSelectedListener listener;
    private int selectedColor;
    private View[] swatches = new View[0];
    private int[] colors = new int[0];

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        colors = args.getIntArray(ARG_COLORS);
        selectedColor = savedInstanceState != null ? savedInstanceState.getInt(ARG_SELECTED) : args.getInt(ARG_SELECTED);
        Context context = requireContext();
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        int margin = size / 6;
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(4);
        grid.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
        swatches = new View[colors.length];
        for (int i = 0; i < colors.length; i++) {
            View swatch = new View(context);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            swatch.setLayoutParams(params);
            swatch.setContentDescription(String.format("#%08X", colors[i]));
            final int color = colors[i];
            // In this stub a tap only picks and rings the colour, and the dialog stays open until
            // OK, the negative button or cancelling. The Spectrum library's dialog, by default,
            // closes and reports the colour as soon as a swatch is tapped.
            swatch.setOnClickListener(v -> {
                selectedColor = color;
                showSelection();
            });
            swatches[i] = swatch;
            grid.addView(swatch);
        }
        showSelection();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(grid)
                .setPositiveButton(android.R.string.ok, (d, which) -> notifyListener(true))
                .setNegativeButton(args.getInt(ARG_NEGATIVE, android.R.string.cancel), (d, which) -> notifyListener(false));
        if (args.getInt(ARG_TITLE) != 0) builder.setTitle(args.getInt(ARG_TITLE));
        return builder.create();
    }

    private void showSelection() {
        for (int i = 0; i < swatches.length; i++) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(colors[i]);
            boolean selected = colors[i] == selectedColor;
            circle.setStroke(selected ? swatches[i].getLayoutParams().width / 8 : 1, selected ? Color.DKGRAY : Color.LTGRAY);
            swatches[i].setBackground(circle);
        }
    }

    private void notifyListener(boolean positive) {
        if (listener != null) listener.onColorSelected(positive, selectedColor);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        notifyListener(false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_SELECTED, selectedColor);
    }

    public static class Builder {
        private final Context context;
        private final Bundle args = new Bundle();
        private OnColorSelectedListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleRes) {
            args.putInt(ARG_TITLE, titleRes);
            return this;
        }

        public Builder setNegativeButtonText(int textRes) {
            args.putInt(ARG_NEGATIVE, textRes);
            return this;
        }

        /** The colours offered, from an integer array resource. */
        public Builder setColors(int colorsArrayRes) {
            args.putIntArray(ARG_COLORS, context.getResources().getIntArray(colorsArrayRes));
            return this;
        }

        public Builder setSelectedColor(int color) {
            args.putInt(ARG_SELECTED, color);
            return this;
        }

        public Builder setOnColorSelectedListener(OnColorSelectedListener listener) {
            this.listener = listener;
            return this;
        }

        public SpectrumDialog build() {
            SpectrumDialog dialog = new SpectrumDialog();
            dialog.setArguments(args);
            dialog.listener = listener;
            return dialog;
        }
    }
}
