/*
 * A bottom sheet of reader actions (bookmarks, settings, night mode, chapters) that drives the
 * ReaderBookFragment found in the activity's flContent container. On view creation it reads the
 * theme flag from the default shared preferences to pick the night-mode icon and label. It also
 * hides the chapter and bookmark rows when the reader has no table of contents or no bookmarks.
 * Each row's handler looks the reader fragment up again, calls one of its display or theme
 * methods, and dismisses the sheet. Toggling night mode stores the inverted flag, then has the
 * reader update its theme and be re-attached.
 */
package com.ixrano.biquyethoc.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ixrano.biquyethoc.R;
import com.ixrano.biquyethoc.app.BookApplication;

public class MenuBookControl extends BottomSheetDialogFragment implements View.OnClickListener {
    private ImageView mNightModeView;
    private TextView mNightModeValueView;
    private SharedPreferences shared;
    /**
     * Theme flag read once in onViewCreated; toggleNightMode writes its inverse to preferences but
     * never reassigns this field.
     */
    private boolean isNightTheme;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.book_menu_control, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without an activity there is no context for preferences and no fragment manager, so no
        // row gets a listener and the sheet does nothing.
        if (getActivity() == null)
            return;

        view.findViewById(R.id.llBookmark).setOnClickListener(this);
        view.findViewById(R.id.llSetting).setOnClickListener(this);
        view.findViewById(R.id.llNightMode).setOnClickListener(this);
        view.findViewById(R.id.llCategory).setOnClickListener(this);

        mNightModeView = view.findViewById(R.id.imgNightMode);
        mNightModeValueView = view.findViewById(R.id.read_tv_night_mode);

        shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
        isNightTheme = shared.getBoolean(BookApplication.PREFERENCE_THEME, false);
        mNightModeView.setImageResource(isNightTheme ? R.drawable.ic_sun : R.drawable.ic_night);
        mNightModeValueView.setText(isNightTheme ? R.string.reader_morning : R.string.reader_night);

        // The cast assumes the fragment in flContent is a reader; when none is there the category
        // and bookmark rows keep their layout visibility.
        ReaderBookFragment fragment = (ReaderBookFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.flContent);
        if (fragment == null) return;
        view.findViewById(R.id.llCategory).setVisibility(fragment.isDisplayChapter() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.llBookmark).setVisibility(fragment.isDisplayBookmark() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Rows are told apart by view id, so this listener must have been set in onViewCreated for
        // a row to react.
        switch (v.getId()) {
            case R.id.llNightMode:
                toggleNightMode();
                break;
            case R.id.llCategory:
                if (getActivity() == null)
                    return;

                ReaderBookFragment fragment = (ReaderBookFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.flContent);
                if (fragment == null) return;
                fragment.displayChapter(View.VISIBLE);
                dismiss();
                break;
            case R.id.llBookmark:
                if (getActivity() == null)
                    return;

                fragment = (ReaderBookFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.flContent);
                if (fragment == null) return;

                fragment.displayBookmark();
                dismiss();
                break;
            case R.id.llSetting:
                // Settings dismisses before the lookup, so the sheet closes even when no reader
                // fragment is found.
                dismiss();

                if (getActivity() == null) return;
                fragment = (ReaderBookFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.flContent);
                if (fragment == null) return;
                fragment.displayBottomSheetMenu();
                break;
        }
    }

    private void toggleNightMode() {
        SharedPreferences.Editor editor = shared.edit();
        // Writing the theme key notifies preference listeners, which is how ReaderBookFragment's
        // onSharedPreferenceChanged reloads its color profile.
        editor.putBoolean(BookApplication.PREFERENCE_THEME, !isNightTheme);
        editor.apply();

        mNightModeView.setImageResource(isNightTheme ? R.drawable.ic_sun : R.drawable.ic_night);
        mNightModeValueView.setText(isNightTheme ? R.string.reader_morning : R.string.reader_night);

        // The sheet is dismissed before the reader is re-attached, so the sheet is not left over
        // the redrawn reader.
        dismiss();

        if (getActivity() == null)
            return;

        ReaderBookFragment fragment = (ReaderBookFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.flContent);
        if (fragment == null) return;

        // The theme is updated before the detach and attach below, so the rebuilt view already
        // uses the new colors.
        fragment.updateTheme();

        // Re-attach the reader so it redraws with the new theme
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .detach(fragment)
                .attach(fragment)
                .commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the sheet whenever the host pauses means it never stays open when the user comes
        // back.
        dismiss();
    }
}
