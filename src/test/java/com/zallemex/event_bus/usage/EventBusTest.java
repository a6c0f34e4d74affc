/*
 * Tests the bus by registering objects under the OnMessage interface, calling through the object
 * that of() yields, and checking what each listener recorded. Recorder stores text joined with
 * count, while Inheriting, Deaf and Failing register a subclass, an object lacking the method and
 * one that throws. called() checks whether of() yields anything at all.
 */
package com.zallemex.event_bus.usage;

import com.zallemex.event_bus.EventBus;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class EventBusTest {

    public interface OnMessage {
        void onMessage(String text, int count);
    }

    public static class Recorder implements OnMessage {
        final List<String> got = new ArrayList<>();

        public void onMessage(String text, int count) {
            got.add(text + count);
        }
    }

    public static class Inheriting extends Recorder {
    }

    public static class Deaf {
    }

    public static class Failing implements OnMessage {
        public void onMessage(String text, int count) {
            throw new IllegalStateException("listener failed");
        }
    }

    /**
     * Returns true only when of() yields a value, because the lambda runs only inside ifPresent;
     * the one-element array lets the lambda set a flag that a plain local couldn't.
     */
    private static boolean called(EventBus bus) {
        boolean[] called = {false};
        bus.of(OnMessage.class).ifPresent(l -> called[0] = true);
        return called[0];
    }

    @Test
    public void broadcastReachesEveryListener() {
        // Unlike the other tests, this one uses the instance from getInstance(), and
        // unRegister(OnMessage.class) at the end clears its listeners.
        EventBus bus = EventBus.getInstance();
        Recorder first = new Recorder();
        // Inheriting adds nothing to Recorder, so this checks that the inherited method is reached
        // too: ("hi", 2) should record "hi2".
        Recorder second = new Inheriting();
        bus.register(first, OnMessage.class);
        bus.register(second, OnMessage.class);
        bus.of(OnMessage.class).ifPresent(l -> l.onMessage("hi", 2));
        bus.unRegister(OnMessage.class);
        assertEquals(Arrays.asList("hi2"), first.got);
        assertEquals(Arrays.asList("hi2"), second.got);
    }

    @Test
    public void unRegisterOneLeavesTheOthers() {
        EventBus bus = new EventBus();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        // The anonymous listener removes itself when called, so the broadcast below drops it;
        // after second is removed, called() can be false only if that self-removal worked.
        bus.register(new OnMessage() {
            public void onMessage(String text, int count) {
                bus.unRegister(this, OnMessage.class);
            }
        }, OnMessage.class);
        bus.register(first, OnMessage.class);
        bus.register(second, OnMessage.class);
        // first is removed before the broadcast, so its list is expected to stay empty.
        bus.unRegister(first, OnMessage.class);
        bus.of(OnMessage.class).ifPresent(l -> l.onMessage("hi", 1));
        assertEquals(Arrays.asList(), first.got);
        assertEquals(Arrays.asList("hi1"), second.got);
        bus.unRegister(second, OnMessage.class);
        assertFalse(called(bus));
    }

    @Test
    public void unRegisterInterfaceLeavesNothing() {
        EventBus bus = new EventBus();
        bus.register(new Recorder(), OnMessage.class);
        bus.register(new Recorder(), OnMessage.class);
        // Unregistering by interface alone should drop both recorders.
        bus.unRegister(OnMessage.class);
        assertFalse(called(bus));
    }

    @Test
    public void neverRegisteredInterfaceIsEmpty() {
        // of() on an interface with no registrations is expected to yield nothing.
        assertFalse(called(new EventBus()));
    }

    @Test
    public void lambdaAndAnonymousListenersHear() {
        EventBus bus = new EventBus();
        List<String> got = new ArrayList<>();
        // The cast gives the lambda its target type; the expected order matches registration
        // order, lambda first.
        bus.register((OnMessage) (text, count) -> got.add("lambda " + text), OnMessage.class);
        bus.register(new OnMessage() {
            public void onMessage(String text, int count) {
                got.add("anonymous " + text);
            }
        }, OnMessage.class);
        bus.of(OnMessage.class).ifPresent(l -> l.onMessage("hi", 1));
        assertEquals(Arrays.asList("lambda hi", "anonymous hi"), got);
    }

    @Test
    public void listenerWithoutTheMethodIsSkipped() {
        EventBus bus = new EventBus();
        Recorder recorder = new Recorder();
        // Deaf does not implement OnMessage, yet the broadcast should still reach the recorder
        // after it.
        bus.register(new Deaf(), OnMessage.class);
        bus.register(recorder, OnMessage.class);
        bus.of(OnMessage.class).ifPresent(l -> l.onMessage("hi", 1));
        assertEquals(Arrays.asList("hi1"), recorder.got);
    }

    @Test
    public void failingListenerDoesNotStopTheOthers() {
        EventBus bus = new EventBus();
        Recorder recorder = new Recorder();
        // Failing throws on each call; the recorder registered after it is still expected to
        // record "hi1".
        bus.register(new Failing(), OnMessage.class);
        bus.register(recorder, OnMessage.class);
        bus.of(OnMessage.class).ifPresent(l -> l.onMessage("hi", 1));
        assertEquals(Arrays.asList("hi1"), recorder.got);
    }
}
