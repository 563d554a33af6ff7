/*
 * Downloads one item to local storage with RxJava. The target file is chosen on the calling
 * thread, the copy runs on an io thread, and the result toast is shown on the main thread. The
 * server path is media/<id> plus the extension, fetched through SearchService.open.
 */
package com.milevex.abb.download;

import android.content.Context;
import android.widget.Toast;

import com.milevex.abb.AppConfig;
import com.milevex.abb.R;
import com.milevex.abb.model.MediaKind;
import com.milevex.abb.util.SearchService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class DownloadManager {

    /**
     * Fetches the item's .mp3 (or .mp4 for a video) from the app's server into downloadDir under its title on the
     * io thread, then toasts the outcome.
     */
    public static void start(DownloadRequest request, Context context) {
        String extension = request.item.kind == MediaKind.VIDEO_STREAM ? ".mp4" : ".mp3";
        // A '/' in a title would name a subfolder, so it becomes '_': AC/DC gives AC_DC.mp3. Items
        // with the same title share one file name.
        File file = new File(AppConfig.getInstance().downloadDir, request.item.title.replace('/', '_') + extension);
        Completable.fromAction(() -> {
                    try (InputStream in = SearchService.open("media/" + request.item.id + extension)) {
                        // REPLACE_EXISTING lets a later download overwrite an earlier file of that
                        // name; a non-200 answer throws from open and ends in the error toast.
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> Toast.makeText(context, R.string.download_finished, Toast.LENGTH_SHORT).show(),
                        error -> Toast.makeText(context, R.string.state_error, Toast.LENGTH_SHORT).show());
    }
}
