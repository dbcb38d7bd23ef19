/*
 * Runs AsyncAction actions off the main thread and checks how their results reach listeners
 * registered under a Key. Screen records every delivery and the thread it came on, and sets asked
 * whenever AsyncAction checks whether it is active; awaitDelivery spins the Robolectric main
 * looper until that happens. The tests cover three cases: a result held back from an inactive
 * listener and handed to the next one registered under an equal key, a failing action turned into
 * a failed response, and a Key's round trip through its string form.
 */
package com.lorlemex.data.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AsyncActionTest {

    static class Screen implements AsyncAction.Listener {
        boolean active;
        /**
         * Set on every isActive call, which lets awaitDelivery see that the result was offered
         * even when nothing was delivered.
         */
        final AtomicBoolean asked = new AtomicBoolean();
        final List<ResponseDto> results = new ArrayList<ResponseDto>();
        final List<Integer> codes = new ArrayList<Integer>();
        final List<Thread> threads = new ArrayList<Thread>();

        Screen(boolean active) {
            this.active = active;
        }

        @Override
        public boolean isActive() {
            asked.set(true);
            return active;
        }

        @Override
        public void onActionComplete(AsyncAction.Key key, int actionCode, ResponseDto response) {
            codes.add(actionCode);
            results.add(response);
            threads.add(Thread.currentThread());
        }
    }

    /** Runs the main looper until the action's result has been offered to the listener. */
    private static void awaitDelivery(Screen screen) throws InterruptedException {
        // Polls for up to 500 rounds of 10 ms, running queued main-looper work each round, because
        // delivery happens on the main thread.
        for (int i = 0; i < 500 && !screen.asked.get(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("result never delivered", screen.asked.get());
    }

    @Test
    public void resultMissedByAPausedScreenGoesToTheNextListener() throws Exception {
        AsyncAction.Key key = new AsyncAction.Key(AsyncActionTest.class, 1);
        Screen paused = new Screen(false);
        AsyncAction.register(key, paused);
        final ResponseDto response = new ResponseDto();
        // Starts true, so the later check fails if run never executed.
        final AtomicBoolean ranOnUiThread = new AtomicBoolean(true);
        AsyncAction.launch(key, 7, new AsyncAction.Action() {
            @Override
            public ResponseDto run() {
                ranOnUiThread.set(Looper.myLooper() == Looper.getMainLooper());
                return response;
            }
        });
        // The inactive screen is asked but receives nothing, and the result is held for the key.
        awaitDelivery(paused);
        assertTrue(paused.results.isEmpty());
        assertEquals(false, ranOnUiThread.get());
        AsyncAction.unregister(key, paused);

        Screen recreated = new Screen(true);
        // A new Key equal to the first picks up the held result during register itself, on the
        // main thread, with action code 7 and the very same response instance.
        AsyncAction.register(new AsyncAction.Key(AsyncActionTest.class, 1), recreated);
        assertEquals(1, recreated.results.size());
        assertSame(response, recreated.results.get(0));
        assertEquals(Integer.valueOf(7), recreated.codes.get(0));
        assertSame(Looper.getMainLooper().getThread(), recreated.threads.get(0));

        // Handed over once only.
        Screen another = new Screen(true);
        // The held result was handed over once only, so a further listener on the key gets
        // nothing.
        AsyncAction.register(key, another);
        assertTrue(another.results.isEmpty());
        AsyncAction.unregister(key, recreated);
        AsyncAction.unregister(key, another);
    }

    @Test
    public void onlyListenersOfTheKeyAreTold() throws Exception {
        AsyncAction.Key key = new AsyncAction.Key(AsyncActionTest.class, 2);
        Screen mine = new Screen(true);
        Screen other = new Screen(true);
        AsyncAction.register(key, mine);
        AsyncAction.register(new AsyncAction.Key(AsyncActionTest.class, 3), other);
        AsyncAction.launch(key, 1, new AsyncAction.Action() {
            @Override
            public ResponseDto run() {
                // The exception does not propagate; the listener receives a response with
                // OPERATION_FAILED instead.
                throw new IllegalStateException("server gone");
            }
        });
        awaitDelivery(mine);
        assertEquals(1, mine.results.size());
        assertEquals(MintResponseStatus.OPERATION_FAILED, mine.results.get(0).getStatus());
        // The listener on key 3 hears nothing from key 2's action.
        assertTrue(other.results.isEmpty());
        AsyncAction.unregister(key, mine);
    }

    @Test
    public void keySurvivesItsTextForm() {
        // An id with bit 62 set shows that the whole long survives toString and fromString.
        // Equality and hashCode must match, and keys that differ only in id or only in class are
        // unequal.
        AsyncAction.Key key = new AsyncAction.Key(FilterSpec.class, 1L << 62 | 5);
        AsyncAction.Key back = AsyncAction.Key.fromString(key.toString());
        assertEquals(key, back);
        assertEquals(key.hashCode(), back.hashCode());
        assertEquals(1L << 62 | 5, back.getId());
        assertNotEquals(key, new AsyncAction.Key(FilterSpec.class, 5));
        assertNotEquals(key, new AsyncAction.Key(AsyncAction.class, 1L << 62 | 5));
        // A null string gives a null key rather than an error.
        assertNull(AsyncAction.Key.fromString(null));
    }
}
