/*
 * Room database holding the favourites table in abb.db. getInstance builds it once, synchronized
 * so two threads cannot build two, and from the application context so no activity is kept. Room
 * generates favouriteDao.
 */
package com.milevex.abb.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {FavouriteEntry.class}, version = 1, exportSchema = false)
public abstract class DBManager extends RoomDatabase {

    private static DBManager instance;

    public static synchronized DBManager getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), DBManager.class, "abb.db").build();
        }
        return instance;
    }

    public abstract FavouriteDao favouriteDao();
}
