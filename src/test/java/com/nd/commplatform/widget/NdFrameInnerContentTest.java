/*
 * Tests NdFrameInnerContent through a Panel subclass, which counts createView calls and records
 * each onLoad forced flag, and a Listener, which records destroy(). JUnit builds a new test
 * instance for each test, so every test starts with a fresh panel. The tests cover lazy view
 * creation, callback replacement and removal, the loading count and forcing of the first load.
 */
package com.nd.commplatform.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NdFrameInnerContentTest {

    /**
     * init and onViewCreated do nothing, so only view creation and loads are observed.
     */
    static class Panel extends NdFrameInnerContent {
        int created;
        final List<Boolean> loads = new ArrayList<Boolean>();

        Panel(Context context) {
            super(context);
        }

        protected void init() {
        }

        protected View createView(LayoutInflater inflater) {
            created++;
            return new TextView(getContext());
        }

        protected void onViewCreated(View view) {
        }

        protected void onLoad(boolean isForced, int mode) {
            loads.add(isForced);
        }
    }

    static class Listener extends NdCallbackListener<Object> {
        boolean destroyed;

        public void destroy() {
            destroyed = true;
        }
    }

    /**
     * The application context from Robolectric is enough to build a panel without an activity.
     */
    private final Panel panel = new Panel(RuntimeEnvironment.getApplication());

    @Test
    public void viewIsMadeOnceInsideAScrollViewUnlessNotScrollable() {
        panel.ensureViewCreated();
        // A second call must not build the view again.
        panel.ensureViewCreated();
        assertEquals(1, panel.created);
        assertEquals(1, panel.getChildCount());
        // By default the created view is wrapped in a ScrollView, the panel's only child.
        assertTrue(((ScrollView) panel.getChildAt(0)).getChildAt(0) instanceof TextView);
        assertEquals("No data", panel.defaultText);

        Panel plain = new Panel(RuntimeEnvironment.getApplication());
        // With scrolling off, the created view is added directly, with no wrapper.
        plain.scrollable = false;
        plain.ensureViewCreated();
        assertTrue(plain.getChildAt(0) instanceof TextView);
    }

    @Test
    public void callbacksAreReplacedRemovedAndDestroyed() {
        Listener a = new Listener(), b = new Listener(), c = new Listener(), d = new Listener();
        panel.addCallback(5, a);
        panel.addCallback(5, b);
        // After these three adds, only a has been destroyed, b is still live, and c is the
        // listener found for id 5.
        panel.addCallback(5, c, true);
        assertTrue(a.destroyed);
        assertFalse(b.destroyed);
        assertSame(c, panel.getCallback(5));

        // Removal returns the listener found for the id and destroys every listener still held
        // under it, here b and c.
        assertSame(c, panel.removeCallback(5));
        assertTrue(b.destroyed && c.destroyed);
        assertNull(panel.getCallback(5));

        // A listener added without an id is destroyed when the panel is dispatched as invisible
        // with STATE_1.
        panel.addCallback(d);
        panel.dispatchInvisible(NdFrameInnerContent.STATE_1);
        assertTrue(d.destroyed);
        assertNull(panel.getCallback(-1));
    }

    @Test
    public void loadingCountIsClampedAtZeroAndTold() {
        final List<Boolean> told = new ArrayList<Boolean>();
        panel.setOnUpdateContentOuterFrameListener(new NdFrameInnerContent.OnUpdateContentOuterFrameListener() {
            public void onLoadingChanged(boolean isLoading) {
                told.add(isLoading);
            }

            public void onContentChanged() {
            }

            public void onContentReset() {
            }
        });
        // Turning loading off while none is pending keeps the count at zero, but the listener is
        // still told false.
        panel.updateLoading(false);
        panel.updateLoading(true);
        panel.updateLoading(false);
        assertEquals(Arrays.asList(false, true, false), told);
    }

    @Test
    public void firstLoadIsForced() {
        // The first load reaches onLoad as forced even though false was passed; the second passes
        // false through.
        panel.load(false, NdFrameInnerContent.MODE_0);
        panel.load(false, NdFrameInnerContent.MODE_0);
        assertEquals(Arrays.asList(true, false), panel.loads);
    }
}
