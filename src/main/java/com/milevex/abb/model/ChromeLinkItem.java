package com.milevex.abb.model;

/**
 * The promo row: it shows config.links.promoText and a tap opens config.links.promoUrl.
 */
public class ChromeLinkItem implements MediaEntry {
}
