/*
 * One favourite row, keyed by the result id, with converters both ways between it and
 * SearchService.SearchResult. Only id, title, uploader, thumbnailUrl, duration and downloadOnly
 * are stored. A result rebuilt by toSearchResults therefore has the default kind AUDIO_STREAM,
 * localId 0 and null data, whatever it had when it was saved.
 */
package com.milevex.abb.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.milevex.abb.util.SearchService;

import java.util.ArrayList;
import java.util.List;

@Entity(tableName = "favourites")
public class FavouriteEntry {

    @PrimaryKey
    @NonNull
    public String id = "";
    public String title;
    public String uploader;
    public String thumbnailUrl;
    public long duration;
    public boolean downloadOnly;

    public static FavouriteEntry fromSearchResult(SearchService.SearchResult result) {
        FavouriteEntry entry = new FavouriteEntry();
        entry.id = result.id;
        entry.title = result.title;
        entry.uploader = result.uploader;
        entry.thumbnailUrl = result.thumbnailUrl;
        entry.duration = result.duration;
        entry.downloadOnly = result.downloadOnly;
        return entry;
    }

    /**
     * Keeps the order of the given list; an empty list gives an empty result.
     */
    public static ArrayList<SearchService.SearchResult> toSearchResults(List<FavouriteEntry> entries) {
        ArrayList<SearchService.SearchResult> results = new ArrayList<>();
        for (FavouriteEntry entry : entries) {
            SearchService.SearchResult result = new SearchService.SearchResult();
            result.id = entry.id;
            result.title = entry.title;
            result.uploader = entry.uploader;
            result.thumbnailUrl = entry.thumbnailUrl;
            result.duration = entry.duration;
            result.downloadOnly = entry.downloadOnly;
            results.add(result);
        }
        return results;
    }
}
