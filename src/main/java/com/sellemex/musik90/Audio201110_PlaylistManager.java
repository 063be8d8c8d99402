/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by each intent's action string and reporting every outcome as a local
 * broadcast. Each status change is also written to private shared preferences, so the static
 * helpers can read it from any context without a service instance. A successful load or expand
 * replaces the static current playlist, which EXPAND and SAVE then read, so an EXPAND with no
 * playlist loaded or set ends in ERROR_EXPANDING. A CANCEL intent is caught in onStartCommand
 * rather than queued work, so it can flag and cancel whatever the worker thread is doing.
 */
package com.sellemex.musik90;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio201110_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives any one service instance; getCurrentPlaylist and setCurrentPlaylist
    * share it with other code.
    */
   private static Playlist currentPlaylist;
   /**
    * Written on the main thread by CANCEL and read on the worker thread, hence volatile; nothing
    * resets it, so later LOAD intents handled by the same instance take the cancelled branch.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   /**
    * Kept in fields rather than locals so onStartCommand and onDestroy can cancel the work in
    * progress from another thread.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistStore store;
   /**
    * In-memory copy of the last setStatus value, used for the STATUS extra in broadcasts without a
    * preferences read.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio201110_PlaylistManager() {
      super("Audio201110_PlaylistManager");
   }

   /**
    * Builds an explicit intent aimed at this service, so no intent filter is needed to deliver it.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.sellemex.musik90.Audio201110.PlaylistManager.action.LOAD", null, context, Audio201110_PlaylistManager.class);
      intent.putExtra("com.sellemex.musik90.PlaylistManager.extra.FILENAME", filename);
      // A max age of 0 disables the staleness check in loadPlaylist. Intents built elsewhere
      // without this extra default to one day (DateUtils.DAY_IN_MILLIS).
      intent.putExtra("com.sellemex.musik90.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the loaded playlist or null, and sets STALE, NOT_FOUND or ERROR_LOADING for most
    * nulls; a store error or FAILED state leaves the status at LOADING, as set by onHandleIntent.
    * The caller, not this method, stores the result in currentPlaylist.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      this.store = new Playlist.PlaylistStore();
      if(this.store != null) {
         try {
            // The clock is read before loading, so the age is measured from when the request
            // started, not from when the read finished.
            long now = System.currentTimeMillis();
            this.store.load(this, filename);
            if(this.store.hasError() || this.store.state == Playlist.PlaylistStore.StoreState.FAILED) {
               return null;
            }

            long age = now - this.store.savedAt;
            // Example with the one-day default of 86,400,000 ms: a file saved two days ago has age
            // 172,800,000, which exceeds it, so it is STALE; a savedAt later than now gives a
            // negative age and is also STALE.
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);
               return null;
            }

            Playlist loaded = new Playlist(this.store, this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loaded);
            return loaded;
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return null;
   }

   /**
    * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
    * IllegalArgumentException if the stored string is not a PlaylistStatus name.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.sellemex.musik90.Audio201110.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   public static String getActionPrefix() {
      return "com.sellemex.musik90.Audio201110.PlaylistManager.";
   }

   /**
    * Lets other code set the shared playlist that a later EXPAND or SAVE works on.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, null filename or empty filename skips the write and ends in ERROR_SAVING
    * with an error broadcast, as does any IOException from writing.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.store = new Playlist.PlaylistStore(playlist);
         if(this.store == null) {
            return;
         }

         try {
            Playlist.PlaylistStore saving = this.store;
            saving.state = Playlist.PlaylistStore.StoreState.SAVING;
            DataOutputStream stream = null;

            try {
               // MODE_PRIVATE opens the app-private file and truncates any existing content.
               stream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
               saving.write(stream);
               saving.state = Playlist.PlaylistStore.StoreState.SAVED;
            } catch (IOException e) {
               // FAILED marks the store before the exception is rethrown to the outer catch, which
               // routes it to ERROR_SAVING.
               saving.state = Playlist.PlaylistStore.StoreState.FAILED;
               throw e;
            } finally {
               // The nested finally closes the stream even if flush throws; an IOException from
               // either also reaches the outer catch.
               if(stream != null) {
                  try {
                     stream.flush();
                  } finally {
                     stream.close();
                  }
               }

            }

            this.setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.sellemex.musik90.Audio201110.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.sellemex.musik90.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(savedIntent);
            // Returning here skips the ERROR_SAVING tail below, which every other path reaches.
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * commit() writes synchronously, so the static status helpers see the new value as soon as this
    * returns.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences preferences = this.getSharedPreferences("com.sellemex.musik90.Audio201110.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   /**
    * Filename and playlist id are attached only when non-null, so receivers must allow for either
    * extra to be missing.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.sellemex.musik90.Audio201110.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.sellemex.musik90.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.sellemex.musik90.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.sellemex.musik90.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * These predicates read the persisted status, so they report the last value written, possibly
    * by an earlier instance of the service.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast in this class goes through this manager, so it has to be set before any
      // intent is handled.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A store still loading or saving is marked CANCELLED when the service is destroyed, except
      // while the status is SAVING, so a save in progress keeps its own state.
      if(this.status != PlaylistStatus.SAVING && this.store != null && (this.store.state == Playlist.PlaylistStore.StoreState.LOADING || this.store.state == Playlist.PlaylistStore.StoreState.SAVING)) {
         this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      }

      // Only pending or running expanders are cancelled; a finished one is left as it is.
      if(this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         Playlist playlist;
         if("com.sellemex.musik90.Audio201110.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.sellemex.musik90.PlaylistManager.extra.FILENAME");
            // Without this extra, a file more than one day old is treated as stale;
            // createLoadIntent passes 0 to turn the check off.
            long maxAgeMillis = intent.getLongExtra("com.sellemex.musik90.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename != null && !"".equals(filename)) {
               Playlist loaded = this.loadPlaylist(filename, maxAgeMillis);
               // A result is reported only if nothing was cancelled and the store has no error; a
               // store error therefore ends as CANCELLED_LOADING, not ERROR_LOADING.
               if(!this.cancelled && (this.store == null || !this.store.hasError()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(loaded != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.sellemex.musik90.Audio201110.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Set before the broadcast so a receiver calling getCurrentPlaylist sees the
                     // new playlist.
                     currentPlaylist = loaded;
                     loadedIntent.putExtra("com.sellemex.musik90.PlaylistManager.extra.FILENAME", filename);
                     loadedIntent.putExtra("com.sellemex.musik90.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                     this.broadcastManager.sendBroadcast(loadedIntent);
                     return;
                  } else {
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction("com.sellemex.musik90.Audio201110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Carries the status that loadPlaylist chose, for example STALE or NOT_FOUND,
                     // so receivers can tell why nothing loaded.
                     notLoadedIntent.putExtra("com.sellemex.musik90.PlaylistManager.extra.STATUS", this.status.name());
                     notLoadedIntent.putExtra("com.sellemex.musik90.PlaylistManager.extra.FILENAME", filename);
                     this.broadcastManager.sendBroadcast(notLoadedIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            } else {
               // Reached when the FILENAME extra is null or empty.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if("com.sellemex.musik90.Audio201110.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            playlist = currentPlaylist;
            if(playlist != null) {
               String playlistId = playlist.id;
               // All four ids are needed: getStringArray throws Resources.NotFoundException for an
               // id it cannot resolve, such as the default 0.
               int filesResId = intent.getIntExtra("com.sellemex.musik90.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.sellemex.musik90.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.sellemex.musik90.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.sellemex.musik90.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.sellemex.musik90.PlaylistManager.extra.FILENAME");
               // An empty filename turns saving off; a null one still passes this check and is
               // then rejected by savePlaylist with ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.sellemex.musik90.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

               Playlist expanded;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlist.id);
                  expanded = null;
               } else if(playlist != null) {
                  Resources resources = this.getResources();
                  expanded = null;
                  if(resources != null) {
                     // The expander goes in the field before the build starts, so CANCEL or
                     // onDestroy can cancel it midway; the playlist's artist, year, genre and
                     // comment are copied onto it.
                     this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                     expanded = null;
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander activeExpander = this.expander;
                        activeExpander.artist = playlist.artist;
                        activeExpander.year = playlist.year;
                        activeExpander.genre = playlist.genre;
                        activeExpander.comment = playlist.comment;
                        expanded = activeExpander.setTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               } else {
                  expanded = null;
               }

               // A cancellation seen after the build wins over a built result, which is then
               // thrown away.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService gets the playlist that was expanded from, while the shared field
                  // below gets the new expanded one.
                  AudioService.onPlaylistExpanded(playlist);
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.sellemex.musik90.Audio201110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = expanded;
                  expandedIntent.putExtra("com.sellemex.musik90.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                  this.broadcastManager.sendBroadcast(expandedIntent);

                  // Saving runs after the PLAYLIST_EXPANDED broadcast, so receivers hear of the
                  // expansion before the PLAYLIST_SAVED or error broadcast.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, filename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               // No current playlist exists, so neither a filename nor a playlist id can be
               // attached to the error.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.sellemex.musik90.Audio201110.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // A null current playlist or a missing filename makes savePlaylist end in
            // ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.sellemex.musik90.PlaylistManager.extra.FILENAME"));
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
      // at once instead of waiting behind the intent being handled. It is still passed to super
      // and queued, where onHandleIntent ignores it.
      if(intent != null && "com.sellemex.musik90.Audio201110.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.store != null) {
            this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
