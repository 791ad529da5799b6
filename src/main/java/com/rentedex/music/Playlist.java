package com.rentedex.music;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist: its id, its tracks, the current track (by address), the position in it, and the
 * shuffle and repeat modes.
 */
class Playlist {
    private static final int MAGIC = 0x504C5331;

    String id = "";
    ArrayList<AudioItem> entries = new ArrayList<>();
    String currentTrack = "";
    long trackPosition;
    boolean shuffleMode;
    int repeatMode;

    Playlist() {
    }

    /**
     * The playlist that the loader read.
     */
    Playlist(PlaylistLoader loader) {
        copyFrom(loader);
    }

    final void copyFrom(Playlist playlist) {
        id = playlist.id;
        entries = playlist.entries;
        currentTrack = playlist.currentTrack;
        trackPosition = playlist.trackPosition;
        shuffleMode = playlist.shuffleMode;
        repeatMode = playlist.repeatMode;
    }

    /**
     * Reads and writes a playlist file: the save time, the playlist's state, then its entries.
     */
    static final class PlaylistLoader extends Playlist {
        enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoadState state = LoadState.PENDING;
        /**
         * When the loaded playlist was saved.
         */
        long timestamp;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            copyFrom(playlist);
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        void write(DataOutputStream out) throws IOException {
            out.writeInt(MAGIC);
            out.writeLong(System.currentTimeMillis());
            out.writeUTF(id);
            out.writeUTF(currentTrack);
            out.writeLong(trackPosition);
            out.writeBoolean(shuffleMode);
            out.writeInt(repeatMode);
            out.writeInt(entries.size());
            for (AudioItem item : entries) {
                out.writeUTF(item.file);
                out.writeUTF(item.title);
                out.writeUTF(item.description);
                out.writeUTF(item.trackType);
            }
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file is short or not a playlist
         */
        void load(Context context, String fileName) throws IOException {
            if (!isCancelled()) state = LoadState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
                if (in.readInt() != MAGIC) throw new IOException("Not a playlist file: " + fileName);
                timestamp = in.readLong();
                id = in.readUTF();
                currentTrack = in.readUTF();
                trackPosition = in.readLong();
                shuffleMode = in.readBoolean();
                repeatMode = in.readInt();
                entries = new ArrayList<>();
                for (int count = in.readInt(); (count > 0) && !isCancelled(); count--) {
                    entries.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                if (!isCancelled()) state = LoadState.DONE;
            } catch (IOException e) {
                if (!isCancelled()) state = LoadState.FAILED;
                throw e;
            }
        }
    }

    /**
     * Turns a source playlist and the app's track arrays into the playlist that the app shows.
     */
    static final class PlaylistExpander extends Playlist {
        enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        volatile ExpandState state = ExpandState.PENDING;
        private final ArrayList<AudioItem> expanded = new ArrayList<>();

        PlaylistExpander(String id, ArrayList<AudioItem> entries) {
            this.id = id;
            this.entries = entries;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * One AudioItem per array entry: tracks that the source had keep the source's order, new
         * ones follow in the arrays' order, and ones no longer in the arrays are dropped.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) state = ExpandState.RUNNING;
            List<String> addresses = Arrays.asList(files);
            ArrayList<Integer> order = new ArrayList<>();
            for (AudioItem item : entries) {
                int index = addresses.indexOf(item.file);
                if ((index >= 0) && !order.contains(index)) order.add(index);
            }
            for (int index = 0; index < files.length; index++) {
                if (!order.contains(index)) order.add(index);
            }
            for (int index : order) {
                if (isCancelled()) return this;
                expanded.add(new AudioItem(files[index], titles[index], descriptions[index], trackTypes[index]));
            }
            state = ExpandState.DONE;
            return this;
        }

        Playlist toPlaylist() {
            Playlist playlist = new Playlist();
            playlist.copyFrom(this);
            playlist.entries = expanded;
            return playlist;
        }
    }
}
