package com.landaza.generic.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.landaza.generic.BuildConfig;
import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.DnsManager;

public class BaseActivity extends AppCompatActivity {

    private AlertDialog mUpdateDialog;

    /**
     * Checks that the app version is compatible: below the minimum version code of the URL
     * directory, a dialog that can't be dismissed sends the user to the app's store page. A failed
     * lookup blocks nothing.
     */
    protected void checkAppVersion() {
        DnsManager.getInstance().findUrlFromDns(this, "androidMinVersionCode", new GetUrlCallback() {
            @Override
            public void onUrlFound(String minVersionCode) {
                try {
                    if (Integer.parseInt(minVersionCode.trim()) > BuildConfig.VERSION_CODE) {
                        showUpdateDialog();
                    }
                } catch (NumberFormatException e) {
                    // Not a version code: nothing to check against
                }
            }

            @Override
            public void onError(String errorMessage) {
            }
        });
    }

    private void showUpdateDialog() {
        if (isFinishing() || (mUpdateDialog != null && mUpdateDialog.isShowing())) {
            return;
        }
        mUpdateDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.update_title)
                .setMessage(R.string.update_message)
                .setPositiveButton(R.string.update_button, null)
                .setCancelable(false)
                .create();
        mUpdateDialog.show();
        // Set after show, so that the button leaves the dialog open.
        mUpdateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID)));
            }
        });
    }
}
