/*
 * Shows a loading message, then makes sure the bundled book is in the cache directory before
 * handing over to MainActivity. A file already there skips the copy and goes straight to success.
 * Otherwise CopyAssetThreadImpl copies it and reports back through this activity's success or
 * failure.
 */
package com.ixrano.biquyethoc.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrano.biquyethoc.R;
import com.ixrano.biquyethoc.asset.CopyAsset;
import com.ixrano.biquyethoc.asset.CopyAssetThreadImpl;
import com.ixrano.biquyethoc.utils.Constants;

import java.io.File;

/**
 * The launcher: puts the bundled book in the cache dir, where MainActivity reads it, then starts
 * MainActivity. A failed copy is told on the screen.
 */
public class SplashActivity extends AppCompatActivity implements CopyAsset.Listener {
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = new TextView(this);
        message.setText(R.string.loading);
        setContentView(message);
        // The target path is the one that success receives and MainActivity later opens, so both
        // sides must build it the same way.
        File file = new File(getCacheDir(), Constants.fileReader);
        if (file.exists()) {
            success(Constants.fileReader, file.getPath());
            return;
        }
        // The copier is given a handler on the main looper and this activity as its listener
        // before the copy starts.
        CopyAssetThreadImpl copy = new CopyAssetThreadImpl(this, new Handler(Looper.getMainLooper()));
        copy.setListener(this);
        copy.copy(Constants.fileReader, file.getPath());
    }

    @Override
    public void success(String source, String target) {
        // Source and target are ignored; the reader finds the book at the fixed cache path.
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the splash from the back stack, so Back from the reader does not
        // return here.
        finish();
    }

    @Override
    public void failure(Exception exception) {
        // The text view stays on screen with the error, and the app waits here until the user
        // leaves.
        message.setText(getString(R.string.copy_failed, exception.getMessage()));
    }
}
