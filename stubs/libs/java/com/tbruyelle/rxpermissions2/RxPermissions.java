// Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2), which no registry serves.
// request() emits once whether every permission is granted: at once when all already are, else
// after asking the system (the Activity's requestPermissions, through a headless support fragment
// whose onRequestPermissionsResult answers on the main thread). isGranted() asks the Context.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

/**
 * request() checks each permission only when subscribed and emits true at once if none is missing;
 * otherwise it asks for just the missing ones through the headless fragment, reused by tag or
 * added with commitNow(). Both constructors resolve to a host that must be a FragmentActivity.
 */
public class RxPermissions {

    static final String TAG = "RxPermissionsStandIn";

    private final Activity activity;
    private final Fragment fragment;

    public RxPermissions(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public RxPermissions(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    private FragmentActivity host() {
        return (FragmentActivity) (activity != null ? activity : fragment.getActivity());
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(host(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(new Callable<ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> call() {
                List<String> missing = new ArrayList<>();
                for (String permission : permissions) {
                    if (!isGranted(permission)) {
                        missing.add(permission);
                    }
                }
                if (missing.isEmpty()) {
                    return Observable.just(true);
                }
                return headlessFragment().request(missing.toArray(new String[0]));
            }
        });
    }

    private RxPermissionsFragment headlessFragment() {
        FragmentManager fragmentManager = host().getSupportFragmentManager();
        RxPermissionsFragment headless = (RxPermissionsFragment) fragmentManager.findFragmentByTag(TAG);
        if (headless == null) {
            headless = new RxPermissionsFragment();
            fragmentManager.beginTransaction().add(headless, TAG).commitNow();
        }
        return headless;
    }
}
