/*
 * Fetches a collection: getItems URL-encodes the id into items/<id> and lets SearchService.get
 * parse the JSON, so a non-200 answer reaches the subscriber as an IOException.
 */
package com.milevex.abb.api.service;

import com.milevex.abb.util.SearchService;

import java.net.URLEncoder;
import java.util.ArrayList;

import io.reactivex.Single;

/**
 * Collections from the app's server. The Single does not switch threads: the caller picks them.
 */
public class InfoRepository {

    public static class ItemsResponse {
        public ArrayList<SearchService.SearchResult> items;
    }

    public static Single<ItemsResponse> getItems(String id) {
        return Single.fromCallable(() -> SearchService.get("items/" + URLEncoder.encode(id, "UTF-8"), ItemsResponse.class));
    }
}
