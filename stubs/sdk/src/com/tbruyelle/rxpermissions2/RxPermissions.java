/*
 * Stand-in for the RxJava runtime-permission helper library (not the real library).
 * What it does: request(perms...) gives an Observable that emits, when subscribed, one Boolean:
 * true when every permission is already granted to the app (Context.checkSelfPermission).
 * What it doesn't do: it shows no system permission dialog and asks the user nothing.
 */
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.concurrent.Callable;

import io.reactivex.Observable;

public class RxPermissions {

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (permissions != null) {
                    for (String permission : permissions) {
                        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
    }
}
