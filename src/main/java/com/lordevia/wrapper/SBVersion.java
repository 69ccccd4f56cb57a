/*
 * Decides whether this build may keep running, from a force-update flag and a semicolon-separated
 * list of supported version codes. All fields are plain strings set through the constructors or
 * setters. isVersionSupported compares each list entry with the library's
 * BuildConfig.VERSION_CODE.
 */
package com.lordevia.wrapper;

import com.sb.sonicboomlibrary.BuildConfig;

import java.io.Serializable;

public class SBVersion implements Serializable {

    String force_update;
    String latest_version;

    public String getSupported_versions() {
        return supported_versions;
    }

    public void setSupported_versions(String supported_versions) {
        this.supported_versions = supported_versions;
    }

    /**
     * Semicolon-separated version codes, such as "101;102"; only read when force_update is not
     * "no".
     */
    String supported_versions;

    public SBVersion(String force_update, String latest_version, String supported_versions) {
        this.force_update = force_update;
        this.latest_version = latest_version;
        this.supported_versions = supported_versions;
    }

    /**
     * supported_versions stays null here, so force_update must be "no", or setSupported_versions
     * must be called, before isVersionSupported runs.
     */
    public SBVersion(String force_update, String latest_version) {
        this.force_update = force_update;
        this.latest_version = latest_version;
    }

    /**
     * The check is case-sensitive: only exactly "no" skips the list, and "No" falls through to it.
     * With "101;102" and VERSION_CODE 102 the result is true; with 103 it is false. A null
     * force_update throws NullPointerException.
     */
    public boolean isVersionSupported()
    {

        if (force_update.equals("no"))
        {
            return true;
        }
        else // otherwise, check if current version is supported
        {
            // split drops trailing empty strings, so "101;102;" yields two entries.
            String [] supportedVersions = supported_versions.split(";");

            for(int i=0; i< supportedVersions.length; i++)
            {
                // This is an exact string match against the version code, so an entry with surrounding
                // spaces, such as " 21592", does not count as supported.
                if (supportedVersions[i].equals(String.valueOf(BuildConfig.VERSION_CODE)))
                {
                    return true;
                }
            }

        }

        return false;
    }

    public String getForce_update() {
        return force_update;
    }

    public void setForce_update(String force_update) {
        this.force_update = force_update;
    }


    public String getLatest_version() {
        return latest_version;
    }

    public void setLatest_version(String latest_version) {
        this.latest_version = latest_version;
    }





    /**
     * Leaves all three fields null.
     */
    public SBVersion() {
    }}
