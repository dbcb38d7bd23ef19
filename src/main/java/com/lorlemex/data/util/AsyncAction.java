/*
 * Runs work on a worker pool and routes each result back to the main thread. There it goes to
 * every active listener registered under the action's Key, or it is queued until one registers.
 * launch runs the Action, turns a runtime exception into a failed response, and posts delivery to
 * a main-looper Handler. register, unregister and deliver share two static maps without locking,
 * so all three must run on the main thread. Keys round-trip through toString and fromString, so a
 * screen can save its key and re-register after being recreated.
 */
package com.lorlemex.data.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs an action off the UI thread and hands its result, on the UI thread, to the active listeners
 * registered under the action's key. A result that finds no active listener is kept for the next
 * listener that registers under that key, so a screen recreated meanwhile still gets it.
 */
public class AsyncAction {

    /**
     * Names an action by its owner class and an id; keys with the same owner and id are equal.
     */
    public static class Key {
        private final Class<?> owner;
        private final long id;

        public Key(Class<?> owner, long id) {
            this.owner = owner;
            this.id = id;
        }

        public long getId() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key)) {
                return false;
            }
            Key other = (Key) o;
            // Compares the cheap id first, then the owner class; a subclass of Key still equals a
            // Key with the same fields.
            return id == other.id && owner.equals(other.owner);
        }

        @Override
        public int hashCode() {
            // Mixes the two halves of the long as Long.hashCode does; for example, id 5 gives the
            // owner's hash times 31 plus 5. Equal keys therefore share a bucket.
            return owner.hashCode() * 31 + (int) (id ^ (id >>> 32));
        }

        /**
         * The form that {@link #fromString(String)} reads back.
         */
        @Override
        public String toString() {
            return owner.getName() + ":" + id;
        }

        /**
         * Null for null or a string that names no class.
         */
        public static Key fromString(String s) {
            if (s == null) {
                return null;
            }
            // Splits at the last colon. With no colon, sep is -1 and substring throws, so the
            // catch returns null; the same happens for an unknown class or a non-numeric id.
            int sep = s.lastIndexOf(':');
            try {
                return new Key(Class.forName(s.substring(0, sep)), Long.parseLong(s.substring(sep + 1)));
            } catch (Exception e) {
                Log.w("com.lorlemex.data", "Bad action key " + s);
                return null;
            }
        }
    }

    /**
     * The work; runs on a worker thread.
     */
    public interface Action {
        ResponseDto run();
    }

    public interface Listener {
        boolean isActive();

        void onActionComplete(Key key, int actionCode, ResponseDto response);
    }

    private static class Result {
        final int actionCode;
        final ResponseDto response;

        Result(int actionCode, ResponseDto response) {
            this.actionCode = actionCode;
            this.response = response;
        }
    }

    /**
     * Bound to the main looper, so every posted delivery runs on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Map<Key, List<Listener>> listeners = new HashMap<Key, List<Listener>>();
    /**
     * Results that no active listener took; an entry leaves only when register is called for its
     * key.
     */
    private static final Map<Key, List<Result>> pending = new HashMap<Key, List<Result>>();

    public static void launch(final Key key, final int actionCode, final Action action) {
        WorkerThreads.executors.execute(new Runnable() {
            @Override
            public void run() {
                ResponseDto response;
                try {
                    response = action.run();
                } catch (RuntimeException e) {
                    Log.e("com.lorlemex.data", "Action " + key + " failed", e);
                    response = new ResponseDto();
                    response.setStatus(MintResponseStatus.OPERATION_FAILED);
                    response.setException(e.toString());
                }
                final ResponseDto result = response;
                // Posting moves delivery onto the main thread, where the maps are touched.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(key, new Result(actionCode, result));
                    }
                });
            }
        });
    }

    /**
     * Call on the UI thread. A result kept for this key is handed to the listener at once.
     */
    public static void register(Key key, Listener listener) {
        List<Listener> list = listeners.get(key);
        if (list == null) {
            list = new ArrayList<Listener>();
            listeners.put(key, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
        // Removed rather than read, so kept results go out once. If this listener is not active
        // yet, deliver queues each one again in the same order.
        List<Result> kept = pending.remove(key);
        if (kept != null) {
            for (Result result : kept) {
                deliver(key, result);
            }
        }
    }

    public static void unregister(Key key, Listener listener) {
        List<Listener> list = listeners.get(key);
        if (list != null) {
            list.remove(listener);
            // Dropping the empty list stops dead keys from piling up in the map.
            if (list.isEmpty()) {
                listeners.remove(key);
            }
        }
    }

    private static void deliver(Key key, Result result) {
        boolean delivered = false;
        List<Listener> list = listeners.get(key);
        if (list != null) {
            // A listener may unregister itself while being told.
            for (Listener listener : new ArrayList<Listener>(list)) {
                // Inactive listeners are skipped but stay registered; one active listener is
                // enough to count the result as delivered.
                if (listener.isActive()) {
                    listener.onActionComplete(key, result.actionCode, result.response);
                    delivered = true;
                }
            }
        }
        // With no listener, or none active, the result is queued for the next register call.
        if (!delivered) {
            List<Result> kept = pending.get(key);
            if (kept == null) {
                kept = new ArrayList<Result>();
                pending.put(key, kept);
            }
            kept.add(result);
        }
    }
}
