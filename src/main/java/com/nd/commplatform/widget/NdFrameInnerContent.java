/*
 * Serves as the base for content panes that live inside an outer frame, building their view lazily
 * and reporting loading state to that frame. ensureViewCreated calls createView, then init, wraps
 * the result in a ScrollView unless scrollable is false, and hands it to onViewCreated. load
 * forces the first onLoad, reports the loading state and refreshes the panel before onLoad runs. A
 * list of callback entries keyed by a status id is kept. Replacing, removing or dispatching
 * STATE_1 invisibility destroys those listeners, and updateLoading keeps a counter that the outer
 * frame listener sees as a boolean.
 */
package com.nd.commplatform.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.internal.common.CallbackEntry;
import com.nd.commplatform.internal.common.PlatformResources;

import java.util.Vector;

public abstract class NdFrameInnerContent extends LinearLayout {

    /**
     * Within this class only STATE_1 changes behavior: dispatchInvisible destroys every registered
     * callback for it, and other values are just forwarded to the invisible listener.
     */
    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
    public static final int STATE_3 = 3;
    public static final int STATE_4 = 4;
    public static final int STATE_5 = 5;
    
    /**
     * Modes are passed through to onLoad unchanged; this class never interprets them.
     */
    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;

    public static final int DEFAULT_FLAG = 0;

    private OnUpdateContentOuterFrameListener outerFrameListener;
    private OnInvisibleListener invisibleListener;
    /**
     * Created on the first add; may hold several entries with the same id, and unkeyed listeners
     * use id -1.
     */
    private Vector<CallbackEntry> callbacks;
    private boolean fullScreen;

    public interface OnInvisibleListener {
        void onInvisible(int flag);
    }

    public interface OnUpdateContentOuterFrameListener {
        void onLoadingChanged(boolean isLoading);

        void onContentChanged();

        void onContentReset();
    }

    public NdFrameInnerContent(Context context) {
        super(context);
    }

    public NdFrameInnerContent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private final void notifyLoading(boolean isLoading) {
        if (outerFrameListener != null) {
            outerFrameListener.onLoadingChanged(isLoading);
        }
    }

    /**
     * Set before createView runs, so a createView that returns null is never retried.
     */
    private boolean viewCreated = false;

    abstract protected void init();

    abstract protected View createView(LayoutInflater inflater);

    abstract protected void onViewCreated(View view);

    abstract protected void onLoad(boolean isForced, int mode);

    public void setOnUpdateContentOuterFrameListener(
            OnUpdateContentOuterFrameListener l) {
        outerFrameListener = l;
    }

    /**
     * 当panel发生变化时，一定调用{@link #refreshPanel()} 告知Panel发生了变化，这样才会自动调用
     * {@link #onPanelChanged(NdPlatformPanelHelper)}
     * 
     * @param panelHelper
     */
    protected void onPanelChanged(NdPlatformPanelHelper panelHelper) {
    }

    public NdFrameInnerContent withIndex(int index) {
        return this;
    }

    public final void setOnInvisibleListener(OnInvisibleListener l) {
        invisibleListener = l;
    }

    public void setFullScreen(boolean isFullScreen) {
        fullScreen = isFullScreen;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    };

    protected String titleText;
    protected String subtitle;
    protected int loadingCount = 0;

    /**
     * A null listener registers nothing and returns null; duplicates of an id are kept and no
     * earlier entry is destroyed.
     */
    public final NdCallbackListener<?> addCallback(int status,
            NdCallbackListener<?> listener) {
        if (listener == null) {
            return null;
        }
        if (callbacks == null) {
            callbacks = new Vector<CallbackEntry>();
        }
        callbacks.add(new CallbackEntry(status, listener));
        return listener;
    }

    /**
     * Registers under id -1, so removeCallback(-1) destroys every listener added this way.
     */
    public final NdCallbackListener<?> addCallback(NdCallbackListener<?> listener) {
        addCallback(-1, listener);
        return listener;
    }

    /**
     * <p>
     * 替换存在的statuc的listener,即去除原来的
     * </p>
     */
    public final NdCallbackListener<?> addCallback(int status,
            NdCallbackListener<?> listener, boolean replace) {
        // With replace set, only the first entry with the same id in insertion order is destroyed
        // and removed before the new one is appended; a null listener returns null and leaves the
        // list untouched.
        if (!replace) {
            return addCallback(status, listener);
        } else if (listener != null) {
            if (callbacks == null) {
                callbacks = new Vector<CallbackEntry>();
            }
            for (int i = 0, count = callbacks.size(); i < count; i++) {
                CallbackEntry entry = callbacks.elementAt(i);
                if (entry.id == status) {
                    entry.listener.destroy();
                    callbacks.remove(i);
                    break;
                }
            }

            callbacks.add(new CallbackEntry(status, listener));

            return listener;
        }
        return null;
    }

    /**
     * 
     * <p>
     * 移除指定ID的回调.<br />
     * 由callbackListener处理的信息，也应该在destroy函数中自行处理，本方法不归属其中
     * </p>
     */
    public final NdCallbackListener<?> removeCallback(int status) {
        // Scans backwards so removing an entry does not shift indices still to be visited; every
        // matching listener is destroyed, but the one returned is the most recently added match.
        NdCallbackListener<?> listener = null;

        if (callbacks != null) {
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                if (callbacks.elementAt(i).id == status) {
                    if (listener == null) {
                        listener = callbacks.get(i).listener;
                    }
                    callbacks.get(i).listener.destroy();
                    callbacks.remove(i);
                }
            }
        }
        return listener;
    }

    /**
     * The counter never drops below zero: two increments and one decrement leave 1, still reported
     * as loading, and a decrement at 0 stays 0 and reports false.
     */
    public final void updateLoading(boolean isIncrement) {
        if (isIncrement) {
            loadingCount++;
        } else {
            loadingCount--;
            if (loadingCount < 0) {
                loadingCount = 0;
            }
        }
        notifyLoading(loadingCount > 0);
    }

    /**
     * The first call is always forced: load(false, MODE_0) reaches onLoad(true, 0), and a later
     * identical call reaches onLoad(false, 0).
     */
    public void load(boolean isForced, int mode) {
        if (!isForced && !loadedOnce) {
            isForced = true;
        }
        loadedOnce = true;
        // Re-sends the current loading state so the outer frame matches the counter before onLoad
        // starts new work.
        notifyLoading(loadingCount > 0);
        refreshPanel();
        onLoad(isForced, mode);
    }

    protected final void refreshPanel() {
        if (panelHelper != null) {
            onPanelChanged(panelHelper);
        }
    }

    private boolean loadedOnce = false;
    protected NdPlatformPanelHelper panelHelper;

    public void setPanelHelper(NdPlatformPanelHelper panelHelper) {
        this.panelHelper = panelHelper;
    }

    /**
     * Callbacks are destroyed before the listener is told, so onInvisible for STATE_1 sees an
     * empty callback list.
     */
    public void dispatchInvisible(int flag) {
        if (flag == NdFrameInnerContent.STATE_1) {
            destroyCallbacks();
        }
        if (invisibleListener != null) {
            invisibleListener.onInvisible(flag);
        }
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Returns the most recently added listener for the id without destroying or removing it, or
     * null if none.
     */
    public final NdCallbackListener<?> getCallback(int status) {
        NdCallbackListener<?> listener = null;

        if (callbacks != null) {
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                if (callbacks.elementAt(i).id == status) {
                    listener = callbacks.get(i).listener;
                    break;
                }
            }
        }
        return listener;
    }

    public void onReset() {
    };

    /**
     * Always forces onLoad, without the loading notification or panel refresh that load performs
     * and without marking loadedOnce.
     */
    public void onShow(int mode) {
        onLoad(true, mode);
    };

    public boolean canGoBack() {
        return false;
    }

    public NdFrameInnerContent getBackContent() {
        return null;
    }

    protected final void notifyContentChanged() {
        if (outerFrameListener != null) {
            outerFrameListener.onContentChanged();
        }
    }

    /**
     * init runs only when createView returns a view; onViewCreated receives the inner view, not
     * the ScrollView that may wrap it.
     */
    public void ensureViewCreated() {
        if (!viewCreated) {
            viewCreated = true;

            Context context = super.getContext();

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = createView(inflater);

            if (contentView != null) {
                init();
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT, 1f);
                contentView.setLayoutParams(lp);

                // scrollable defaults to true and is read only here, so a change must be made
                // before the first call.
                if (!scrollable) {
                    addView(contentView);
                } else {
                    ScrollView scrollView = new ScrollView(context);
                    // Fill viewport stretches content shorter than the screen to the full height.
                    scrollView.setFillViewport(true);
                    scrollView.setFadingEdgeLength(0);

                    scrollView.setLayoutParams(lp);
                    addView(scrollView);

                    scrollView.addView(contentView);
                }

                onViewCreated(contentView);
            }
        }
    }

    /**
     * Destroys listeners from last to first, then empties the list; the list object is kept for
     * later adds.
     */
    public final void destroyCallbacks() {
        if (callbacks != null) {
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                callbacks.get(i).listener.destroy();
            }
            callbacks.clear();
        }
    }

    public View getContentView() {
        return this;
    }

    /**
     * Read from resources in a field initializer, so it runs during construction after the
     * LinearLayout constructor.
     */
    protected String defaultText = getContext().getString(
            PlatformResources.string.default_text);

    /**
     * Requires setPanelHelper to have been called with a helper whose footer is set; this getter
     * and the two below read footer views directly.
     */
    protected Button getLeftButton() {
        return panelHelper.footer.left;
    }

    protected Button getRightButton() {
        return panelHelper.footer.right;
    }

    protected TextView getTitleView() {
        return panelHelper.footer.text;
    }

    protected boolean hasBack = false;
    protected boolean hasTitle = false;
    protected View.OnClickListener clickListener;
    protected boolean clickable = false;
    protected boolean enabled = true;
    protected boolean scrollable = true;
}
