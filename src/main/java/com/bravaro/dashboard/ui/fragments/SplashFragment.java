/*
 * Inflates the splash layout without attaching it to the container, leaving attachment to the
 * fragment manager.
 */
package com.bravaro.dashboard.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravaro.dashboard.R;

/**
 * The logo shown on the login screen.
 */
public class SplashFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }
}
