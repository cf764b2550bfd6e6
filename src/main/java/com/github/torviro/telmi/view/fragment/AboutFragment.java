package com.github.torviro.telmi.view.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.github.torviro.telmi.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AboutFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be requested before the dialog's content is shown, so this runs
        // first in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        TextView version = view.findViewById(R.id.version);
        version.setText(getAppVersionLabel());
        TextView year = view.findViewById(R.id.year);
        year.setText(getYearLabel());
        return view;
    }

    private String getYearLabel() {
        // Shows the fixed starting year alone during that year, and in any other year a range from
        // it to the current year.
        int currentYear = new GregorianCalendar().get(Calendar.YEAR);
        if (currentYear == 2018) {
            return "2018";
        } else {
            return "2018 - " + currentYear;
        }
    }

    private String getAppVersionLabel() {
        return "v1.1.0";
    }
}
