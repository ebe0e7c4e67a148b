/*
 * Shows a short-lived hint with the current reading direction on top of a layout.
 * makeReadDirLayout inflates the hint and lets initCtrl choose its arrow and text. It then adds
 * the hint to the given layout and schedules its removal.
 */
package org.welvovan.mangawatchman.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.welvovan.mangawatchman.full.R;

public class ReadDirHelper {

    public static void makeReadDirLayout(final ViewGroup layout,
                                         LayoutInflater inflater, boolean toRightToLeft,
                                         boolean isVertical) {
        final View readDirLayout = inflater.inflate(R.layout.layout_read_dir, null);
        initCtrl(inflater.getContext(), readDirLayout, toRightToLeft, isVertical);

        // A full-width hint with its content height.
        layout.addView(readDirLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        // The hint removes itself 3000 ms after being added, through a delayed post on the parent
        // layout.
        layout.postDelayed(new Runnable() {
            @Override
            public void run() {
                layout.removeView(readDirLayout);
            }
        }, 3000);
    }

    static void initCtrl(Context c, View v, boolean toRightToLeft, boolean isVertical) {

        TextView text = (TextView) v.findViewById(R.id.text_read_dir);
        ImageView imageLeftToRight = (ImageView) v.findViewById(R.id.image_left_to_right);
        ImageView imageRightToLeft = (ImageView) v.findViewById(R.id.image_right_to_left);

        // Vertical mode is checked first, so toRightToLeft has no effect when isVertical is true.
        // In that case the left-to-right image is reused to show the down arrow. INVISIBLE hides
        // the unused arrow but keeps its space in the layout.
        if (isVertical) {
            imageLeftToRight.setImageResource(R.drawable.ic_down);
            imageRightToLeft.setVisibility(View.INVISIBLE);
            text.setText(R.string.reading_dir_up_to_down);
        } else if (toRightToLeft) {
            imageLeftToRight.setVisibility(View.INVISIBLE);
            text.setText(R.string.reading_dir_right_to_left);
        } else {
            imageRightToLeft.setVisibility(View.INVISIBLE);
            text.setText(R.string.reading_dir_left_to_right);
        }

    }

}
