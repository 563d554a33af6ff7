/*
 * Favourites queries for Room, each returned as an RxJava Single or Completable that runs its SQL
 * when subscribed. findById gives an empty list for an id that is not a favourite, and insert with
 * REPLACE overwrites a row whose id already exists.
 */
package com.milevex.abb.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;

@Dao
public interface FavouriteDao {

    @Query("SELECT * FROM favourites")
    Single<List<FavouriteEntry>> getAll();

    @Query("SELECT * FROM favourites WHERE id = :id")
    Single<List<FavouriteEntry>> findById(String id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insert(FavouriteEntry entry);

    @Query("DELETE FROM favourites WHERE id = :id")
    Completable deleteById(String id);
}
