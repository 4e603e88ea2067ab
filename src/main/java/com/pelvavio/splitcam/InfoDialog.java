/*
 * Builds the About alert from the package's version name and, only once GlInfo reports
 * initialized, adds a second line with the GL vendor, renderer and texture limits. showAbout
 * attaches a new instance under the tag "info".
 */
package com.pelvavio.splitcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The About dialog: the app's name and version, and the OpenGL values once CaptureRenderer has
 * filled GlInfo.
 */
public class InfoDialog extends DialogFragment {

    static void showAbout(Activity activity) {
        new InfoDialog().show(activity.getFragmentManager(), "info");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        // If the package lookup throws, the version stays empty and the dialog still opens with
        // the app name alone.
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        String msg = getString(R.string.about_format, getString(R.string.app_name), version);
        GlInfo gl = GlInfo.getInstance();
        // Until initialized is set, the message holds just the name and version, as the About test
        // in CamActivityTest expects.
        if (gl.initialized)
            msg += "\n" + getString(R.string.about_gl_format, gl.vendor, gl.renderer, gl.maxTextureSize,
                    gl.maxTextureUnits);
        return new AlertDialog.Builder(activity).setTitle(R.string.about).setMessage(msg)
                .setPositiveButton(R.string.ok, null).create();
    }
}
