// Stand-in for the Google Maps SDK's com.google.android.gms.maps.SupportMapFragment (not available here).
// A plain androidx Fragment showing an empty FrameLayout; it owns one GoogleMap stand-in that
// getMapAsync hands to its callback on the main thread.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    /** Public and without arguments, so a layout's fragment tag can create it. */
    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * Delivers this fragment's map to the callback on the main thread: at once when called on the
     * main thread, otherwise posted to the main looper.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (callback == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onMapReady(map);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(map);
                }
            });
        }
    }

    /** Test-facing: the map this fragment hands to getMapAsync callbacks. */
    public GoogleMap getGoogleMap() {
        return map;
    }
}
