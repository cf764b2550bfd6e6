package com.github.torviro.telmi.view.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.github.torviro.telmi.R;

/**
 * Blocking progress dialog. It cannot be cancelled, so only dismiss() closes it. It is retained
 * across recreation so callbacks still dismiss the instance they hold.
 */
public class LoadingFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }

    /**
     * The request callbacks call this on OkHttp's threads, while the UI thread may still be
     * showing the dialog, so the dismissal runs on the UI thread.
     */
    @Override
    public void dismiss() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LoadingFragment.super.dismiss();
            }
        });
    }
}
