// Stand-in for the runtime-permissions library the app calls as PermissionRequester (and once
// as com.d.a.b): request(permissions) asks Android for the ones not yet granted and emits, once,
// true when all are granted and false otherwise.
package com.runtime.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import rx.Observable;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class PermissionRequester {

    /**
     * Tag of the headless fragment that asks Android and receives the answer.
     */
    public static final String FRAGMENT_TAG = "com.runtime.permissions.PermissionRequester";

    private static final int REQUEST_CODE = 42;

    private final Activity activity;

    public PermissionRequester(Activity activity) {
        this.activity = activity;
    }

    /**
     * On subscription: when every permission is already granted, emits true at once; otherwise
     * asks Android through a headless fragment and emits when its onRequestPermissionsResult
     * arrives, true only if all are granted by then.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                if (allGranted(activity, permissions)) {
                    return Observable.just(true);
                }
                FragmentManager manager = activity.getFragmentManager();
                RequestFragment fragment = new RequestFragment();
                manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNow();
                fragment.result = AsyncSubject.create();
                fragment.permissions = permissions;
                fragment.requestPermissions(permissions, REQUEST_CODE);
                return fragment.result;
            }
        });
    }

    static boolean allGranted(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Android delivers the answer of requestPermissions to this fragment, which then removes
     * itself.
     */
    public static class RequestFragment extends Fragment {
        AsyncSubject<Boolean> result;
        String[] permissions;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The grant state is read again, so a dismissed dialog (no results) counts as denied.
            if (result != null) {
                result.onNext(allGranted(getActivity(), this.permissions));
                result.onCompleted();
                result = null;
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
