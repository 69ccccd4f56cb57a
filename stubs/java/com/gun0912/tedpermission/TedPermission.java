// Stand-in for TedPermission: check() reports at once which permissions the host already holds.
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;

public class TedPermission {
    private TedPermission() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /** Texts are accepted and ignored: the stand-in shows no dialog and asks for nothing. */
    public static class Builder {
        private final Context context;
        private PermissionListener listener;
        private String[] permissions = new String[0];

        Builder(Context context) {
            this.context = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setRationaleTitle(CharSequence title) {
            return this;
        }

        public Builder setRationaleMessage(CharSequence message) {
            return this;
        }

        public Builder setDeniedTitle(CharSequence title) {
            return this;
        }

        public Builder setDeniedMessage(CharSequence message) {
            return this;
        }

        public Builder setGotoSettingButtonText(CharSequence text) {
            return this;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        /** Calls the listener synchronously: granted when all are held, else denied with the missing ones. */
        public void check() {
            ArrayList<String> denied = new ArrayList<>();
            for (String permission : permissions) {
                if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                        != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
            // A missing listener just skips the callback here; real TedPermission throws when no
            // listener or no permissions were set.
            if (listener == null) {
                return;
            }
            if (denied.isEmpty()) {
                listener.onPermissionGranted();
            } else {
                listener.onPermissionDenied(denied);
            }
        }
    }
}
