/*
 * Hosts the book reader: on creation it builds a file URI from a fixed file name in the app cache
 * directory and shows a ReaderBookFragment for it in the flContent container. Fragment swaps go
 * through replaceFragments, and each back press goes to the StartApp ad SDK before the normal
 * handling.
 */
package com.ixrano.biquyethoc.activities;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixrano.biquyethoc.R;
import com.ixrano.biquyethoc.fragment.ReaderBookFragment;
import com.ixrano.biquyethoc.utils.Constants;
import com.startapp.sdk.adsbase.StartAppAd;

import java.io.File;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        File file = new File(getCacheDir(), Constants.fileReader);
        // The first fragment is kept off the back stack, so with no other entries a back press is
        // handled by the activity rather than by popping this fragment and leaving the container
        // empty.
        replaceFragments(ReaderBookFragment.newInstance(Uri.fromFile(file)), false);
    }

    protected void replaceFragments(Fragment fragment, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // The tag is the simple class name, so two fragments of the same class get the same tag.
        String tag = fragment.getClass().getSimpleName();
        transaction.replace(R.id.flContent, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        } else {
            transaction.disallowAddToBackStack();
        }
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // The ad SDK sees the back press first, then the default handling runs.
        StartAppAd.onBackPressed(this);
        super.onBackPressed();
    }
}
