/*
 * Shows a millisecond period as two zero-padded numbers with unit labels in a timer layout. The
 * constructor finds the five text views under the given content view and draws the initial zero
 * period. setTime redraws only when the value changes, and applyTime chooses which pair of units
 * to display.
 */
package org.welvovan.mangawatchman.helpers;

import android.view.View;
import android.widget.TextView;

import org.welvovan.mangawatchman.full.R;

public class TimerHelper {
    public static final int SECOND_IN_MILLIS = 1000;
    public static final int MINUTE_IN_MILLIS = 60000;
    public static final int HOUR_IN_MILLIS = 3600000;
    public static final int DAY_IN_MILLIS = 86400000;
    long period;
    final View contentView;
    final TextView textLeft;
    final TextView textRight;
    final TextView unitLeft;
    final TextView unitRight;
    final TextView divTickTack;

    public TimerHelper(View rootContentView, int contentViewResId) {
        contentView = rootContentView.findViewById(contentViewResId);
        textLeft = (TextView) contentView.findViewById(R.id.timer_text_left);
        textRight = (TextView) contentView.findViewById(R.id.timer_text_right);
        unitLeft = (TextView) contentView.findViewById(R.id.timer_unit_left);
        unitRight = (TextView) contentView.findViewById(R.id.timer_unit_right);
        divTickTack = (TextView) contentView.findViewById(R.id.timer_div);
        applyTime();
    }

    public long getTime() {
        return period;
    }

    public void showTickTack(boolean value) {
        // INVISIBLE rather than GONE keeps the divider's space, so the numbers do not shift when
        // it is hidden.
        divTickTack.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    public void setTime(long value) {
        if (period != value) {
            period = value;
            applyTime();
        }
    }

    /**
     * Splits the period by successive division, and leftover milliseconds below a second are
     * dropped. For example, 3,725,000 ms gives 0 days, 1 hour, 2 minutes and 5 seconds and is
     * shown as 01 hours 02 minutes. Under one hour the display is minutes and seconds, so zero
     * reads 00 minutes 00 seconds.
     */
    void applyTime() {
        long left = period;

        long days = left / DAY_IN_MILLIS;
        left -= (days * DAY_IN_MILLIS);
        long hours = left / HOUR_IN_MILLIS;
        left -= (hours * HOUR_IN_MILLIS);
        long minutes = left / MINUTE_IN_MILLIS;
        left -= (minutes * MINUTE_IN_MILLIS);
        long seconds = left / SECOND_IN_MILLIS;
        // Show the two largest non-empty units
        if (days > 0) {
            textLeft.setText(getTimeValue(days));
            textRight.setText(getTimeValue(hours));
            unitLeft.setText("days");
            unitRight.setText("hours");
        } else if (hours > 0) {
            textLeft.setText(getTimeValue(hours));
            textRight.setText(getTimeValue(minutes));
            unitLeft.setText("hours");
            unitRight.setText("minutes");
        } else {
            textLeft.setText(getTimeValue(minutes));
            textRight.setText(getTimeValue(seconds));
            unitLeft.setText("minutes");
            unitRight.setText("seconds");
        }
    }

    static String getTimeValue(long value) {
        // Pads to at least two digits, so 5 becomes 05 while 100 days shows all three digits.
        return String.format("%02d", value);

    }
}
