/*
 * Shows the reader's settings in a bottom sheet: font size, font family, screen brightness, and
 * paging versus continuous scrolling. The controls find the ReaderBookFragment in R.id.flContent
 * and apply changes through it. Brightness values and the auto flag are kept in SessionManager,
 * and the view mode is kept in the default shared preferences. onViewCreated wires everything and
 * needs both an activity and the arguments from newInstance, which supply the initial font size.
 * When no reader fragment is found, the font list is filled but no control gets a listener.
 */
package com.ixrano.biquyethoc.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ixrano.biquyethoc.R;
import com.ixrano.biquyethoc.adapters.FontAdapter;
import com.ixrano.biquyethoc.app.BookApplication;
import com.ixrano.biquyethoc.utils.BrightnessUtils;
import com.ixrano.biquyethoc.utils.Constants;
import com.ixrano.biquyethoc.utils.SessionManager;
import com.ixrano.biquyethoc.views.FBReaderView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.geometerplus.zlibrary.core.util.ZLTTFInfoDetector;
import org.geometerplus.zlibrary.ui.android.view.AndroidFontUtil;

public class BottomSheetMenu extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Argument key under which newInstance stores the initial font size.
     */
    private static final String TAG_FONT_SIZE= "font_size";
    /**
     * Font sizes run from FONT_START to FONT_END, and the slider stores size minus FONT_START, so
     * size 15 is progress 0 and size 100 is progress 85.
     */
    private static final int FONT_START = 15;
    private static final int FONT_END = 100;

    private TextView mDownSizeFont;
    private TextView mUpSizeFont;
    private TextView mFontValue;
    private SeekBar mSeekBarFont;
    private RecyclerView mRecyclerFont;
    private SeekBar mSeekBarBrightness;
    private CheckBox mCheckBoxBrightnessAuto;
    private ImageView imgDownBrightness;
    private ImageView imgUpBrightness;
    private RadioGroup mPageViewGroup;
    private RadioButton mPagingView;
    private RadioButton mContinuousView;

    private FontAdapter mFontAdapter;
    private SessionManager mSessionManager;
    private SharedPreferences shared;

    /**
     * Creating the sheet through this factory matters: without arguments, onViewCreated returns
     * before wiring any control.
     */
    public static BottomSheetMenu newInstance(int fontSize) {
        BottomSheetMenu bottomSheetMenu = new BottomSheetMenu();
        Bundle bundle = new Bundle();
        bundle.putInt(TAG_FONT_SIZE, fontSize);
        bottomSheetMenu.setArguments(bundle);
        return bottomSheetMenu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an activity or arguments, every control stays unwired.
        if (getActivity() == null || getArguments() == null) {
            return;
        }
        mSessionManager = new SessionManager(getActivity());
        shared = PreferenceManager.getDefaultSharedPreferences(getContext());

        initView(view);

        mFontAdapter = new FontAdapter(getContext());
        loadFonts();
        // The slider covers sizes 15 to 100 and starts at the size passed to newInstance.
        updateFontSize(FONT_START, FONT_END, getArguments().getInt(TAG_FONT_SIZE));

        // When flContent holds no reader fragment, the font list stays filled but font choice,
        // brightness and view mode get no listeners.
        final ReaderBookFragment fragment = (ReaderBookFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.flContent);
        if (fragment == null) {
            return;
        }
        // The current base-style font family is marked selected and scrolled into view, using the
        // index that select leaves in selected.
        mFontAdapter.select(fragment.readerView.app.ViewOptions.getTextStyleCollection().getBaseStyle().FontFamilyOption.getValue());
        mRecyclerFont.scrollToPosition(mFontAdapter.selected);
        mFontAdapter.clickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection is by position; the reader receives the font's name.
                mFontAdapter.select(position);
                fragment.setFont(mFontAdapter.ff.get(position).name);
            }
        };

        // Both brightness buttons are handled by onClick below.
        imgDownBrightness.setOnClickListener(this);
        imgUpBrightness.setOnClickListener(this);
        // Listeners are set before the stored values below are restored. Restoring the slider runs
        // only onProgressChanged, which does nothing. If setChecked changes the checkbox state,
        // its listener runs and applies and stores the brightness.
        brightnessReadBook();
        switchPage();
        mSeekBarBrightness.setProgress(mSessionManager.getBrightness());
        mCheckBoxBrightnessAuto.setChecked(mSessionManager.isBrightnessAuto());
    }

    /**
     * Finds all controls in the inflated layout; the font list scrolls horizontally.
     */
    private void initView(View view) {
        mDownSizeFont = view.findViewById(R.id.read_setting_tv_font_minus);
        mUpSizeFont = view.findViewById(R.id.read_setting_tv_font_plus);
        mFontValue = view.findViewById(R.id.read_setting_tv_font);
        mSeekBarFont = view.findViewById(R.id.read_setting_font_size);
        mRecyclerFont = view.findViewById(R.id.rv_font_type);
        imgDownBrightness = view.findViewById(R.id.read_setting_iv_brightness_minus);
        imgUpBrightness = view.findViewById(R.id.read_setting_iv_brightness_plus);
        mSeekBarBrightness = view.findViewById(R.id.read_setting_sb_brightness);
        mCheckBoxBrightnessAuto = view.findViewById(R.id.read_setting_cb_brightness_auto);
        mPageViewGroup = view.findViewById(R.id.toggleReaderView);
        mPagingView = view.findViewById(R.id.paging_view);
        mContinuousView = view.findViewById(R.id.continuous_view);
        mRecyclerFont.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
    }


    /**
     * Fills the font list: the adapter's basic entries come first, then one entry per font name
     * found in the directories that enumerateFonts names. It replaces the static ourFileSet with
     * an empty set and ourFontFileMap with the newly collected map. For each name, only the first
     * non-null file is used: the files [null, a.ttf, b.ttf] add a.ttf.
     */
    private void loadFonts() {
        mRecyclerFont.setAdapter(mFontAdapter);
        mFontAdapter.addBasics();
        List<File> fontDirectories = new ArrayList<>();
        HashMap<String, String> fonts = FontAdapter.enumerateFonts();
        // A null map from enumerateFonts yields no directories, and null keys are skipped.
        for (String dirName : fonts == null ? new HashSet<String>() : fonts.keySet()) {
            if (dirName != null) {
                fontDirectories.add(new File(dirName));
            }
        }
        AndroidFontUtil.ourFileSet = new TreeSet<>();
        AndroidFontUtil.ourFontFileMap = new ZLTTFInfoDetector().collectFonts(fontDirectories);
        for (String name : AndroidFontUtil.ourFontFileMap.keySet()) {
            File[] files = AndroidFontUtil.ourFontFileMap.get(name);
            if (files != null) {
                for (File file : files) {
                    if (file != null) {
                        mFontAdapter.ff.add(new FontAdapter.FontView(name, file));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Wires the font size slider and buttons to the reader fragment for sizes start to end,
     * showing initalValue first; without a reader fragment nothing is wired.
     */
    private void updateFontSize(final int start, final int end, int initalValue) {
        if (getActivity() == null) {
            return;
        }
        final ReaderBookFragment fragment = (ReaderBookFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.flContent);
        if (fragment == null) {
            return;
        }
        // Slider progress is offset from start: with 15 and 100, the maximum is 85.
        mSeekBarFont.setMax(end - start);
        mSeekBarFont.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows every progress change, including changes set from code, while
                // the reader is resized only when the thumb is released.
                mFontValue.setText(String.valueOf(progress + start));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = mSeekBarFont.getProgress();
                fragment.setFontSize(start + progress);
            }
        });
        // Sets the starting value: size 20 becomes progress 5. This also runs onProgressChanged,
        // so the label shows 20 before any touch.
        mSeekBarFont.setProgress(initalValue - start);

        mDownSizeFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps down one size and stops at progress 0 (size 15); at the bottom, the same
                // size is sent to the reader again.
                int progress = mSeekBarFont.getProgress() - 1;
                if (progress < 0) {
                    progress = 0;
                }
                mSeekBarFont.setProgress(progress);
                fragment.setFontSize(start + progress);
            }
        });

        mUpSizeFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = mSeekBarFont.getProgress() + 1;
                // Steps up one size, capped at end - start: progress 85 gives size 100.
                if (progress >= (end - start)) {
                    progress = end - start;
                }
                mSeekBarFont.setProgress(progress);
                fragment.setFontSize(start + progress);
            }
        });
    }

    /**
     * Restores the view mode radio buttons and wires them to switch the reader's widget.
     */
    private void switchPage() {
        // Any stored value other than PAGING's string, including the default, selects continuous
        // mode.
        String viewMode = shared.getString(BookApplication.PREFERENCE_VIEW_MODE, FBReaderView.Widgets.CONTINUOUS.toString());
        if (viewMode != null && viewMode.equals(FBReaderView.Widgets.PAGING.toString())) {
            mContinuousView.setChecked(false);
            mPagingView.setChecked(true);
        } else {
            mContinuousView.setChecked(true);
            mPagingView.setChecked(false);
        }
        // The listener is set after the buttons are restored, so restoring does not switch or
        // reset the reader.
        mPageViewGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (getActivity() == null) {
                    return;
                }
                final ReaderBookFragment fragment = (ReaderBookFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.flContent);
                if (fragment == null) {
                    return;
                }

                SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                // continuous_view maps to CONTINUOUS and any other checked id maps to PAGING; the
                // choice is saved, set on the reader view, and the view is reset.
                FBReaderView.Widgets widget = (checkedId == R.id.continuous_view) ? FBReaderView.Widgets.CONTINUOUS : FBReaderView.Widgets.PAGING;
                editor.putString(BookApplication.PREFERENCE_VIEW_MODE, widget.toString());
                editor.apply();
                fragment.readerView.setWidget(widget);
                fragment.readerView.reset();
            }
        });
    }

    private void brightnessReadBook() {
        mSeekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Brightness changes only on release, not while dragging.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // Unchecking runs the checkbox listener, which applies and stores the slider value;
                // the two lines below then do the same.
                if (mCheckBoxBrightnessAuto.isChecked()) {
                    mCheckBoxBrightnessAuto.setChecked(false);
                }
                // Applied to the activity and stored as the manual value.
                BrightnessUtils.setBrightness(getActivity(), progress);
                mSessionManager.setBrightness(progress);

            }
        });

        mCheckBoxBrightnessAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Auto mode applies the default brightness and moves the slider to
                // DEFAULT_BRIGHTNESS; turning auto off applies the current slider value. The flag
                // and the slider value are stored in both cases.
                if (isChecked) {
                    BrightnessUtils.setDefaultBrightness(getActivity());
                    // Setting progress from code does not call onStopTrackingTouch, so this does
                    // not loop back into the slider listener.
                    mSeekBarBrightness.setProgress(Constants.DEFAULT_BRIGHTNESS);
                } else {
                    BrightnessUtils.setBrightness(getActivity(), mSeekBarBrightness.getProgress());
                }
                mSessionManager.setAutoBrightness(isChecked);
                mSessionManager.setBrightness(mSeekBarBrightness.getProgress());
            }
        });
    }


    @Override
    public void onClick(View v) {
        // The brightness buttons step the slider by one. Each first turns auto mode off, which
        // applies the slider value as it was before the step through the checkbox listener.
        int progress = 0;
        switch (v.getId()) {
            case R.id.read_setting_iv_brightness_minus:
                if (mCheckBoxBrightnessAuto.isChecked()) {
                    mCheckBoxBrightnessAuto.setChecked(false);
                }
                progress = mSeekBarBrightness.getProgress() - 1;
                // At 0 the step is dropped, though auto mode has already been turned off.
                if (progress < 0) {
                    return;
                }
                mSeekBarBrightness.setProgress(progress);
                BrightnessUtils.setBrightness(getActivity(), progress);
                mSessionManager.setBrightness(progress);
                break;
            case R.id.read_setting_iv_brightness_plus:
                if (mCheckBoxBrightnessAuto.isChecked()) {
                    mCheckBoxBrightnessAuto.setChecked(false);
                }
                progress = mSeekBarBrightness.getProgress() + 1;
                // Past the slider maximum the step is dropped, again after auto mode has been
                // turned off.
                if (progress > mSeekBarBrightness.getMax()) {
                    return;
                }
                mSeekBarBrightness.setProgress(progress);
                BrightnessUtils.setBrightness(getActivity(), progress);
                mSessionManager.setBrightness(progress);
                break;
        }
    }
}
