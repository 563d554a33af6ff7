/*
 * Drives the whole screen under Robolectric. Each test starts MainActivity against a real
 * HttpServer from StubServer, which serves stubs/catalogue.tsv on a free local port, and acts
 * through the search field, options menu, row buttons, popup menus and dialogs. Loads and
 * downloads run on RxJava io threads and answer on the main looper, so the helpers drain that
 * looper and poll until a condition holds. Every action that replaces the fragment is followed by
 * idle, which also refetches the fragment, so fields such as searchAdapter belong to the list on
 * screen.
 */
package com.milevex.abb.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milevex.abb.AppConfig;
import com.milevex.abb.R;
import com.milevex.abb.WatchActivity;
import com.milevex.abb.account.AccountManager;
import com.milevex.abb.model.ChromeLinkItem;
import com.milevex.abb.model.MediaEntry;
import com.milevex.abb.model.MediaKind;
import com.milevex.abb.model.SectionHeaderItem;
import com.milevex.abb.model.UpgradeItem;
import com.milevex.abb.player.MainActivity;
import com.milevex.abb.util.PlayerLauncher;
import com.milevex.abb.util.SearchService;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.disposables.Disposable;
import stubs.StubServer;

/**
 * Starts MainActivity as the launcher does, against the stand-in server of stubs/, and runs the list's actions
 * through it.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoItemsFragmentTest {

    /**
     * Started once for the class and shared by all tests; each test reads its port.
     */
    private static HttpServer server;
    private String apiUrl;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private InfoItemsFragment fragment;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port.
        server = StubServer.start(0, Path.of("stubs/catalogue.tsv"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void pointAtServer() {
        AppConfig config = AppConfig.getInstance();
        // Reloading from assets gives every test a fresh Config, so feature edits made by another
        // test do not carry over. Because config is then not null, MainActivity skips its own
        // load, and the apiUrl set below survives.
        config.config = null;
        config.load(RuntimeEnvironment.getApplication());
        apiUrl = "http://localhost:" + server.getAddress().getPort() + "/";
        config.config.apiUrl = apiUrl;
        // Every test starts as a free user, so lists begin with the upgrade and promo rows.
        AccountManager.getInstance().setFreeUser(true);
        // Every data source reports 1000 ms and no preparation delay, so the shadow player accepts
        // whatever source PlayerLauncher sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private void start(Intent intent) {
        // setup runs create, start and resume; idle then lets the fragment transaction commit.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Refetched after every drain, because each list change replaces the fragment.
        fragment = (InfoItemsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void search(String query) {
        start(null);
        EditText field = activity.findViewById(R.id.search);
        field.setText(query);
        // Sends the search action that MainActivity listens for.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        // The loader is hidden once the first page has arrived.
        await(() -> fragment.loaderLayout.getVisibility() == View.GONE);
    }

    private void show(InfoItemsFragment.Source source) {
        // Options menu ids are Source ordinals, as MainActivity builds them.
        shadowOf(activity).clickMenuItem(source.ordinal());
        idle();
    }

    private static void await(BooleanSupplier done) {
        // At most 300 rounds of 10 ms, about 3 s. Each round drains the main looper so that
        // results posted there by io threads are delivered.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException exc) {
                throw new AssertionError(exc);
            }
        }
        // Fails the test if the condition never held.
        assertTrue(done.getAsBoolean());
    }

    private View row(int position) {
        RecyclerView list = fragment.recyclerView;
        // Views exist only for laid-out positions, so the list is scrolled and laid out before the
        // holder is looked up.
        list.scrollToPosition(position);
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private PopupMenu menu(int position) {
        row(position).findViewById(R.id.menu).performClick();
        // The row's menu button opens a PopupMenu, picked up through the shadow.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void pick(PopupMenu menu, int id) {
        // Runs the menu item's action as a user's pick would.
        menu.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private void toastAwaited(int text) {
        // Only the latest toast is checked, so an earlier toast with the same text also satisfies
        // the wait.
        await(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (MediaEntry entry : fragment.searchAdapter.items) {
            if (entry instanceof SearchService.SearchResult) {
                titles.add(((SearchService.SearchResult) entry).title);
            }
        }
        return titles;
    }

    private static File file(File dir, String name) throws Exception {
        dir.mkdirs();
        // One byte is enough, because the listings look only at file names.
        return Files.write(new File(dir, name).toPath(), new byte[]{1}).toFile();
    }

    private File downloaded(String name) throws Exception {
        return file(new File(AppConfig.getInstance().downloadDir), name);
    }

    /** Puts a file in downloadDir, then starts and opens the downloaded list, where it is row 2. */
    private File showDownloaded(String name) throws Exception {
        File file = downloaded(name);
        start(null);
        show(InfoItemsFragment.Source.DOWNLOADED);
        return file;
    }

    private Intent nextStarted() {
        // Takes the next intent the app started, in order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private AlertDialog clickPositive() {
        // Clicking positive runs the dialog's callback, and idle then lets its effects land.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void startShowsTheListOfAllLocalAudio() {
        start(null);
        assertEquals(View.VISIBLE, fragment.recyclerView.getVisibility());
        assertTrue(fragment.recyclerView.isAttachedToWindow());
        // No extras, so MainActivity shows the ALL list.
        assertEquals(InfoItemsFragment.Source.ALL, fragment.initialSource);
    }

    // Search, pages, collections and the header link.

    @Test
    public void searchShowsHeaderAndFirstPage() {
        // The header at row 2 follows a free user's upgrade and promo rows, and its text is
        // expected to end in q=rock although the query was typed in capitals.
        search("ROCK");
        assertTrue(((SectionHeaderItem) fragment.searchAdapter.items.get(2)).text.endsWith("q=rock"));
        assertEquals(Arrays.asList("Rock Anthem", "Rocking Chair", "Blue Rain"), titles());
        assertEquals("Rock Anthem", ((TextView) row(3).findViewById(R.id.title)).getText().toString());
        // 3:35 is SearchAdapter's minutes:seconds for a duration of 215 s: 215 / 60 = 3 and 215 %
        // 60 = 35.
        assertEquals("Stone Band 3:35", ((TextView) row(3).findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void scrollingToTheEndAppendsPagesUntilAllLoaded() {
        search("rock");
        // Down, slightly up, then down again, so the end of the list is reached a second time.
        fragment.recyclerView.scrollBy(0, 10000);
        fragment.recyclerView.scrollBy(0, -10);
        fragment.recyclerView.scrollBy(0, 10000);
        // After page 2 there are five results, and index 9 lies past the first page's rows.
        await(() -> titles().size() == 5);
        assertEquals(2, fragment.currentPage);
        assertEquals("Neon Rockets", ((SearchService.SearchResult) fragment.searchAdapter.items.get(9)).uploader);
        fragment.recyclerView.scrollBy(0, 10000);
        // Reaching the end after the last page gives the all_loaded toast and currentPage 3.
        toastAwaited(R.string.all_loaded);
        assertEquals(3, fragment.currentPage);
        // Further scrolling must neither load again nor add titles.
        fragment.recyclerView.scrollBy(0, -10);
        fragment.recyclerView.scrollBy(0, 10000);
        idle();
        assertEquals(3, fragment.currentPage);
        assertEquals(5, titles().size());
    }

    @Test
    public void blankQueryShowsNoResultOverlay() {
        search("  ");
        assertEquals(View.VISIBLE, fragment.noResultLayout.getVisibility());
    }

    @Test
    public void collectionIdShowsItsItems() {
        start(new Intent().putExtra("id", "hits").putExtra("title", "Hits"));
        // Both extras name a collection, whose items come from the server's hits collection.
        await(() -> titles().size() == 3);
        assertEquals(Arrays.asList("Rock Anthem", "Rocking Chair", "Night Drive"), titles());
    }

    @Test
    public void unknownCollectionIdToastsError() {
        start(new Intent().putExtra("id", "nope").putExtra("title", "Nope"));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server's 404 reaches the toast through SearchService.open's message, and the loader
        // is hidden afterwards.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
        assertEquals(View.GONE, fragment.loaderLayout.getVisibility());
    }

    @Test
    public void headerTapOpensItsLink() {
        search("rock");
        row(2).performClick();
        // Row 2 is the header, and tapping it opens its own text as a link.
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(((SectionHeaderItem) fragment.searchAdapter.items.get(2)).text, intent.getDataString());
    }

    // Local lists, rename, delete and downloads.

    @Test
    public void menuOffersTheDownloadsAndWatchThatTheConfigAllows() {
        search("rock");
        // On a search row the ids tested are 0 for the audio download, 1 for the video download
        // and 2 for watch.
        PopupMenu menu = menu(3);
        assertNotNull(menu.getMenu().findItem(2));
        pick(menu, 1);
        // Item 1 downloads the video, so its title then shows among the downloaded videos.
        toastAwaited(R.string.download_finished);
        show(InfoItemsFragment.Source.DOWNLOADED_VIDEOS);
        assertEquals(Arrays.asList("Rock Anthem"), titles());

        AppConfig.Features features = AppConfig.getInstance().config.features;
        features.videoDownloadEnabled = false;
        search("rock");
        menu = menu(3);
        // With video downloads off, item 1 is gone while item 0 stays.
        assertNotNull(menu.getMenu().findItem(0));
        assertNull(menu.getMenu().findItem(1));
        features.downloadsDisabled = true;
        features.watchVideoEnabled = false;
        search("rock");
        menu = menu(3);
        // downloadsDisabled removes item 0 and hides the row's mp3 button, and watchVideoEnabled
        // false removes item 2.
        assertNull(menu.getMenu().findItem(0));
        assertNull(menu.getMenu().findItem(2));
        assertEquals(View.GONE, row(3).findViewById(R.id.download_mp3).getVisibility());
    }

    @Test
    public void downloadsShowInTheirListsAndAllAudioAddsSharedMusic() throws Exception {
        search("rock");
        // File names come from titles: this gives Rock Anthem.mp3 and, from row 4, Rocking
        // Chair.mp4 in downloadDir.
        row(3).findViewById(R.id.download_mp3).performClick();
        toastAwaited(R.string.download_finished);
        // Cleared so that the second wait cannot be met by the first toast.
        ShadowToast.reset();
        row(4).findViewById(R.id.download_mp4).performClick();
        toastAwaited(R.string.download_finished);
        // Shared music joins only the ALL list, after the downloads, because getAll scans
        // downloadDir first.
        file(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Shared Song.mp3");

        show(InfoItemsFragment.Source.DOWNLOADED);
        assertEquals(Arrays.asList("Rock Anthem"), titles());
        show(InfoItemsFragment.Source.DOWNLOADED_VIDEOS);
        assertEquals(Arrays.asList("Rocking Chair"), titles());
        show(InfoItemsFragment.Source.ALL);
        assertEquals(Arrays.asList("Rock Anthem", "Shared Song"), titles());
    }

    @Test
    public void downloadOfUnknownIdToastsError() {
        search("rock");
        ((SearchService.SearchResult) fragment.searchAdapter.items.get(3)).id = "gone";
        // An unknown id makes the server answer non-200, so the download ends in the error toast.
        row(3).findViewById(R.id.download_mp3).performClick();
        toastAwaited(R.string.state_error);
    }

    @Test
    public void renameShowsNewNameAndBlankChangesNothing() throws Exception {
        File song = showDownloaded("song.mp3");
        // On a local row, item 1 is rename, and the dialog's view is its EditText.
        pick(menu(2), 1);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Better Name");
        clickPositive();
        assertEquals("Better Name", ((TextView) row(2).findViewById(R.id.title)).getText().toString());

        pick(menu(2), 1);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("   ");
        // RenameDialog drops a blank name, so reopening the list still shows the stored title, and
        // the file is untouched.
        clickPositive();
        show(InfoItemsFragment.Source.DOWNLOADED);
        assertEquals(Arrays.asList("Better Name"), titles());
        assertTrue(song.exists());
    }

    @Test
    public void deleteAsksFirstThenRemovesRowAndFile() throws Exception {
        File song = showDownloaded("song.mp3");
        // Item 2 asks first: the file stays until the positive button is pressed.
        pick(menu(2), 2);
        assertTrue(song.exists());
        clickPositive();
        assertFalse(song.exists());
        assertTrue(titles().isEmpty());
    }

    // Favourites.

    @Test
    public void favouritesAddShowAndRemove() {
        search("rock");
        PopupMenu menu = menu(3);
        // The favourite item is awaited, because it appears a little after the menu opens.
        await(() -> menu.getMenu().findItem(3) != null);
        assertEquals(activity.getString(R.string.add_to_favourites), menu.getMenu().findItem(3).getTitle().toString());
        pick(menu, 3);
        toastAwaited(R.string.added_to_favourites);

        show(InfoItemsFragment.Source.FAVOURITES);
        await(() -> titles().equals(Arrays.asList("Rock Anthem")));
        // The uploader survives the round trip through FavouriteEntry.
        assertEquals("Stone Band", ((SearchService.SearchResult) fragment.searchAdapter.items.get(2)).uploader);
        PopupMenu favouriteMenu = menu(2);
        await(() -> favouriteMenu.getMenu().findItem(3) != null);
        assertEquals(activity.getString(R.string.remove_from_favourites), favouriteMenu.getMenu().findItem(3).getTitle().toString());
        pick(favouriteMenu, 3);
        toastAwaited(R.string.removed_from_favourites);
        // Removing the last favourite empties the list, which then shows the no-result overlay.
        await(() -> fragment.noResultLayout.getVisibility() == View.VISIBLE);
    }

    // Playing, watching, sharing, the external player and the free user's rows.

    @Test
    public void tapPlaysThatResult() {
        search("rock");
        row(4).performClick();
        assertEquals("a2", PlayerLauncher.queue.items.get(PlayerLauncher.queue.index).id);
        // Row 4 is the second result, a2, and the player's source is apiUrl + media/a2.mp3 as
        // PlayerLauncher.start builds it.
        assertEquals(DataSource.toDataSource(apiUrl + "media/a2.mp3"), shadowOf(PlayerLauncher.player).getDataSource());
    }

    @Test
    public void longPressAppendsToQueueAndToasts() {
        search("rock");
        row(3).performClick();
        row(4).performLongClick();
        // The tap plays row 3; the long press appends without playing, so the index stays 0 and
        // the queue grows to 2.
        assertEquals(2, PlayerLauncher.queue.items.size());
        assertEquals("a2", PlayerLauncher.queue.items.get(1).id);
        assertEquals(0, PlayerLauncher.queue.index);
        assertEquals(activity.getString(R.string.added_to_queue), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playAllQueuesFromTheFirstAndAppendAllAdds() {
        search("rock");
        pick(menu(4), 4);
        // Item 4 queues the three results and plays the first; item 5 appends them again, so 3 + 3
        // = 6.
        assertEquals(3, PlayerLauncher.queue.items.size());
        assertEquals("a1", PlayerLauncher.queue.items.get(PlayerLauncher.queue.index).id);
        assertEquals(DataSource.toDataSource(apiUrl + "media/a1.mp3"), shadowOf(PlayerLauncher.player).getDataSource());
        pick(menu(4), 5);
        assertEquals(6, PlayerLauncher.queue.items.size());
        assertEquals(activity.getString(R.string.added_to_queue), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingExternalPlayerIsAskedForOnceThenSentTheFile() throws Exception {
        AppConfig.getInstance().config.features.externalPlayer.packageName = "com.example.player";
        File song = showDownloaded("song.mp3");
        row(2).performClick();
        AlertDialog prompt = clickPositive();
        // The package is not installed, so the tap asks first, and the positive button opens its
        // store page.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.player", nextStarted().getDataString());

        row(2).performClick();
        // The second tap shows no new dialog and sends the file's path to that package in a SEND
        // intent.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        Intent send = nextStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.example.player", send.getPackage());
        assertEquals(song.getPath(), send.getStringExtra("data"));
    }

    @Test
    public void installedExternalPlayerGetsTheFile() throws Exception {
        AppConfig.getInstance().config.features.externalPlayer.packageName = "com.example.player";
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.player";
        // Installing the package in the shadow PackageManager makes isAppInstalled true, so no
        // dialog appears.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        showDownloaded("song.mp3");
        row(2).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Intent.ACTION_SEND, nextStarted().getAction());
    }

    @Test
    public void videoResultOpensAsVideoMp4() throws Exception {
        File clip = downloaded("clip.mp4");
        start(null);
        show(InfoItemsFragment.Source.DOWNLOADED_VIDEOS);
        assertEquals(MediaKind.VIDEO_STREAM, ((SearchService.SearchResult) fragment.searchAdapter.items.get(2)).kind);
        row(2).performClick();
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/mp4", intent.getType());
        // Downloaded videos carry a file URI, so the view intent gets the type video/mp4 and the
        // file's path.
        assertEquals(clip.getPath(), intent.getData().getPath());
    }

    @Test
    public void watchItemStartsWatchActivityWhichPlaysTheMp4() {
        search("rock");
        pick(menu(3), 2);
        Intent intent = nextStarted();
        assertEquals(WatchActivity.class.getName(), intent.getComponent().getClassName());
        WatchActivity watch = Robolectric.buildActivity(WatchActivity.class, intent).setup().get();
        // The content view's first child is the VideoView that onCreate set.
        View video = watch.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        assertEquals(apiUrl + "media/a1.mp4", shadowOf((android.widget.VideoView) video).getVideoURIString());
    }

    @Test
    public void shareStartsChooserWithStoreLink() {
        search("rock");
        pick(menu(3), 6);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is expected to end with this app's store link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.milevex.abb"));
    }

    @Test
    public void freeUserSeesUpgradeAndPromoRowsWhosePromoOpensItsUrl() {
        search("rock");
        assertTrue(fragment.searchAdapter.items.get(0) instanceof UpgradeItem);
        assertTrue(fragment.searchAdapter.items.get(1) instanceof ChromeLinkItem);
        row(1).performClick();
        // Row 1 is the promo row, and tapping it opens links.promoUrl.
        assertEquals(AppConfig.getInstance().config.links.promoUrl, nextStarted().getDataString());

        AccountManager.getInstance().setFreeUser(false);
        search("rock");
        // A paying user's list starts straight with the header.
        assertTrue(fragment.searchAdapter.items.get(0) instanceof SectionHeaderItem);
    }

    @Test
    public void leavingTheScreenCancelsThePendingLoad() throws Exception {
        // The socket accepts connections but never answers, so the collection load stays pending.
        try (ServerSocket silent = new ServerSocket(0)) {
            AppConfig.getInstance().config.apiUrl = "http://localhost:" + silent.getLocalPort() + "/";
            start(new Intent().putExtra("id", "hits").putExtra("title", "Hits"));
            Disposable pending = fragment.loadDisposable;
            assertFalse(pending.isDisposed());
            controller.pause().stop().destroy();
            // Destroying the activity must dispose the load's subscription.
            assertTrue(pending.isDisposed());
        }
    }
}
