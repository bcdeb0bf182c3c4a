/*
 * Unit tests for three library pieces. Startup initializers are discovered from a metadata Bundle
 * and created in dependency order. ExecutionContext elements are combined, replaced, removed and
 * compared by key. LimitedTaskQueue runs tasks through at most a fixed number of drainers handed
 * to a TaskDispatcher. The static created list records initializer creation order and is cleared
 * before each test. handedOver collects the runnables the dispatcher received, so the queue tests
 * decide exactly when drainers run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    // ---- Job 16: startup initializers ----

    static final List<String> created = new ArrayList<>();

    /**
     * Logs its simple name into created and returns "<name>-result". This lets tests check both
     * the creation order and the results map.
     */
    public abstract static class Recording implements StartupInitializer {
        @Override
        public Object create(Context context) {
            created.add(getClass().getSimpleName());
            return getClass().getSimpleName() + "-result";
        }

        @Override
        public List<Class<?>> dependencies() {
            return Collections.emptyList();
        }
    }

    public static class Leaf extends Recording {
    }

    public static class Top extends Recording {
        @Override
        public List<Class<?>> dependencies() {
            return Arrays.asList(Leaf.class);
        }
    }

    /**
     * Put in the bundle with a value other than "androidx.startup", so discovery must skip it.
     */
    public static class Ignored extends Recording {
    }

    /**
     * CycleA and CycleB depend on each other, which discovery has to reject.
     */
    public static class CycleA extends Recording {
        @Override
        public List<Class<?>> dependencies() {
            return Arrays.asList(CycleB.class);
        }
    }

    public static class CycleB extends Recording {
        @Override
        public List<Class<?>> dependencies() {
            return Arrays.asList(CycleA.class);
        }
    }

    @Before
    public void clearCreated() {
        // created is static and shared across tests, so it has to start empty every time.
        created.clear();
    }

    private static LibboxPlatformHandler startup() {
        return new LibboxPlatformHandler(RuntimeEnvironment.getApplication());
    }

    private static Bundle bundle(Class<?>... startupClasses) {
        Bundle bundle = new Bundle();
        // Each class name becomes a key whose value is "androidx.startup". Only entries with this
        // value are picked up.
        for (Class<?> c : startupClasses) bundle.putString(c.getName(), "androidx.startup");
        return bundle;
    }

    @Test
    public void discoverAndInitializeCreatesDependenciesFirstAndEachOnce() {
        LibboxPlatformHandler handler = startup();
        // Top is listed before its dependency Leaf. String.class isn't an initializer and must be
        // passed over without an error.
        Bundle bundle = bundle(Top.class, Leaf.class, String.class);
        bundle.putString(Ignored.class.getName(), "something else");

        handler.discoverAndInitialize(bundle);
        // Leaf is created before Top, and each only once, even though Top depends on Leaf and both
        // are in the bundle.
        assertEquals(Arrays.asList("Leaf", "Top"), created);
        // first holds the results keyed by initializer class. It has exactly two entries, because
        // String and Ignored are left out.
        Map<?, ?> results = (Map<?, ?>) handler.first;
        assertEquals(2, results.size());
        assertEquals("Top-result", results.get(Top.class));
        assertEquals("Leaf-result", results.get(Leaf.class));

        // A second discovery over the same bundle creates nothing more, since initialized classes
        // are remembered.
        handler.discoverAndInitialize(bundle);
        assertEquals(Arrays.asList("Leaf", "Top"), created);
    }

    @Test
    public void startupFailuresThrowStartupException() {
        LibboxPlatformHandler cyclic = startup();
        try {
            cyclic.discoverAndInitialize(bundle(CycleA.class));
            fail("cycle not detected");
        } catch (StartupException expected) {
            // The cycle error may be wrapped several times, so the check walks to the innermost
            // cause.
            Throwable root = expected;
            while (root.getCause() != null) root = root.getCause();
            assertTrue(root.getMessage(), root instanceof IllegalStateException);
            // Nothing was created and nothing was recorded, so the cycle is found before any
            // create call.
            assertTrue(created.isEmpty());
            assertTrue(((Map<?, ?>) cyclic.first).isEmpty());
        }
        Bundle missing = new Bundle();
        missing.putString("unnamed.NoSuchInitializer", "androidx.startup");
        try {
            startup().discoverAndInitialize(missing);
            fail("missing class accepted");
        } catch (StartupException expected) {
            // A class name that cannot be loaded is wrapped directly, with ClassNotFoundException
            // as the immediate cause.
            assertTrue(expected.getCause() instanceof ClassNotFoundException);
        }
    }

    // ---- Job 17: CombinedContext ----

    static final class Key implements ContextKey {
    }

    /**
     * A context element with an explicit key. Its name is what the context's toString prints.
     */
    static final class Element implements ContextElement {
        final ContextKey key;
        final String name;

        Element(ContextKey key, String name) {
            this.key = key;
            this.name = name;
        }

        @Override
        public ContextKey getKey() {
            return key;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Key doesn't override equals, so each instance is a distinct key and a fresh Key is never
     * found.
     */
    private final Key ka = new Key(), kb = new Key(), kc = new Key();
    private final Element a = new Element(ka, "a"), b = new Element(kb, "b"), c = new Element(kc, "c");

    @Test
    public void combinedContextFoldsGetsAndPrints() {
        ExecutionContext ctx = a.plus(b).plus(c);
        List<Object> visited = new ArrayList<>();
        // fold must visit the elements in the order they were added. The accumulator isn't used
        // here.
        ctx.fold(null, (acc, e) -> visited.add(e));
        assertEquals(Arrays.asList(a, b, c), visited);
        assertSame(a, ctx.get(ka));
        assertSame(c, ctx.get(kc));
        assertNull(ctx.get(new Key()));
        assertEquals("[a, b, c]", ctx.toString());
    }

    @Test
    public void plusReplacesElementOfSameKey() {
        ExecutionContext ctx = a.plus(b).plus(c);
        Element b2 = new Element(kb, "b2");
        // Adding an element with a key already present drops the old one and appends the new one
        // at the end, giving [a, c, b2].
        ExecutionContext replaced = ctx.plus(b2);
        assertSame(b2, replaced.get(kb));
        assertEquals("[a, c, b2]", replaced.toString());
        // When a whole context is added, its elements are applied left to right: b2 replaces b,
        // giving [a, b2], and then c is appended.
        assertEquals("[a, b2, c]", a.plus(b).plus(b2.plus(c)).toString());
        // Adding the empty context returns the same instance.
        assertSame(ctx, ctx.plus(EmptyExecutionContext.INSTANCE));
    }

    @Test
    public void minusKeyRemovesAndCollapses() {
        ExecutionContext ctx = a.plus(b).plus(c);
        assertEquals("[a, c]", ctx.minusKey(kb).toString());
        assertEquals("[b, c]", ctx.minusKey(ka).toString());
        // Removing a key that isn't present returns the same instance.
        assertSame(ctx, ctx.minusKey(new Key()));
        // When one of two elements is removed, what remains is the bare element, not a one-element
        // combined context. Removing the last element gives the empty singleton.
        assertSame(b, a.plus(b).minusKey(ka));
        assertSame(a, a.plus(b).minusKey(kb));
        assertSame(EmptyExecutionContext.INSTANCE, a.minusKey(ka));
    }

    @Test
    public void equalsIgnoresOrderButNotContent() {
        ExecutionContext abc = a.plus(b).plus(c);
        ExecutionContext cab = c.plus(a).plus(b);
        // Equality depends only on which elements are present, not their order, and equal contexts
        // must hash alike.
        assertEquals(abc, cab);
        assertEquals(abc.hashCode(), cab.hashCode());
        // A context is never equal to one of its proper subsets, in either direction, or to a
        // context that has the same keys with a different element.
        assertNotEquals(a.plus(b), abc);
        assertNotEquals(abc, a.plus(b));
        assertNotEquals(a.plus(b), a.plus(c));
        assertNotEquals(abc, abc.plus(new Element(kb, "b2")));
    }

    // ---- Job 18: TaskQueueDrainer / LimitedTaskQueue ----

    private final List<Runnable> handedOver = new ArrayList<>();

    /**
     * The dispatcher only records what it receives. Nothing runs until runHandedOver.
     */
    private LimitedTaskQueue queue(int limit) {
        return new LimitedTaskQueue(new TaskDispatcher(handedOver::add), limit);
    }

    private void runHandedOver() {
        // Loops by index because running a drainer can add to handedOver, as the sixteen-task
        // drainer does when it re-dispatches itself. A for-each loop would fail with
        // ConcurrentModificationException.
        for (int i = 0; i < handedOver.size(); i++) handedOver.get(i).run();
        handedOver.clear();
    }

    @Test
    public void limitedQueueRunsAllTasksWithAtMostLimitDrainers() {
        LimitedTaskQueue queue = queue(2);
        List<Integer> ran = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            int n = i;
            queue.dispatch(() -> ran.add(n));
        }
        // Five tasks with a limit of 2 start only two drainers. The other three tasks wait in the
        // queue.
        assertEquals(2, handedOver.size());
        runHandedOver();
        // Sorted because two drainers share the queue, and the order between them isn't part of
        // the contract.
        Collections.sort(ran);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), ran);
        // Finished drainers must count as stopped, so new work starts a new one.
        queue.dispatch(() -> ran.add(5));
        // After both drainers finish, the count of running drainers is back to zero, so a new task
        // hands over exactly one new drainer.
        assertEquals(1, handedOver.size());
        runHandedOver();
        assertEquals(6, ran.size());
    }

    @Test
    public void failingTaskGoesToUncaughtHandlerAndDrainingContinues() {
        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        List<Throwable> caught = new ArrayList<>();
        // The failing task's exception is expected to reach the current thread's
        // uncaught-exception handler, so the test captures it here.
        thread.setUncaughtExceptionHandler((t, e) -> caught.add(e));
        try {
            LimitedTaskQueue queue = queue(1);
            RuntimeException boom = new RuntimeException("boom");
            List<String> ran = new ArrayList<>();
            queue.dispatch(() -> { throw boom; });
            queue.dispatch(() -> ran.add("after"));
            runHandedOver();
            assertEquals(Collections.singletonList(boom), caught);
            assertEquals(Collections.singletonList("after"), ran);
        } finally {
            // When no handler was set, getUncaughtExceptionHandler returns the thread group, so
            // null is restored instead of installing the group as an explicit handler.
            thread.setUncaughtExceptionHandler(previous == thread.getThreadGroup() ? null : previous);
        }
    }

    @Test
    public void drainerYieldsToDispatcherAfterSixteenTasks() {
        LimitedTaskQueue queue = queue(1);
        List<Integer> ran = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            int n = i;
            queue.dispatch(() -> ran.add(n));
        }
        assertEquals(1, handedOver.size());
        // Removed before running, so that the drainer handing itself back shows up as the only
        // entry.
        Runnable drainer = handedOver.remove(0);
        drainer.run();
        // One drainer runs at most 16 tasks and then re-dispatches itself. Here that leaves 4 of
        // the 20 tasks, and they run in FIFO order on the next pass.
        assertEquals(16, ran.size());
        assertEquals(1, handedOver.size());
        assertSame(drainer, handedOver.get(0));
        runHandedOver();
        assertEquals(20, ran.size());
        assertTrue(handedOver.isEmpty());
        for (int i = 0; i < 20; i++) assertEquals(i, (int) ran.get(i));
    }
}
