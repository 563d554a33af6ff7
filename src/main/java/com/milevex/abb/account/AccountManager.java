/*
 * One shared flag read through getInstance(); it starts true and changes only through setFreeUser.
 */
package com.milevex.abb.account;

/**
 * No billing exists in this app: every user is free. Only a test sets otherwise.
 */
public class AccountManager {

    private static final AccountManager instance = new AccountManager();

    private boolean freeUser = true;

    public static AccountManager getInstance() {
        return instance;
    }

    public boolean isFreeUser() {
        return freeUser;
    }

    public void setFreeUser(boolean freeUser) {
        this.freeUser = freeUser;
    }
}
