/*
 * Shows a scrolling list of media results that come from a paged remote search, a list fetched by
 * id, the local media store, or the favourites database. Every source ends in showResults, which
 * replaces the list, or appendResults, which adds a page; for free users both put upgrade and
 * promo rows before the results. Taps on a row go to an external player, a video viewer or a
 * PlaybackQueue started through PlayerLauncher, and each result's popup menu offers rename,
 * delete, downloads, favourites, play or append all, and share. search and loadById share
 * loadDisposable and cancel each other, while loadingMore, allLoaded and canLoadMore gate the
 * scroll-triggered paging. The views are bound in onCreateView, so search, loadById and the show
 * methods must run only after it.
 */
package com.milevex.abb.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.milevex.abb.AppConfig;
import com.milevex.abb.R;
import com.milevex.abb.WatchActivity;
import com.milevex.abb.account.AccountManager;
import com.milevex.abb.adapters.SearchAdapter;
import com.milevex.abb.api.service.InfoRepository;
import com.milevex.abb.database.DBManager;
import com.milevex.abb.database.FavouriteEntry;
import com.milevex.abb.dialogs.ConfirmDialog;
import com.milevex.abb.dialogs.RenameDialog;
import com.milevex.abb.download.DownloadManager;
import com.milevex.abb.download.DownloadRequest;
import com.milevex.abb.links.LinkOpener;
import com.milevex.abb.model.AudioFormat;
import com.milevex.abb.model.ChromeLinkItem;
import com.milevex.abb.model.MediaEntry;
import com.milevex.abb.model.MediaItem;
import com.milevex.abb.model.MediaKind;
import com.milevex.abb.model.MediaSource;
import com.milevex.abb.model.SectionHeaderItem;
import com.milevex.abb.model.UpgradeItem;
import com.milevex.abb.paging.NextPageToken;
import com.milevex.abb.player.MainActivity;
import com.milevex.abb.player.queue.PlaybackQueue;
import com.milevex.abb.util.LocalMediaStore;
import com.milevex.abb.util.PlayerLauncher;
import com.milevex.abb.util.SearchService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class InfoItemsFragment extends Fragment {

    @BindView(R.id.rv_container)
    public RecyclerView recyclerView;

    @BindView(R.id.no_result_layout)
    public RelativeLayout noResultLayout;

    @BindView(R.id.loader_layout)
    public RelativeLayout loaderLayout;

    /**
     * Created in onViewCreated; the list logic reads its items field as the current rows,
     * including upgrade, promo and header rows.
     */
    protected SearchAdapter searchAdapter;

    /**
     * Holds the one running search, page or id load, so a new search or loadById and onDestroy can
     * cancel it.
     */
    protected Disposable loadDisposable;

    /**
     * Chooses which local list onViewCreated shows. FAVOURITES also makes favourite add and remove
     * reload the list.
     */
    public enum Source {
        DOWNLOADED,
        DOWNLOADED_VIDEOS,
        ALL,
        FAVOURITES
    }
    /**
     * Kept so loadMore repeats the same query for later pages.
     */
    public String searchQuery = "";
    /**
     * Starts at 1 for each search. loadMore raises it before asking, so the first extra page
     * requested is 2.
     */
    public int currentPage = 1;
    /**
     * Paging token from the last response. It is replaced only when a response carries a non-null
     * one, so a response without one keeps the earlier token.
     */
    public NextPageToken nextPage = null;

    /**
     * True while a next page is being fetched. The scroll listener sets it, and appendResults and
     * showResults clear it.
     */
    private boolean loadingMore = false;
    /**
     * Set when a page comes back empty or fails, which stops further scroll loads until
     * showResults resets it.
     */
    private boolean allLoaded = false;

    /**
     * Only search passes true to showResults. Local, favourite and id lists pass false and never
     * page.
     */
    private boolean canLoadMore = false;



    /**
     * One-shot inputs set by the constructors. onViewCreated consumes them and nulls the query, id
     * and title so a recreated view does not load them again.
     */
    public String initialQuery = null;
    public String initialId = null;
    public String initialTitle = null;

    /**
     * Unlike the other initial values, this one is not cleared, because the favourites handlers
     * read it later to decide whether to reload.
     */
    public InfoItemsFragment.Source initialSource = null;

    /**
     * Fetches the next page for searchQuery and hands it to appendResults. Any threading comes
     * from the stream SearchService.search returns, since no schedulers are set here.
     */
    public void loadMore() {
        Log.d("MainActivity", "loadMoreQuery: nextPageUrl=" + nextPage);

        currentPage++;

        loadDisposable = SearchService.search(searchQuery, currentPage, getString(R.string.lang), nextPage).subscribe(
                searchResponse -> {
                    // An error response and a thrown error both pass an empty list. appendResults
                    // treats that as the end of the results: it shows the all-loaded toast and
                    // sets allLoaded.
                    if (searchResponse.error != null) {
                        ArrayList<SearchService.SearchResult> results = new ArrayList<>();
                        appendResults(results);
                    } else {
                        if(searchResponse.nextPage != null) {
                            this.nextPage = searchResponse.nextPage;
                        }
                        appendResults(searchResponse.results);
                    }
                },
                throwable -> {
                    ArrayList<SearchService.SearchResult> results = new ArrayList<>();
                    appendResults(results);
                    throwable.printStackTrace();
                }
        );
    }

    /**
     * Starts a new search from page 1 with no token and replaces the list through showResults with
     * load-more enabled.
     */
    public void search(String query) {


        // Disposed first so a slower, older response cannot overwrite the results of this query.
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }

        loaderLayout.setVisibility(View.VISIBLE);
        searchQuery = query;
        currentPage = 1;
        nextPage = null;

        loadDisposable = SearchService.search(searchQuery, currentPage, getString(R.string.lang), nextPage).subscribe(
                searchResponse -> {
                    if (searchResponse.error != null) {
                        ArrayList<SearchService.SearchResult> results = new ArrayList<>();
                        // On an error response the header is still passed, so showResults can show
                        // a header-only list instead of the empty layout.
                        showResults(results, searchResponse.header, true);
                    } else {
                        if(searchResponse.nextPage != null) {
                            this.nextPage = searchResponse.nextPage;
                        }
                        showResults(searchResponse.results, searchResponse.header, true);
                    }

                    // The loader is hidden on both the success and failure paths, after
                    // showResults has run.
                    loaderLayout.setVisibility(View.GONE);
                },
                throwable -> {
                    ArrayList<SearchService.SearchResult> results = new ArrayList<>();
                    // With no results and no header, showResults shows the no-result layout.
                    showResults(results, null, true);
                    throwable.printStackTrace();
                    loaderLayout.setVisibility(View.GONE);
                }
        );
    }

    public InfoItemsFragment() {
    }

    /**
     * Sets a query that onViewCreated searches once.
     */
    public InfoItemsFragment(String initialQuery) {
        this.initialQuery = initialQuery;
    }

    /**
     * Sets an id and title that onViewCreated passes to loadById once. Both must be non-null for
     * the load to run.
     */
    public InfoItemsFragment(String id, String title) {
        this.initialId = id;
        this.initialTitle = title;
    }

    /**
     * Sets the local source that onViewCreated shows.
     */
    public InfoItemsFragment(InfoItemsFragment.Source source) {
        this.initialSource = source;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ButterKnife.bind fills the @BindView fields from this layout. Every method that touches
        // those views needs it to have run.
        View v = inflater.inflate(R.layout.fragment_info_items, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Empty click listeners make the overlay layouts consume taps, so rows underneath do not
        // react while they are shown.
        noResultLayout.setOnClickListener(v -> {
            // no op
        });
        loaderLayout.setOnClickListener(v -> {
            // no op
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // The divider takes its orientation from the vertical layout manager set just above, so it
        // draws between rows.
        DividerItemDecoration dividerItem = new DividerItemDecoration(recyclerView.getContext(), ((LinearLayoutManager)recyclerView.getLayoutManager()).getOrientation());
        dividerItem.setDrawable(requireContext().getDrawable(R.drawable.divider_recycler_view));

        recyclerView.addItemDecoration(dividerItem);

        searchAdapter = new SearchAdapter(getActivity());
        searchAdapter.listener = new SearchAdapter.ItemListener() {
            @Override
            public void onDownloadAudio(SearchService.SearchResult result, int index) {

                // mp3 select
                MediaItem m = new MediaItem(MediaKind.AUDIO_STREAM, result.id, result.title);
                m.setDownloadOnly(result.downloadOnly);
                m.setDuration(result.duration);
                m.setThumbnailUrl(result.thumbnailUrl);
                m.setUploader(result.uploader);

                DownloadManager.start(new DownloadRequest(m), getActivity());
            }

            @Override
            public void onDownloadVideo(SearchService.SearchResult result, int index) {

                // mp4 options
                MediaItem m = new MediaItem(MediaKind.VIDEO_STREAM, result.id, result.title);
                m.setDuration(result.duration);
                m.setThumbnailUrl(result.thumbnailUrl);
                m.setUploader(result.uploader);

                DownloadManager.start(new DownloadRequest(m), getActivity());

            }

            @Override
            public void onItemClick(ArrayList<MediaEntry> entries, int position, boolean queue) {
                MediaEntry entry = entries.get(position);

                if (entry instanceof SearchService.SearchResult) {
                    SearchService.SearchResult searchResult = (SearchService.SearchResult) entry;
                    // Local files go through three steps: the external-player prompt, a send to
                    // the external player, and on KitKat or older a system viewer. Any step that
                    // starts something returns.
                    if (searchResult.kind == MediaKind.FILE) {
                        try {
                            // When an external player package is configured but not installed, a
                            // dialog offering its app page is shown once. Any exception, such as a
                            // missing config branch, is printed and the click continues.
                            if (AppConfig.getInstance().config.features.externalPlayer.packageName != null && AppConfig.getInstance().config.features.externalPlayer.packageName.trim().length() > 0) {
                                String pkg = AppConfig.getInstance().config.features.externalPlayer.packageName.trim();
                                if (!AppConfig.isAppInstalled(pkg, getActivity().getPackageManager())) {
                                    SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
                                    boolean shown = settings.getBoolean("external-player-popup-shown", false);
                                    if (!shown) {
                                        // The flag is stored before the dialog opens, so the
                                        // prompt is never shown again even if it is dismissed.
                                        // Later clicks fall through to the send below.
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putBoolean("external-player-popup-shown", true);
                                        editor.apply();
                                        ConfirmDialog dialog = new ConfirmDialog(getActivity(), () -> {
                                            AppConfig.openAppPage(getActivity(), AppConfig.getInstance().config.features.externalPlayer.packageName.trim());
                                        });
                                        dialog.setTitleText(AppConfig.getInstance().config.features.externalPlayer.title);
                                        dialog.setMessageText(AppConfig.getInstance().config.features.externalPlayer.message);
                                        dialog.setExtraText(AppConfig.getInstance().config.features.externalPlayer.extraText);
                                        dialog.setNegativeText(AppConfig.getInstance().config.features.externalPlayer.negativeText);
                                        dialog.setPositiveText(AppConfig.getInstance().config.features.externalPlayer.positiveText);
                                        dialog.setHighlighted(true);
                                        dialog.show();
                                        // Returns so the prompt replaces playback for this click.
                                        return;
                                    }
                                }
                            }
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }

                        // Sends the file's path, metadata and download dir to the configured
                        // player package. If that package has no matching activity, the exception
                        // is caught and playback continues inside the app.
                        try {
                            if (AppConfig.getInstance().config.features.externalPlayer.packageName != null && AppConfig.getInstance().config.features.externalPlayer.packageName.trim().length() > 0) {
                                Intent i = new Intent(Intent.ACTION_SEND);
                                i.setPackage(AppConfig.getInstance().config.features.externalPlayer.packageName.trim());
                                i.setType("audio/mpeg");
                                i.putExtra("title", searchResult.title);
                                i.putExtra("channelTitle", searchResult.uploader);
                                i.putExtra("data", searchResult.data);
                                i.putExtra("thumbnailUrl", searchResult.thumbnailUrl);
                                i.putExtra("localID", searchResult.localId);
                                i.putExtra("dir", AppConfig.getInstance().downloadDir);
                                getActivity().startActivity(i);
                                return;
                            }
                        } catch (ActivityNotFoundException exc) {
                            exc.printStackTrace();
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }

                        // On API 19 and below, a local file opens in whatever app handles
                        // audio/mpeg for a file URI. Newer versions fall through to the in-app
                        // queue.
                        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new File(searchResult.data)), "audio/mpeg");
                            startActivity(intent);
                            return;
                        }
                    }

                    try {
                        // Video streams open through ACTION_VIEW on their data URI as video/mp4.
                        // If that throws, the click ends without falling back to the queue.
                        if (searchResult.kind == MediaKind.VIDEO_STREAM) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setDataAndType(Uri.parse(searchResult.data), "video/mp4");
                            getActivity().startActivity(i);
                            return;
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        return;
                    }

                    // Builds a MediaItem for every SearchResult and skips the other rows. i counts
                    // adapter rows and j counts results, so qIndex maps the tapped row to its
                    // result index.
                    List<MediaItem> queueItems = new ArrayList<MediaItem>();
                    int qIndex = 0;
                    int i = 0;
                    int j = 0;
                    for(MediaEntry entry2 : entries) {
                        if(entry2 instanceof SearchService.SearchResult) {
                            SearchService.SearchResult searchResult2 = (SearchService.SearchResult) entry2;
                            MediaItem item = new MediaItem(MediaKind.AUDIO_STREAM, searchResult2.id, searchResult2.title);
                            item.setDuration(searchResult2.duration);
                            item.setThumbnailUrl(searchResult2.thumbnailUrl);

                            // Local files get an MP3 source pointing at their path plus their
                            // local id. Streams get no source here.
                            if(searchResult2.kind == MediaKind.FILE) {
                                item.getSources().add(new MediaSource(searchResult2.data, AudioFormat.MP3, 250, null));
                                Log.d("XXXTEST", searchResult2.title + " => " + searchResult2.data);
                                item.setLocalId("" + searchResult2.localId);
                            }
                            // Replaces the AUDIO_STREAM kind used in the constructor with the
                            // result's real kind.
                            item.setKind(searchResult2.kind);
                            item.setUploader(searchResult2.uploader);
                            item.setDownloadOnly(searchResult2.downloadOnly);
                            queueItems.add(item);

                            // With rows [UpgradeItem, SectionHeaderItem, R1, R2] and position 3,
                            // R2 is reached with i=3 and j=1, so qIndex is 1.
                            if(i == position) {
                                qIndex = j;
                            }

                            j++;
                        }
                        i++;
                    }

                    // Only the tapped item goes into this queue, even though every result was
                    // converted above.
                    PlaybackQueue playbackQueue = new PlaybackQueue(queueItems.get(qIndex));
                    // The third argument is !queue, so a plain tap and a queue tap differ only in
                    // that flag. The toast below confirms the queue case.
                    PlayerLauncher.play(getActivity(), playbackQueue, !queue, false);

                    // The toast is wrapped because getActivity() may be null by the time it runs.
                    if(queue) {
                        try {
                            Toast.makeText(
                                    getActivity(),
                                    getActivity().getString(R.string.added_to_queue),
                                    Toast.LENGTH_SHORT
                            ).show();
                        } catch(Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                } else if(entry instanceof SectionHeaderItem) {
                    // A header row's text is used as the link to open.
                    String link = ((SectionHeaderItem)entry).text;
                    LinkOpener.open(link);
                } else if(entry instanceof ChromeLinkItem) {
                    // The promo row opens the configured promo URL, preferring Chrome.
                    openInChrome(AppConfig.getInstance().config.links.promoUrl);
                }
            }

            @Override
            public void onItemMenu(MediaEntry entry, View v) {
                // Only SearchResult rows have a menu. Other rows ignore the menu event.
                if(entry instanceof SearchService.SearchResult) {
                    showItemMenu((SearchService.SearchResult)entry, v);
                }
            }
        };

        recyclerView.setAdapter(searchAdapter);

        // Watches scrolling to load the next search page when the last row shows.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // lm can be null only if the layout manager is removed, which the check below
                // guards.
                LinearLayoutManager lm =(LinearLayoutManager)recyclerView.getLayoutManager();

                // Loads the next page only when load-more is on for this list, no page is pending,
                // and lm.findLastVisibleItemPosition() equals the last adapter index.
                if(canLoadMore && !loadingMore && lm != null && lm.findLastVisibleItemPosition() == searchAdapter.items.size() - 1) {
                    if(!allLoaded) {
                        // Set before posting so later scroll callbacks do not post a second load.
                        // appendResults clears this flag again when the page arrives or fails.
                        loadingMore = true;
                        // Posted so the adapter change made by setLoading runs outside the scroll
                        // callback.
                        recyclerView.post(() -> {
                            searchAdapter.setLoading(true);
                            loadMore();
                        });
                    }
                }
            }
        });

        // Each one-shot input is applied at most once, in this order. A query and an id given
        // together would let loadById cancel the search.
        if(initialQuery != null) {
            search(initialQuery);
            initialQuery = null;
        }

        if(initialId != null && initialTitle != null) {
            loadById(initialTitle, initialId);
            initialId = null;
            initialTitle = null;
        }

        // getActivity() is checked because the LocalMediaStore calls and loadFavourites need a
        // context.
        if (initialSource != null && getActivity() != null) {
            if (initialSource == Source.DOWNLOADED) {
                showResults(LocalMediaStore.getDownloaded(getActivity()), null, false);
            } else if (initialSource == Source.ALL) {
                showResults(LocalMediaStore.getAll(getActivity()), null, false);
            } else if (initialSource == Source.FAVOURITES) {
                loadFavourites();
            } else if(initialSource == Source.DOWNLOADED_VIDEOS) {
                showResults(LocalMediaStore.getDownloadedVideos(getActivity()), null, false);
            }
        }
    }

    /**
     * Opens url in Chrome first. If Chrome is not installed, the package is cleared and the system
     * picks any app that handles the URL.
     */
    private void openInChrome(String url) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.setPackage("com.android.chrome");
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) {
            sendIntent.setPackage(null);
            startActivity(sendIntent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
    }

    /**
     * Fetches the items for id on the io scheduler and shows them on the main thread without
     * load-more. On error the current list stays and the error message is toasted.
     */
    public void loadById(String title, String id) {
        // Disposed first so a running search or earlier id load cannot replace these items later.
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }

        loaderLayout.setVisibility(View.VISIBLE);

        loadDisposable = InfoRepository.getItems(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    showResults(response.items, null, false);
                    loaderLayout.setVisibility(View.GONE);
                }, e -> {
                    loaderLayout.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                });
    }
    /**
     * Replaces the whole list. For a free user the rows are UpgradeItem, then an optional
     * ChromeLinkItem, then the optional header, then the results. For example, with promo text
     * set, header "X" and 3 results there are 6 rows and the first result is at position 3. Paging
     * flags are reset here for the new list.
     */
    public void showResults(ArrayList<SearchService.SearchResult> results, String sectionHeader, boolean allowLoadMore) {
        allLoaded = false;
        loadingMore = false;
        canLoadMore = allowLoadMore;

        if(results.size() > 0) {
            ArrayList<MediaEntry> newEntries = new ArrayList<>();
            if(AccountManager.getInstance().isFreeUser()) {
                newEntries.add(new UpgradeItem());
                addExtraItems(newEntries);
            }
            if(sectionHeader != null) {
                newEntries.add(new SectionHeaderItem(sectionHeader));
            }
            newEntries.addAll(results);
            searchAdapter.setItems(newEntries);
            recyclerView.scrollToPosition(0);
            recyclerView.setVisibility(View.VISIBLE);
            noResultLayout.setVisibility(View.GONE);
        } else if(sectionHeader != null) {
            ArrayList<MediaEntry> newEntries = new ArrayList<>();
            if(AccountManager.getInstance().isFreeUser()) {
                newEntries.add(new UpgradeItem());
                addExtraItems(newEntries);
            }
            newEntries.add(new SectionHeaderItem(sectionHeader));
            searchAdapter.setItems(newEntries);
            recyclerView.scrollToPosition(0);
            recyclerView.setVisibility(View.VISIBLE);
            noResultLayout.setVisibility(View.GONE);
        } else {
            noResultLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds a page to the end of the current list. Every non-empty page for a free user brings its
     * own UpgradeItem and optional promo row, so these rows repeat between pages.
     */
    public void appendResults(ArrayList<SearchService.SearchResult> results) {
        // Clears the loading footer that the scroll listener turned on, for both the success and
        // the empty case.
        searchAdapter.setLoading(false);
        if(results.size() > 0) {
            ArrayList<MediaEntry> newEntries = new ArrayList<>();
            if(AccountManager.getInstance().isFreeUser()) {
                newEntries.add(new UpgradeItem());
                addExtraItems(newEntries);
            }
            newEntries.addAll(results);
            searchAdapter.addItems(newEntries);
            allLoaded = false;
        } else {
            Toast.makeText(getActivity(), getString(R.string.all_loaded), Toast.LENGTH_SHORT).show();
            allLoaded = true;
        }

        // Cleared last so the scroll listener can ask for the next page again. Once allLoaded is
        // true, it still stops there.
        loadingMore = false;
    }

    /**
     * Adds the promo row only when promos are not hidden and promoText is not blank. An exception
     * from a missing config part is printed and no row is added.
     */
    private void addExtraItems(ArrayList<MediaEntry> newEntries) {
        if(!AppConfig.getInstance().promoHidden) {
            try {
                if (AppConfig.getInstance().config.links.promoText != null && AppConfig.getInstance().config.links.promoText.trim().length() > 0) {
                    newEntries.add(new ChromeLinkItem());
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Queues every SearchResult in the list. append true appends and shows the added toast, and append false
     * starts playback. qIndex stays 0 in every case, so the queue starts at the first result.
     */
    private void queueAll(boolean append) {
        // Reads the adapter's current rows, so the queue covers all loaded pages and skips
        // upgrade, promo and header rows.
        ArrayList<MediaEntry> entries = searchAdapter.items;
        List<MediaItem> queueItems = new ArrayList<MediaItem>();
        int qIndex = 0;
        int i = 0;
        int j = 0;
        for(MediaEntry entry2 : entries) {
            if(entry2 instanceof SearchService.SearchResult) {
                SearchService.SearchResult searchResult2 = (SearchService.SearchResult) entry2;
                MediaItem item = new MediaItem(MediaKind.AUDIO_STREAM, searchResult2.id, searchResult2.title);
                item.setDuration(searchResult2.duration);
                item.setThumbnailUrl(searchResult2.thumbnailUrl);

                // Same conversion as in onItemClick: files get their MP3 source and local id, and
                // the result's own kind replaces AUDIO_STREAM.
                if(searchResult2.kind == MediaKind.FILE) {
                    item.getSources().add(new MediaSource(searchResult2.data, AudioFormat.MP3, 250, null));
                    Log.d("XXXTEST", searchResult2.title + " => " + searchResult2.data);
                    item.setLocalId("" + searchResult2.localId);
                }
                item.setKind(searchResult2.kind);
                item.setUploader(searchResult2.uploader);
                item.setDownloadOnly(searchResult2.downloadOnly);
                queueItems.add(item);

                if(i == 0) {
                    qIndex = j;
                }

                j++;
            }
            i++;
        }

        // Unlike a single tap, the whole converted list becomes the queue, starting at qIndex.
        PlaybackQueue playbackQueue = new PlaybackQueue(queueItems, qIndex, 0);
        // Appending uses the four-argument play and starting uses the three-argument overload.
        // Both pass false as the third argument.
        if(append) {
            PlayerLauncher.play(getActivity(), playbackQueue, false, false);
        } else {
            PlayerLauncher.play(getActivity(), playbackQueue, false);
        }
        if(append) {
            try {
                Toast.makeText(
                        getActivity(),
                        getActivity().getString(R.string.added_to_queue),
                        Toast.LENGTH_SHORT
                ).show();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

    }

    /**
     * Reads all favourites off the main thread, converts them to SearchResults and shows them
     * without load-more. It does nothing without an activity, and on error it only toasts.
     */
    private void loadFavourites() {
        if(getActivity() != null) {
            DBManager.getInstance(getActivity())
                    .favouriteDao()
                    .getAll()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> {
                        showResults(FavouriteEntry.toSearchResults(list), null, false);
                    }, error -> {
                        Toast.makeText(getActivity(), getString(R.string.state_error), Toast.LENGTH_SHORT).show();
                    });
        }
    }

    /**
     * All items share group 47 and use their id as the order, so an item added later, such as the
     * favourite entry, still sorts by id among the others.
     */
    private void addMenuItem(PopupMenu menu, int id, String text, MenuItem.OnMenuItemClickListener listener) {
        menu
                .getMenu()
                .add(47, id, id, text)
                .setOnMenuItemClickListener(listener);
    }

    @SuppressLint("CheckResult")
    private void showItemMenu(SearchService.SearchResult searchResult, View v) {
        PopupMenu pm = new PopupMenu(getActivity(), v);
        if(searchResult.kind == MediaKind.FILE) {

            // Rename updates the store, then the in-memory title, then redraws the list so the row
            // shows the new name.
            addMenuItem(pm, 1, getString(R.string.item_rename), item -> {
                RenameDialog dlg = new RenameDialog(getActivity(), text -> {
                    LocalMediaStore.rename(getActivity(), text, searchResult.localId);
                    searchResult.setTitle(text);
                    searchAdapter.notifyDataSetChanged();
                });
                dlg.setText(searchResult.title);
                dlg.show();
                return true;
            });

            addMenuItem(pm, 2, getString(R.string.item_delete), item -> {
                // Deletion runs only after confirmation and removes the file entry from the store
                // and the row from the adapter.
                ConfirmDialog dlg = new ConfirmDialog(getActivity(), () -> {
                    LocalMediaStore.delete(getActivity(), searchResult.localId);
                    searchAdapter.remove(searchResult);
                });
                dlg.setTitleText(getString(R.string.title_delete));
                dlg.setMessageText(getString(R.string.text_delete));
                dlg.setPositiveText(getString(R.string.btn_yes));
                dlg.setNegativeText(getString(R.string.btn_no));
                dlg.show();
                return true;
            });

            addMenuItem(pm, 4, getString(R.string.play_all), item -> {
                queueAll(false);

                return true;
            });

            addMenuItem(pm, 5, getString(R.string.append_all), item -> {
                queueAll(true);

                return true;
            });

        } else if (searchResult.kind == MediaKind.AUDIO_STREAM && !searchResult.downloadOnly) {
            try {
                // If downloads are disabled, neither download item is added. An exception while
                // reading config skips both, and the rest of the menu is still built.
                if (!AppConfig.getInstance().config.features.downloadsDisabled) {
                    addMenuItem(pm, 0, getString(R.string.button_download_mp3), item -> {
                        // mp3 select
                        MediaItem m = new MediaItem(MediaKind.AUDIO_STREAM, searchResult.id, searchResult.title);
                        m.setDownloadOnly(searchResult.downloadOnly);
                        m.setDuration(searchResult.duration);
                        m.setThumbnailUrl(searchResult.thumbnailUrl);
                        m.setUploader(searchResult.uploader);

                        DownloadManager.start(new DownloadRequest(m), getActivity());

                        return true;
                    });

                    if (AppConfig.getInstance().config != null &&
                            AppConfig.getInstance().config.mode == 0x01 &&
                            AppConfig.getInstance().config.features.videoDownloadEnabled) {
                        // The video download is offered only under the same mode and feature check
                        // that gates watching below.
                        addMenuItem(pm, 1, getString(R.string.button_download_mp4), item -> {
                            // mp4 options
                            MediaItem m = new MediaItem(MediaKind.VIDEO_STREAM, searchResult.id, searchResult.title);
                            m.setDuration(searchResult.duration);
                            m.setThumbnailUrl(searchResult.thumbnailUrl);
                            m.setUploader(searchResult.uploader);

                            DownloadManager.start(new DownloadRequest(m), getActivity());

                            return true;
                        });
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            if (AppConfig.getInstance().config != null &&
                    AppConfig.getInstance().config.mode == 0x01 &&
                    AppConfig.getInstance().config.features.watchVideoEnabled) {
                addMenuItem(pm, 2, getString(R.string.button_watch_video), item -> {
                    if (searchResult.kind == MediaKind.AUDIO_STREAM) {
                        // Inside MainActivity the video opens through its openVideo. From any
                        // other host it starts WatchActivity.
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).openVideo(searchResult.id);
                        } else {
                            WatchActivity.start(getActivity(), searchResult.id);
                        }
                    }
                    return true;
                });
            }

            try {
                // The favourite state is looked up off the main thread, and item 3 is added only
                // when the answer arrives: add when no row matches the id, remove otherwise.
                DBManager.getInstance(getActivity())
                        .favouriteDao()
                        .findById(searchResult.id)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(favourites -> {
                            try {
                                if (favourites.size() == 0) {
                                    addMenuItem(pm, 3, getString(R.string.add_to_favourites), item -> {
                                        // Inserts the favourite off the main thread. On a
                                        // favourites list it then reloads so the list matches the
                                        // database.
                                        DBManager.getInstance(getContext())
                                                .favouriteDao()
                                                .insert(FavouriteEntry.fromSearchResult(searchResult))
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(() -> {
                                                    Toast.makeText(
                                                            getContext(),
                                                            getString(R.string.added_to_favourites),
                                                            Toast.LENGTH_SHORT
                                                    ).show();
                                                    // Only a fragment showing favourites reloads. Other
                                                    // lists keep their rows.
                                                    if (initialSource == Source.FAVOURITES) {
                                                        loadFavourites();
                                                    }
                                                }, err -> {
                                                    Toast.makeText(
                                                            getActivity(),
                                                            getString(R.string.state_error),
                                                            Toast.LENGTH_SHORT
                                                    ).show();
                                                });
                                        return true;
                                    });
                                } else {
                                    addMenuItem(pm, 3, getString(R.string.remove_from_favourites), item -> {
                                        // Deletes by the result's id, then reloads the list when
                                        // this fragment shows favourites, so the removed row
                                        // disappears.
                                        DBManager.getInstance(getContext())
                                                .favouriteDao()
                                                .deleteById(searchResult.id)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(() -> {
                                                    Toast.makeText(
                                                            getContext(),
                                                            getString(R.string.removed_from_favourites),
                                                            Toast.LENGTH_SHORT
                                                    ).show();
                                                    if (initialSource == Source.FAVOURITES) {
                                                        loadFavourites();
                                                    }
                                                }, err -> {
                                                    Toast.makeText(
                                                            getActivity(),
                                                            getString(R.string.state_error),
                                                            Toast.LENGTH_SHORT
                                                    ).show();
                                                });
                                        return true;
                                    });
                                }
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }
                        }, error -> {
                            error.printStackTrace();
                            Toast.makeText(getActivity(),
                                    getString(R.string.state_error),
                                    Toast.LENGTH_SHORT
                            ).show();
                        });
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            addMenuItem(pm, 4, getString(R.string.play_all), item -> {
                queueAll(false);
                return true;
            });

            addMenuItem(pm, 5, getString(R.string.append_all), item -> {
                queueAll(true);
                return true;
            });

            // Shares the app name with a store link built from this app's package name, not
            // anything about the selected item.
            addMenuItem(pm, 6, getString(R.string.share), item -> {
                try {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    i.putExtra(
                            Intent.EXTRA_TEXT,
                            String.format(
                                    "%s %s",
                                    getString(R.string.app_name),
                                    "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName()
                            )
                    );
                    i.setType("text/plain");
                    // createChooser with a null title lets the user pick the target. Failures are
                    // printed and the menu still reports the click as handled.
                    startActivity(Intent.createChooser(i, null));
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                return true;
            });
        } else if(searchResult.downloadOnly) {
            // Download-only results get only the MP3 download, and it is not gated by the
            // downloads-disabled flag.
            addMenuItem(pm, 0, getString(R.string.button_download_mp3), item -> {
                // mp3 select
                MediaItem m = new MediaItem(MediaKind.AUDIO_STREAM, searchResult.id, searchResult.title);
                m.setDownloadOnly(searchResult.downloadOnly);
                m.setDuration(searchResult.duration);
                m.setThumbnailUrl(searchResult.thumbnailUrl);
                m.setUploader(searchResult.uploader);

                DownloadManager.start(new DownloadRequest(m), getActivity());

                return true;
            });
        }

        // Shows the menu right after the items added so far. The favourite item is added only when
        // its database lookup finishes.
        pm.show();
    }
}
