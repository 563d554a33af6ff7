/*
 * toString returns the raw token; SearchService URL-encodes the token into the next request.
 */
package com.milevex.abb.paging;

/**
 * The token a search response gives for its next page; it is sent back with the next request.
 */
public class NextPageToken {

    public String token;

    @Override
    public String toString() {
        return token;
    }
}
