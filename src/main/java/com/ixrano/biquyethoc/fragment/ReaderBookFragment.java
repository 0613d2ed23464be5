/*
 * Hosts the book reader: it loads the book given by the Uri argument through Storage into an
 * FBReaderView and fills the chapter list from the model's table of contents. It answers callbacks
 * from the view, the chapter adapter, the bookmark dialog, MenuBookControl and the settings sheet.
 * View mode, font settings and theme live in the default shared preferences, and a listener
 * registered in onViewCreated reapplies colors when the theme key changes. onCreate must run
 * first, because onViewCreated reads from the storage and session manager it builds. onResume
 * starts battery updates and onPause stops them, while the reading position is saved on pause, on
 * detach and after bookmark changes.
 */
package com.ixrano.biquyethoc.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.axet.androidlibrary.preferences.ScreenlockPreference;
import com.github.axet.androidlibrary.widgets.TreeRecyclerView;
import com.ixrano.biquyethoc.R;
import com.ixrano.biquyethoc.adapters.TOCAdapter;
import com.ixrano.biquyethoc.app.BookApplication;
import com.ixrano.biquyethoc.app.Storage;
import com.ixrano.biquyethoc.utils.SessionManager;
import com.ixrano.biquyethoc.views.FBReaderView;
import com.startapp.sdk.adsbase.StartAppAd;

import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.zlibrary.core.view.ZLViewEnums;

public class ReaderBookFragment extends Fragment implements FBReaderView.Listener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        TOCAdapter.ChapterListener,
        View.OnClickListener,
        BookmarkFragment.BookmarkListener {

    /**
     * Argument keys: newInstance puts only the Uri, and the position under POSITION_BOOK is read
     * back and applied only when present.
     */
    private static final String URI_BOOK = "uri";
    private static final String POSITION_BOOK = "position";

    private Storage storage;
    private SharedPreferences shared;
    private SessionManager mSessionManager;
    private BroadcastReceiver battery;
    private Storage.Book book;
    private Storage.FBook fbook;

    private View mChapterContainer;
    /**
     * Page-turn counters for ads, reset to zero each time they reach 4 and 10 respectively.
     */
    private int mCountSwipePage = 0;
    private int mCountSwipePageVideo = 0;
    public FBReaderView readerView;
    /**
     * Bound to the looper of the thread that builds the fragment; posting defers work until after
     * the current message, here onViewCreated.
     */
    private Handler handler = new Handler();

    public static ReaderBookFragment newInstance(Uri uri) {
        ReaderBookFragment fragment = new ReaderBookFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(URI_BOOK, uri);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getContext() == null) return;

        storage = new Storage(getContext());
        mSessionManager = new SessionManager(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reader, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no arguments there is no Uri, so loading and the table-of-contents setup are
        // skipped.
        if (getArguments() == null)
            return;

        readerView = view.findViewById(R.id.main_view);
        mChapterContainer = view.findViewById(R.id.llCategoryMenu);
        mChapterContainer.setOnClickListener(this);
        TreeRecyclerView recyclerChapter = view.findViewById(R.id.recyclerChapter);

        readerView.listener = this;
        shared = PreferenceManager.getDefaultSharedPreferences(getContext());
        shared.registerOnSharedPreferenceChangeListener(this);

        String viewMode = shared.getString(BookApplication.PREFERENCE_VIEW_MODE, "");
        // Any stored value other than the CONTINUOUS name, including a missing preference, selects
        // PAGING.
        FBReaderView.Widgets widget = viewMode.equals(FBReaderView.Widgets.CONTINUOUS.toString()) ? FBReaderView.Widgets.CONTINUOUS : FBReaderView.Widgets.PAGING;
        readerView.setWidget(widget);

        readerView.setWindow(getActivity().getWindow());
        readerView.setActivity(getActivity());

        Uri uri = getArguments().getParcelable(URI_BOOK);
        FBReaderView.ZLTextIndexPosition position = getArguments().getParcelable(POSITION_BOOK);
        // A load failure is told on the screen. savePosition then returns early while book or
        // readerView.book is null.
        try {
            book = storage.load(uri);
            fbook = storage.read(book);
            readerView.loadBook(fbook);
            if (position != null)
                readerView.gotoPosition(position);
        } catch (RuntimeException e) {
            Toast.makeText(getContext(), getString(R.string.copy_failed, e.getMessage()), Toast.LENGTH_LONG).show();
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The guide controls show only on the first opening, because the flag is set right
                // after they are shown.
                if (!mSessionManager.isHideGuide()) {
                    readerView.showControls();
                    mSessionManager.setHideGuide(true);
                }
            }
        });

        // The adapter is built only when a model with a table of contents exists, with the
        // reader's current entry preselected.
        TOCTree treeToSelect = readerView.app.getCurrentTOCElement();
        if (readerView.app.Model != null && readerView.app.Model.TOCTree != null) {
            TOCAdapter adapter = new TOCAdapter(getActivity(), readerView.app.Model.TOCTree.subtrees(), treeToSelect, this);
            recyclerChapter.setAdapter(adapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null)
            ScreenlockPreference.onResume(getActivity(), BookApplication.PREFERENCE_SCREENLOCK);

        // A new receiver is made on each resume, and onPause unregisters it and clears the field
        // so they stay paired.
        battery = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Converts the raw level to a percent, e.g. level 45 on scale 50 gives 90.
                readerView.battery = (level * 100) / scale;
                readerView.invalidateFooter();
            }
        };
        if (getContext() == null) return;

        // The battery broadcast is sticky, so registering returns the current state
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = getContext().registerReceiver(battery, batteryFilter);
        // Calling the receiver directly with the returned intent draws the footer's battery value
        // at once instead of waiting for the next broadcast.
        battery.onReceive(getContext(), batteryStatus);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved before the battery receiver is released, while readerView still
        // holds the current page.
        savePosition();
        ScreenlockPreference.onPause(getActivity(), BookApplication.PREFERENCE_SCREENLOCK);

        if (battery != null && getContext() != null) {
            getContext().unregisterReceiver(battery);
            battery = null;
        }
    }

    public void updateTheme() {
        readerView.updateTheme();
    }

    /**
     * VISIBLE slides the chapter panel in from the right, and any other value plays the outgoing
     * animation.
     */
    public void displayChapter(int visibility) {
        mChapterContainer.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.in_from_right);
            mChapterContainer.startAnimation(animation);
        } else {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.out_from_right);
            mChapterContainer.startAnimation(animation);
        }
    }

    /**
     * MenuBookControl uses this to decide whether its chapter row is shown.
     */
    public boolean isDisplayChapter() {
        return readerView.app.Model != null && readerView.app.Model.TOCTree != null && readerView.app.Model.TOCTree.hasChildren();
    }

    public boolean isDisplayBookmark() {
        return readerView.book != null && readerView.book.info.bookmarks != null && !readerView.book.info.bookmarks.isEmpty();
    }

    public void displayBookmark() {
        // Reads the bookmark list without a null check, relying on the menu row appearing only
        // when isDisplayBookmark holds.
        BookmarkFragment fragment = new BookmarkFragment(readerView.book.info.bookmarks, this);
        fragment.show(getChildFragmentManager(), fragment.getClass().getName());
    }

    public void displayBottomSheetMenu() {
        // The settings sheet is created with the view's current font size as its starting value.
        BottomSheetMenu menu = BottomSheetMenu.newInstance(readerView.getFontsizeFB());
        if (!menu.isVisible()) {
            menu.show(getChildFragmentManager(), menu.getTag());
        }
    }

    public void setFontSize(int fontSize) {
        // Each font setter stores the value first and then applies it to the view, so the choice
        // persists across openings.
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt(BookApplication.PREFERENCE_FONTSIZE_FBREADER, fontSize);
        editor.apply();

        readerView.setFontsizeFB(fontSize);
    }

    public void setFont(String font) {
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(BookApplication.PREFERENCE_FONTFAMILY_FBREADER, font);
        editor.apply();
        readerView.setFontFB(font);
    }

    @Override
    public void onBookmarksUpdate() {

    }

    @Override
    public void onDismissDialog() {

    }

    @Override
    public void onScrollingFinished(ZLViewEnums.PageIndex pageIndex) {
        // Each finished page turn counts toward both ads: on the 4th turn the interstitial shows
        // and its counter resets to 0, and on the 10th a rewarded video is loaded.
        mCountSwipePage++;
        mCountSwipePageVideo++;

        if (mCountSwipePage % 4 == 0) {
            StartAppAd.showAd(getContext());
            mCountSwipePage = 0;
        }

        if (mCountSwipePageVideo % 10 == 0) {
            StartAppAd video = new StartAppAd(getContext());
            video.loadAd(StartAppAd.AdMode.REWARDED_VIDEO);
            mCountSwipePageVideo = 0;
        }
    }

    @Override
    public void onSearchClose() { }

    @Override
    public void onDisplayMenuControl() {
        MenuBookControl dialog = new MenuBookControl();
        if (!dialog.isVisible()) {
            dialog.show(getChildFragmentManager(), dialog.getTag());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the theme key is handled; other preference changes are applied through their own
        // setters.
        if (key.equals(BookApplication.PREFERENCE_THEME)) {
            readerView.configColorProfile(sharedPreferences);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the registration in onViewCreated, so a destroyed fragment
        // gets no more theme callbacks.
        shared.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Detach saves again so the position is stored even when the fragment leaves without a new
        // pause.
        savePosition();
    }

    @Override
    public void onItemChapterClick(TOCTree tree) {
        // Parent entries only group chapters, so only a leaf moves the reader and closes the
        // panel.
        if (tree.hasChildren()) return;

        readerView.gotoPosition(tree.getReference());
        displayChapter(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llCategoryMenu:
                displayChapter(View.GONE);
                break;
        }
    }

    /**
     * Builds a record from the reader's book info and current position and compares it with any
     * stored recent file for this book. When that file exists and matches, nothing is written.
     * Otherwise, when its last value differs from the book's, the old file is moved into the
     * storage path. The stored font sizes and last value are merged in, and the book is saved with
     * the new record. A file that fails to parse is logged and the save goes ahead without
     * merging.
     */
    private void savePosition() {
        if (book == null) return;
        if (readerView.book == null) return;
        Storage.RecentInfo saveInfo = new Storage.RecentInfo(readerView.book.info);
        saveInfo.position = readerView.getPosition();
        Uri old = storage.recentUri(book);

        if (Storage.exists(getContext(), old)) {
            try {
                Storage.RecentInfo loadInfo = new Storage.RecentInfo(getContext(), old);
                // Nothing changed since the stored state: skip saving
                if (loadInfo.position == null)
                    ;
                else if (saveInfo.position.samePositionAs(loadInfo.position) &&
                        (saveInfo.fontsize == null || (loadInfo.fontsize != null && saveInfo.fontsize.equals(loadInfo.fontsize))) &&
                        saveInfo.fontsizes.equals(loadInfo.fontsizes) &&
                        (saveInfo.bookmarks == null || (loadInfo.bookmarks != null && saveInfo.bookmarks.equals(loadInfo.bookmarks))))
                    return;
                if (book.info.last != loadInfo.last)
                    storage.move(old, storage.getStoragePath());
                saveInfo.merge(loadInfo.fontsizes, loadInfo.last);
            } catch (RuntimeException e) {
                Log.d("TAG", "Unable to load JSON", e);
            }
        }
        // The fragment's book takes the new record, so later calls compare against what was just
        // saved.
        book.info = saveInfo;
        storage.save(book);
        Log.d("TAG", "savePosition " + saveInfo.position);
    }

    @Override
    public void onSelected(Storage.Bookmark bookmark) {
        // A bookmark's start and end make the position the reader jumps to.
        readerView.gotoPosition(new FBReaderView.ZLTextIndexPosition(bookmark.start, bookmark.end));
    }

    @Override
    public void onSave(Storage.Bookmark bookmark) {
        // The view redraws its bookmark marks before the position and bookmarks are written.
        readerView.bookmarksUpdate();
        savePosition();
    }

    @Override
    public void onDelete(Storage.Bookmark bookmark) {
        // The bookmark is dropped from the fragment's book info and from the reader's, where one
        // just added may be alone. The view then redraws and the position is saved.
        book.info.bookmarks.remove(bookmark);
        readerView.book.info.bookmarks.remove(bookmark);
        readerView.bookmarksUpdate();
        savePosition();
    }
}
