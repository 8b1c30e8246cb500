/*
 * Checks Android runtime permissions. The static isPermissionsGranted reads the result array of a
 * permission request, while Checker collects permissions by group, checks which are denied and
 * returns those as an array to request. Checker calls must run in order: addPermission, then
 * isPermissionsGranted, then getPermissionsToRequest, since the last only returns what the check
 * collected.
 */
package com.alretix.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    /**
     * Group keys accepted by Checker.addPermission; each one expands to one or more manifest
     * permissions.
     */
    public static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String CAMERA = Manifest.permission.CAMERA;
    public static final String MICROPHONE = Manifest.permission.RECORD_AUDIO;
    public static final String CONTACTS = Manifest.permission.READ_CONTACTS;
    public static final String PHONE = Manifest.permission.CALL_PHONE;

    /**
     * An empty result array counts as not granted.
     */
    public static boolean isPermissionsGranted(final int[] grantResults) {
        if (grantResults.length == 0)
            return false;
        // One non-granted entry fails the whole set, e.g. [granted, denied] returns false.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static Intent checkAutoRevokeBlacklisted(Context context) {
        return null;
    }

    /**
     * Holds a context and two lists: the permissions added so far and those found denied by the
     * check.
     */
    public static class Checker {
        private Context context;
        private List<String> permissions;
        private List<String> toRequest;

        public Checker(final Context context) {
            this.context = context;
            permissions = new ArrayList<>();
            toRequest = new ArrayList<>();
        }

        /**
         * Adds the permissions of a known group and ignores any other string. The contains check
         * looks only at the key itself, so adding STORAGE twice still yields write and read
         * storage once each.
         */
        public Checker addPermission(final String permission) {
            if (!permissions.contains(permission)) {
                switch (permission) {

                    case PermissionUtil.STORAGE:
                        permissions.add(permission);
                        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        break;
                    case PermissionUtil.CAMERA:
                        permissions.add(permission);
                        break;
                    case PermissionUtil.MICROPHONE:
                        permissions.add(permission);
                        break;
                    case PermissionUtil.CONTACTS:
                        permissions.add(permission);
                        permissions.add(Manifest.permission.WRITE_CONTACTS);
                        permissions.add(Manifest.permission.GET_ACCOUNTS);
                        break;
                    case PermissionUtil.PHONE:
                        permissions.add(permission);
                        permissions.add(Manifest.permission.READ_PHONE_STATE);
                        permissions.add(Manifest.permission.USE_SIP);
                        break;
                    default:
                        break;
                }
            }
            return this;
        }

        public boolean isPermissionsGranted() {
            boolean isGranted = true;
            // An empty list returns true with nothing to request. Each denied permission goes into
            // toRequest, and the loop keeps going so that every denied one is collected.
            if (permissions.size() > 0) {
                for (int i = 0; i < permissions.size(); i++) {
                    if (ActivityCompat.checkSelfPermission(context, permissions.get(i)) == PackageManager.PERMISSION_DENIED) {
                        isGranted = false;
                        toRequest.add(permissions.get(i));
                    }
                }
            }
            return isGranted;
        }

        /**
         * Copies toRequest in order into an array ready for a permission request; it stays empty
         * until isPermissionsGranted has run.
         */
        public String[] getPermissionsToRequest() {
            final String[] requestPermission = new String[toRequest.size()];

            for (int i = 0; i < toRequest.size(); i++) {
                requestPermission[i] = toRequest.get(i);
            }

            return requestPermission;
        }
    }

}
