package com.milevex.abb.model;

/**
 * The row that asks a free user to upgrade.
 */
public class UpgradeItem implements MediaEntry {
}
