/*
 * Talks to the server at config.apiUrl. open makes a GET and fails on any status but 200. get
 * wraps open and parses the UTF-8 JSON body with Gson into the given class. search builds the
 * query string, runs the call on io and delivers the answer on the main thread. Other classes
 * reuse open and get for downloads, media and collections.
 */
package com.milevex.abb.util;

import com.google.gson.Gson;
import com.milevex.abb.AppConfig;
import com.milevex.abb.model.MediaEntry;
import com.milevex.abb.model.MediaKind;
import com.milevex.abb.paging.NextPageToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Asks the app's server (config.apiUrl) over HTTP; answers are JSON, read with Gson.
 */
public class SearchService {

    public static class SearchResponse {
        public String error;
        public String header;
        public NextPageToken nextPage;
        public ArrayList<SearchResult> results;
    }

    public static class SearchResult implements MediaEntry {
        public String id;
        public String title;
        public long duration;
        public String thumbnailUrl;
        public String uploader;
        public boolean downloadOnly;
        /**
         * Defaults to AUDIO_STREAM, so a result whose JSON has no kind counts as audio; server
         * results keep localId 0.
         */
        public MediaKind kind = MediaKind.AUDIO_STREAM;
        /** A local file's path, or a video's URI. */
        public String data;
        public long localId;

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * Runs on the io thread and answers on the main thread.
     */
    public static Single<SearchResponse> search(String query, int page, String lang, NextPageToken nextPage) {
        // query and token are URL-encoded but lang is not: query "rock band", page 2, lang en and
        // no token give search?q=rock+band&page=2&lang=en.
        return Single.fromCallable(() -> get("search?q=" + URLEncoder.encode(query, "UTF-8") + "&page=" + page + "&lang=" + lang
                        + (nextPage == null ? "" : "&token=" + URLEncoder.encode(nextPage.token, "UTF-8")), SearchResponse.class))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Opens a path on the app's server; an answer other than 200 is an IOException.
     */
    public static InputStream open(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.getInstance().config.apiUrl + path).openConnection();
        // getResponseCode sends the request; the exception message reads, for example, 404 Not
        // Found: items/nope.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + path);
        }
        return connection.getInputStream();
    }

    public static <T> T get(String path, Class<T> type) throws IOException {
        // The try block closes the stream once Gson has read it.
        try (Reader reader = new InputStreamReader(open(path), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, type);
        }
    }
}
