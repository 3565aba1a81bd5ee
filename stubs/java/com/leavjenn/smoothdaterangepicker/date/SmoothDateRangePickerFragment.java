// Stand-in for leavjenn's SmoothDateRangePicker library (com.leavjenn:smoothdaterangepicker), which
// no registry serves: a dialog where the user picks a start date and an end date.
package com.leavjenn.smoothdaterangepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class SmoothDateRangePickerFragment extends DialogFragment {

    public interface OnDateRangeSetListener {
        void onDateRangeSet(SmoothDateRangePickerFragment view, int yearStart, int monthStart, int dayStart,
                            int yearEnd, int monthEnd, int dayEnd);
    }

    // Kept in fields only: a fragment re-created after rotation does not get them back
    private OnDateRangeSetListener listener;
    private int year;
    private int monthOfYear;
    private int dayOfMonth;

    // monthOfYear counts from 0, as in Calendar
    public static SmoothDateRangePickerFragment newInstance(OnDateRangeSetListener listener, int year,
                                                            int monthOfYear, int dayOfMonth) {
        SmoothDateRangePickerFragment fragment = new SmoothDateRangePickerFragment();
        fragment.listener = listener;
        fragment.year = year;
        fragment.monthOfYear = monthOfYear;
        fragment.dayOfMonth = dayOfMonth;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        // Start picker above end picker, both at the given date
        final DatePicker startPicker = new DatePicker(context);
        final DatePicker endPicker = new DatePicker(context);
        startPicker.updateDate(year, monthOfYear, dayOfMonth);
        endPicker.updateDate(year, monthOfYear, dayOfMonth);

        TextView startLabel = new TextView(context);
        startLabel.setText("Start date");
        TextView endLabel = new TextView(context);
        endLabel.setText("End date");

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        column.setPadding(padding, padding, padding, 0);
        column.addView(startLabel);
        column.addView(startPicker);
        column.addView(endLabel);
        column.addView(endPicker);

        // Two pickers are taller than most screens
        ScrollView scroll = new ScrollView(context);
        scroll.addView(column);

        return new AlertDialog.Builder(context)
                .setView(scroll)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Commits a date being typed into a picker
                        startPicker.clearFocus();
                        endPicker.clearFocus();
                        listener.onDateRangeSet(SmoothDateRangePickerFragment.this,
                                startPicker.getYear(), startPicker.getMonth(), startPicker.getDayOfMonth(),
                                endPicker.getYear(), endPicker.getMonth(), endPicker.getDayOfMonth());
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
