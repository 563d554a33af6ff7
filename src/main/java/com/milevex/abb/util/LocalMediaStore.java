/*
 * Lists media files by scanning folders. Each listing sorts a folder's files by path and keeps the
 * names that match a pattern, building SearchResults whose title is a stored rename or else the
 * file name without its extension. Renamed titles live in the local-titles preferences, keyed by
 * the localId as a string, so a title stays tied to the path rather than to the file's contents.
 */
package com.milevex.abb.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.milevex.abb.AppConfig;
import com.milevex.abb.model.MediaKind;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The media files on this device. A file's localId is the hash of its path, so it finds the same file
 * again; a rename keeps the file and stores the title that the lists show for it.
 */
public class LocalMediaStore {

    /**
     * Case-insensitive and needing at least one character before the dot: Song.MP3 matches, while
     * .mp3 alone and notes.txt do not.
     */
    private static final String AUDIO = "(?i).+\\.(mp3|m4a|ogg|wav|flac)";
    private static final String VIDEO = "(?i).+\\.mp4";

    public static ArrayList<SearchService.SearchResult> getDownloaded(Context context) {
        return list(context, MediaKind.FILE, AUDIO, new File(AppConfig.getInstance().downloadDir));
    }

    public static ArrayList<SearchService.SearchResult> getDownloadedVideos(Context context) {
        return list(context, MediaKind.VIDEO_STREAM, VIDEO, new File(AppConfig.getInstance().downloadDir));
    }

    public static ArrayList<SearchService.SearchResult> getAll(Context context) {
        // downloadDir is scanned before the shared Music folder, so downloads are listed first.
        return list(context, MediaKind.FILE, AUDIO, new File(AppConfig.getInstance().downloadDir),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
    }

    public static void rename(Context context, String title, long localId) {
        // apply() writes in the background, but the in-memory preferences change at once, so the
        // next listing already shows the new title.
        titles(context).edit().putString(String.valueOf(localId), title).apply();
    }

    public static void delete(Context context, long localId) {
        // Only files that getAll lists, meaning audio in the two folders, can match here, and
        // every match is deleted.
        for (SearchService.SearchResult result : getAll(context)) {
            if (result.localId == localId) {
                new File(result.data).delete();
            }
        }
    }

    private static SharedPreferences titles(Context context) {
        return context.getSharedPreferences("local-titles", Context.MODE_PRIVATE);
    }

    private static ArrayList<SearchService.SearchResult> list(Context context, MediaKind kind, String pattern, File... dirs) {
        ArrayList<SearchService.SearchResult> results = new ArrayList<>();
        for (File dir : dirs) {
            File[] files = dir.listFiles();
            // listFiles gives null for a missing or unreadable folder, which is then skipped.
            if (files == null) {
                continue;
            }
            Arrays.sort(files);
            for (File file : files) {
                if (file.getName().matches(pattern)) {
                    SearchService.SearchResult result = new SearchService.SearchResult();
                    result.kind = kind;
                    result.localId = file.getPath().hashCode();
                    // Only the last extension is removed: my.song.mp3 becomes my.song.
                    result.title = titles(context).getString(String.valueOf(result.localId), file.getName().replaceFirst("\\.[^.]+$", ""));
                    // FILE results carry a plain path for the player; video results carry a file
                    // URI for a view intent.
                    result.data = kind == MediaKind.FILE ? file.getPath() : Uri.fromFile(file).toString();
                    results.add(result);
                }
            }
        }
        return results;
    }
}
