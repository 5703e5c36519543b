/*
 * Root layer held as a singleton in G.sLayerManager. init creates and adds the workspace, folder
 * and dragging layers and sizes this layer to the display. layoutChildren places each child full
 * screen, with only the workspace visible. The static getters reach the layers through the
 * singleton, and all except getFolderLayer return null when it or the workspace is missing.
 * Edit-mode changes are scheduled through SingleRunnableScheduler on G.sEventHandler and applied
 * on the GL thread to the desktop and hotseat layers. reset resets every child, removes them and
 * drops the references.
 */
package com.obtatec.navil.ui;

import com.obtatec.navil.G;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.ui.framework.Layer;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.ui.workspace.BlurLayer;
import com.obtatec.navil.ui.workspace.DesktopLayer;
import com.obtatec.navil.ui.workspace.DimLayer;
import com.obtatec.navil.ui.workspace.DragingLayer;
import com.obtatec.navil.ui.workspace.FolderLayer;
import com.obtatec.navil.ui.workspace.HotSeatLayer;
import com.obtatec.navil.ui.workspace.IndicatorLayer;
import com.obtatec.navil.ui.workspace.WorkspaceLayer;
import com.obtatec.navil.utils.Logit;

public class LayerManager extends Layer {
    private final String TAG = "LayerManager";

    private WorkspaceLayer mWorkspaceLayer;
    private DragingLayer mDraggingLayer;
    private FolderLayer mFolderLayer;

    /**
     * The first call creates the instance and stores it in G; the constructor is also public, so
     * instances made directly are not registered.
     */
    public static LayerManager getInstance() {
        if (G.sLayerManager == null) {
            G.sLayerManager = new LayerManager();
        }
        return G.sLayerManager;
    }

    public LayerManager() {
        mWorkspaceLayer = null;
        mDraggingLayer = null;
        mFolderLayer = null;
    }

    @Override
    public void init() {
        mWorkspaceLayer = new WorkspaceLayer();
        add(mWorkspaceLayer);

        mFolderLayer = new FolderLayer();
        add(mFolderLayer);

        mDraggingLayer = new DragingLayer();
        add(mDraggingLayer);

        setPos(0, 0);
        setSize(G.sDisplayWidth, G.sDisplayHeight);
        setVisible(true);
    }

    @Override
    public void layout() {
        // The base layout runs first, and then every child is re-initialised and placed.
        super.layout();
        layoutChildren();
    }

    public void layoutChildren() {
        final int width = G.sDisplayWidth;
        final int height = G.sDisplayHeight;

        // workspace
        WorkspaceLayer workSpaceLayer = mWorkspaceLayer;
        // init is called on each child every time layout runs, not just once.
        workSpaceLayer.init();
        workSpaceLayer.setPos(0, 0);
        workSpaceLayer.setSize(width, height);
        workSpaceLayer.setVisible(true);
        // folder screen
        FolderLayer folderLayer = mFolderLayer;
        // The folder layer gets its position before init, while the other two get it after.
        folderLayer.setPos(0, 0);
        folderLayer.init();
        folderLayer.setSize(width, height);
        folderLayer.setVisible(false);
        // drag
        DragingLayer dragLayer = mDraggingLayer;
        dragLayer.init();
        dragLayer.setPos(0, 0);
        dragLayer.setSize(width, height);
        dragLayer.setVisible(false);
    }

    /**
     * Requires G.sLayerManager to exist; unlike the other getters, this one has no null check.
     */
    public static FolderLayer getFolderLayer() {
        return G.sLayerManager.mFolderLayer;
    }

    public static WorkspaceLayer getWorkspaceLayer() {
        return G.sLayerManager != null ? G.sLayerManager.mWorkspaceLayer : null;
    }

    public static DesktopLayer getDesktopLayer() {
        // The desktop, indicator, hotseat, blur and dim layers all come from the workspace layer,
        // so each getter returns null until init has created it.
        final WorkspaceLayer workSpaceLayer = getWorkspaceLayer();
        return workSpaceLayer != null ? workSpaceLayer.getDesktopLayer() : null;
    }

    public static IndicatorLayer getIndicatorLayer() {
        final WorkspaceLayer workSpaceLayer = getWorkspaceLayer();
        return workSpaceLayer != null ? workSpaceLayer.getIndicatorLayer() : null;
    }

    public static HotSeatLayer getHotSeatLayer() {
        final WorkspaceLayer workSpaceLayer = getWorkspaceLayer();
        return workSpaceLayer != null ? workSpaceLayer.getHotSeatLayer() : null;
    }

    public static BlurLayer getBlurLayer() {
        final WorkspaceLayer workSpaceLayer = getWorkspaceLayer();
        return workSpaceLayer != null ? workSpaceLayer.getBlurLayer() : null;
    }

    public static DimLayer getDimLayer() {
        final WorkspaceLayer workSpaceLayer = getWorkspaceLayer();
        return workSpaceLayer != null ? workSpaceLayer.getDimLayer() : null;
    }

    public static DragingLayer getDragLayer() {
        return G.sLayerManager != null ? G.sLayerManager.mDraggingLayer : null;
    }

    public void onPress(float x, float y, EasyGestureDetector.TargetInfo targetInfo) {
        Logit.d("123", "LayerManager-->onPress");
        // findTarget fills targetInfo with whatever lies under (x, y).
        findTarget(x, y, targetInfo);
    }

    public static boolean onSqueeze() {

        return true;
    }

    @Override
    public SView copy() {
        return null;
    }

    @Override
    public void reset() {
        // Children are reset before they are removed. After this the layer fields are null, so the
        // static getters return null until init runs again.
        int childrenCount = getChildCount();
        for (int i = 0; i < childrenCount; i++) {
            SView sv = getChildAt(i);
            if (null != sv) {
                sv.reset();
            }
        }
        removeAllChildrenSilently();
        mWorkspaceLayer = null;
        mFolderLayer = null;
        mDraggingLayer = null;
        mEditModeScheduler = null;
        mEditModeRunnable = null;
        mEditModeVisibleRunnable = null;
    }

    private SingleRunnableScheduler mEditModeScheduler;
    private EditModeRunnable mEditModeRunnable = new EditModeRunnable();
    private SingleRunnableScheduler mEditModeVisibleScheduler;
    private EditModeVisibleRunnable mEditModeVisibleRunnable = new EditModeVisibleRunnable();

    /**
     * Must be called on the GL thread. The scheduler is created once around G.sEventHandler, and
     * one runnable instance is reused, so it applies whatever mode was set last before it runs.
     */
    public void setEditMode(boolean mode) {
        Debug.asserts(G.isRunningOnGLThread());
        Logit.d("123", "setEditMode-->");
        if (mEditModeScheduler == null) {
            mEditModeScheduler = new SingleRunnableScheduler(G.sEventHandler);
        }
        mEditModeRunnable.setMode(mode);
        mEditModeScheduler.schedule(mEditModeRunnable);
    }

    public void setEditModeVisible(boolean bVisible) {
        // Same scheduling pattern as setEditMode, with a separate scheduler and runnable for
        // visibility.
        Debug.asserts(G.isRunningOnGLThread());
        Logit.d(TAG, "setEditModeVisible-->G.sEditMode = " + G.sEditMode);
        if (mEditModeVisibleScheduler == null) {
            mEditModeVisibleScheduler = new SingleRunnableScheduler(G.sEventHandler);
        }
        mEditModeVisibleRunnable.setEditModeVisible(bVisible);
        mEditModeVisibleScheduler.schedule(mEditModeVisibleRunnable);
    }

    class EditModeVisibleRunnable implements Runnable {
        private boolean mIsVisible;

        public void setEditModeVisible(boolean visible) {
            mIsVisible = visible;
        }

        @Override
        public void run() {
            Debug.asserts(G.isRunningOnGLThread());
            // Visibility is applied only while edit mode is on; otherwise the run does nothing.
            if (G.sEditMode) {
                DesktopLayer dsLayer = getDesktopLayer();
                HotSeatLayer hsLayer = getHotSeatLayer();
                // Both the desktop and hotseat layers must exist here, because their getters are
                // not null-checked in this method.
                dsLayer.setEditModeVisible(mIsVisible);
                hsLayer.setEditModeVisible(mIsVisible);
            }
        }
    }

    class EditModeRunnable implements Runnable {
        private boolean mMode;

        public void setMode(boolean mode) {
            mMode = mode;
        }

        @Override
        public void run() {
            Debug.asserts(G.isRunningOnGLThread());
            // The scheduled mode must differ from the current one.
            Debug.asserts(G.sEditMode != mMode);
            DesktopLayer dsLayer = getDesktopLayer();
            HotSeatLayer hsLayer = getHotSeatLayer();
            dsLayer.setEditMode(mMode, false);
            hsLayer.setEditMode(mMode);
            // G.sEditMode changes only after both layers have switched, and entering edit mode
            // adds a new desktop page.
            G.sEditMode = mMode;
            if (mMode) {
                dsLayer.addNewPage();
            }
        }
    }

    @Override
    public void disable() {
        Logit.d("123", "LayerManager-->disable");
        super.disable();
    }

    @Override
    public void enableMode(int mode) {
        Logit.d("123", "LayerManager-->enableMode");
        super.enableMode(mode);
    }

    @Override
    public void enable(TriggerListener listener, int mode) {
        Logit.d("123", "LayerManager-->enable");
        super.enable(listener, mode);
    }

    @Override
    public boolean isEnabled() {
        Logit.d("123", "LayerManager-->isEnabled = " + super.isEnabled());
        return super.isEnabled();
    }
}
