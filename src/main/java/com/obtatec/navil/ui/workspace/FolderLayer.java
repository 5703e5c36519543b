/*
 * Shows an opened desktop folder as an overlay that splits the workspace at the folder icon and
 * slides the two halves apart to reveal the folder's contents. loadFolder must run before open: it
 * records the icon's window position and builds a FolderCenterLayer for the contents. It also adds
 * dimmed copies of the workspace above and below that position, plus a copy of the icon itself.
 * open hides the real workspace, places these pieces with layoutChildren and animates them apart;
 * close animates them back, and unloadFolder then removes them and restores the workspace. mStatus
 * lets a folder open only from the normal state and close only once fully open.
 */
package com.obtatec.navil.ui.workspace;

import android.graphics.Rect;
import android.view.View;

import com.obtatec.navil.G;
import com.obtatec.navil.R;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.animation.SValueAnimator;
import com.obtatec.navil.ui.framework.CDrawable;
import com.obtatec.navil.ui.framework.ImageSView;
import com.obtatec.navil.ui.framework.Layer;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.utils.Logit;

import java.util.Arrays;

public class FolderLayer extends Layer {
    private final String TAG = "FolderLayer";
    private final int FOLDER_PADDING = NavilSettings.getInteger("FOLDER_PADDING");
    private final int FOLDER_CELL_HEIGHT = NavilSettings.getInteger("FOLDER_CELL_HEIGHT");
    private final int FOLDER_TITLE_HEIGHT = NavilSettings.getInteger("FOLDER_TITLE_HEIGHT");
    private final int FOLDER_COLUMN_COUNT = NavilSettings.getInteger("FOLDER_COLUMN_COUNT");
    private final int STATUS_BAR_HEIGHT = NavilSettings.getInteger("STATUS_BAR_HEIGHT");
    private final int ANIMATION_DURATION = 200;
    private final float TOP_BOTTOM_ALPHA = 0.3f;
    private final float FOLDER_SHADOW_ALPHA = 0.8f;
    /**
     * Window coordinates of the folder icon, x at index 0 and y at index 1, written by loadFolder;
     * the y value is where the workspace is split and where the collapsed pieces return to.
     */
    private int[] mFolderGlobalPos = new int[2];

    private FolderSView mFolder;
    private FolderCenterLayer mFolderCenterLayer;
    private ImageSView mFolderCenterMask;
    private int mFolderCenterMaskW;
    private int mFolderCenterMaskH;
    private SelfListener mSelfListener;
    private SViewClip mBottomSView;
    private SViewClip mTopSView;
    private SViewClip mFolderShadow;
    /**
     * States run normal, opening, opened, closing and back to normal; only onEnd of an opening run
     * sets opened and only unloadFolder sets normal again, so a press during a transition does not
     * start another one.
     */
    private final int NORMAL_STATUS = 0;
    private final int OPENING_STATUS = 1;
    private final int OPENED_STATUS = 2;
    private final int CLOSEING_STATUS = 3;
    private int mStatus = NORMAL_STATUS;
    /**
     * When set, unloadFolder replaces the folder with its single remaining child if exactly one is
     * left; the flag is cleared only once that replacement happens.
     */
    private boolean isCheckOneChild = false;

    /**
     * Created on first use and reused for every later transition; doAnimation cancels it before
     * each reuse.
     */
    private SValueAnimator mTransitionAnimator;

    /**
     * Attached to every child through the add override; a press on any child except the folder
     * contents closes a fully open folder, so tapping the dimmed workspace around it dismisses it.
     */
    private SView.TriggerListener mChildListener = new SView.TriggerListener() {

        @Override
        public void onPressCancel(SView sv, int rx, int ry, int clickId) {
        }

        @Override
        public boolean onPress(SView sv, int rx, int ry) {
            // mFolderCenterLayer is null between unloadFolder and the next loadFolder, so presses
            // in that gap do nothing.
            if (mFolderCenterLayer != null
                    && !sv.equals(mFolderCenterLayer)) {
                if (mStatus == OPENED_STATUS) {
                    close();
                }
            }
            return false;
        }

        @Override
        public void onLongPress(SView sv, int rx, int ry) {
        }

        @Override
        public boolean onLongClick(SView sv, int rx, int ry) {
            return false;
        }

        @Override
        public boolean onFiling(SView sv, int rx, int ry, int velocityX,
                int velocityY) {
            return false;
        }

        @Override
        public boolean onClick(SView sv, int clickX, int clickY) {
            return false;
        }

        @Override
        public String getTag() {
            return null;
        }

        @Override
        public void onScrollStart(SView sv, float totalDx, float totalDy) {
        }

        @Override
        public boolean onScrollEnd(SView sv, float totalDx, float totalDy, int clickX,
                int clickY) {
            return false;
        }

        @Override
        public boolean onScroll(SView sv, float x, float y, float dx, float dy) {
            return false;
        }
    };
    /**
     * Handles presses on the layer itself; like the child listener, it closes the folder only when
     * it is fully open and never consumes the event.
     */
    class SelfListener implements SView.TriggerListener {

        @Override
        public void onPressCancel(SView sv, int rx, int ry, int clickId) {
        }

        @Override
        public boolean onPress(SView sv, int rx, int ry) {
            if (mStatus == OPENED_STATUS) {
                close();
            }
            return false;
        }

        @Override
        public void onLongPress(SView sv, int rx, int ry) {
        }

        @Override
        public boolean onLongClick(SView sv, int rx, int ry) {
            return false;
        }

        @Override
        public boolean onFiling(SView sv, int rx, int ry, int velocityX,
                int velocityY) {
            return false;
        }

        @Override
        public boolean onClick(SView sv, int clickX, int clickY) {
            return false;
        }

        @Override
        public String getTag() {
            return null;
        }

        @Override
        public void onScrollStart(SView sv, float totalDx, float totalDy) {
        }

        @Override
        public boolean onScrollEnd(SView sv, float totalDx, float totalDy, int clickX,
                int clickY) {
            return false;
        }

        @Override
        public boolean onScroll(SView sv, float x, float y, float dx, float dy) {
            return false;
        }
    }

    @Override
    public void init() {
        mSelfListener = new SelfListener();
        enable(mSelfListener, 6);
        // The mask is created once and reused for every folder; unloadFolder removes it from the
        // layer but keeps the object, and loadFolder adds it again.
        CDrawable MaskDr = G.getDrawable(R.drawable.gn_folder_normal_mask);
        mFolderCenterMask = new ImageSView();
        mFolderCenterMask.setDrawable(MaskDr);
        // This intrinsic size sets both the mask's size and its centring under the icon in
        // layoutChildren.
        mFolderCenterMaskW = MaskDr.getIntrinsicWidth();
        mFolderCenterMaskH = MaskDr.getIntrinsicHeight();
    }

    public void loadFolder(FolderSView folder) {
        Logit.d("foldercenterNull", "FolderLayer-->loadFolder" +
                "-->");
        mFolder = folder;
        // Must run before loadTopBottomSView, which splits the workspace at the y value read here.
        folder.getLocationInWindow(mFolderGlobalPos);
        Logit.d(TAG, "init-->globalPos = " + Arrays.toString(mFolderGlobalPos));
        mFolderCenterLayer = new FolderCenterLayer();
        mFolderCenterLayer.init();
        mFolderCenterLayer.loadFolderCenterLayer(folder);
        add(mFolderCenterLayer);
        add(mFolderCenterMask);
        loadTopBottomSView();
    }

    /**
     * create and add TopSView and BottomSView
     */
    private void loadTopBottomSView() {
        /** get workspaceLayer rect for init three sview layout */
        WorkspaceLayer workLayer = LayerManager.getWorkspaceLayer();
        Rect workLayerRect = workLayer.getArea();
        final int desktopCellW = NavilSettings.getInteger("CELL_WIDTH");
        final int desktopCellH = NavilSettings.getInteger("CELL_HEIGHT");
        // The icon copy clips the folder view to one desktop cell from its own origin, so it draws
        // the icon alone at whatever position layoutChildren gives it.
        Rect folderShadowRect = new Rect(0, 0, desktopCellW, desktopCellH);
        mFolderShadow = new SViewClip();
        mFolderShadow.setClip(mFolder, folderShadowRect);
        add(mFolderShadow);
        /** set clip in topView */
        Rect topRect = new Rect(workLayerRect.left, workLayerRect.top, workLayerRect.right,
                mFolderGlobalPos[1]);
        // The top half covers the workspace from its top down to the folder's y, and the bottom
        // half starts at that same y, so together they cover it without overlap.
        mTopSView = new SViewClip();
        mTopSView.setClip(workLayer, topRect);
        mTopSView.setAlpha(TOP_BOTTOM_ALPHA);
        add(mTopSView);
        /** set clip in bottomView */
        Rect bottomRect = new Rect(workLayerRect.left, mFolderGlobalPos[1], workLayerRect.right,
                workLayerRect.bottom);
        mBottomSView = new SViewClip();
        mBottomSView.setClip(workLayer, bottomRect);
        mBottomSView.setAlpha(TOP_BOTTOM_ALPHA);
        add(mBottomSView);
    }

    /**
     * 打开文件夹
     */
    public void open() {
        Logit.d("foldercenterNull", "FolderLayer-->open" +
                "-->");
        // Calls in any other state are ignored, so a second open while opening or opened has no
        // effect.
        if (mStatus == NORMAL_STATUS) {
            setAllLayerState(true);
            layoutChildren();
            mStatus = OPENING_STATUS;
            doAnimation(true);
        }
    }

    /**
     * 关闭文件夹
     */
    public void close() {
        Logit.d("foldercenterNull", "FolderLayer-->close" +
                "-->");
        // A close during the opening animation is dropped, because the state is not yet opened.
        if (mStatus == OPENED_STATUS) {
            mStatus = CLOSEING_STATUS;
            // The rename dialog belongs to the folder contents, which unloadFolder later destroys,
            // so it is closed before the pieces start moving back.
            closeRenameDialog();
            doAnimation(false);
        }
    }

    private void doAnimation(final boolean isOpen) {
        final int[] folderGlobalPos = mFolderGlobalPos;
        final int topY = mTopSView.getY();
        final int centerLayerY = mFolderCenterLayer.getY();
        final int maskY = mFolderCenterMask.getY();
        final int shadowY = mFolderShadow.getY();
        final int bottomY = mBottomSView.getY();
        // Each offset moves a piece from its laid-out position to the collapsed one: the top half
        // to y 0 and the others to the folder's y. For example, with the folder at y 600 and the
        // bottom half laid out at 900, bottomTransY is -300.
        final int topTransY = -topY;
        final int centerLayerTransY = folderGlobalPos[1] - centerLayerY;
        final int maskTransY = folderGlobalPos[1] - maskY;
        final int shadowTransY = folderGlobalPos[1] - shadowY;
        final int bottomTransY = folderGlobalPos[1] - bottomY;
        final int infoZoneTransY = topY;

        final int centerW = mFolderCenterLayer.getW();
        final int centerH = mFolderCenterLayer.getH();
        final int centerX = mFolderCenterLayer.getX();
        final int centerY = mFolderCenterLayer.getY();

        final CDrawable centerBg = G
                .getDrawable(R.drawable.gn_folder_layer_background);
        // A temporary clipped copy of the contents is animated while the real contents stay
        // hidden; onEnd removes it.
        final SViewClip centerClip = new SViewClip();
        // Starts with zero height, so nothing of the contents shows before the first frame.
        final Rect centerClipRect = new Rect(0, 0 , centerW, 0 );
        centerClip.setClip(mFolderCenterLayer, centerClipRect);
        centerClip.setPos(centerX, centerY);
        centerClip.setSize(centerW, centerH);
        add(centerClip);

        final InfoZoneAnimRunnable infoZoneAnimRunnable = new InfoZoneAnimRunnable();

        if (mTransitionAnimator == null){
            mTransitionAnimator = new SValueAnimator(G.sEventHandler);
        } else {
            mTransitionAnimator.cancel(true);
        }

        SValueAnimator sAnim = mTransitionAnimator;
        mFolderCenterLayer.setVisible(false);
        mFolderCenterMask.setVisible(true);
        sAnim.listener(new SValueAnimator.Listener() {
            @Override
            public void onStart(float startValue) {
            }

            @Override
            public void onFrame(float value) {
				// After this flip, 1 means collapsed at the icon and 0 means fully laid out; the
				// onFrame(1) in onEnd therefore leaves an opening run at 0 and a closing run at 1.
				value = isOpen ? (1 - value) : value;
				// Alphas ease linearly from 1 when collapsed to their targets when laid out: at
				// 0.5 the halves get 1 - 0.7 * 0.5 = 0.65 and the icon copy gets 1 - 0.2 * 0.5 =
				// 0.9.
				final float topBottomAlpha = 1 - (1 - TOP_BOTTOM_ALPHA) * (1 - value);
				final float folderShadowAlpha = 1 - (1 - FOLDER_SHADOW_ALPHA) * (1 - value);

                mTopSView.setTranslationY(topTransY * value);
				mTopSView.setAlpha(topBottomAlpha);
				// The mask uses the bottom half's offset, so it travels with the bottom half.
				mFolderCenterMask.setTranslationY(bottomTransY * value);
                mBottomSView.setTranslationY(bottomTransY * value);
                mBottomSView.setAlpha(topBottomAlpha);
                mFolderShadow.setTranslationY(shadowTransY * value);
                mFolderShadow.setAlpha(folderShadowAlpha);

				// The info zone follows the top half: it has no offset when collapsed and is moved
				// by the top half's laid-out y when open, fading with the same alpha.
				infoZoneAnimRunnable.setAnimValue(infoZoneTransY * (1 - value), topBottomAlpha);
				// Android views may only be changed on the thread that owns them, so the update is
				// posted to the main-thread handler; one runnable is reused, so a late post shows
				// the most recently set values.
				G.sMainThreadHandler.post(infoZoneAnimRunnable);

				// The clip keeps a fixed bottom edge and moves its top: at 0 the whole span shows,
				// and at 1 the top equals the bottom and nothing shows, so the contents unroll as
				// the halves separate.
				centerClipRect.set(0, (int)((centerLayerTransY + Math.abs(bottomTransY)) * value),
				    centerW, centerLayerTransY + Math.abs(bottomTransY));
				centerClip.setClip(centerClipRect);
				centerClip.setTranslationY(centerLayerTransY * value);

            }

            @Override
            public void onEnd(float endValue) {
                // The clipped copy is dropped, the real contents are shown only after opening, and
                // a final onFrame(1) snaps every piece to its end position.
                remove(centerClip);
                mFolderCenterLayer.setVisible(isOpen);
                mFolderCenterMask.setVisible(true);
                onFrame(1);
                // After closing, the info zone is restored to no offset and full opacity before
                // the folder pieces are removed and the state returns to normal.
                if (!isOpen) {
                    infoZoneAnimRunnable.setAnimValue(0, 1);
                    G.sMainThreadHandler.post(infoZoneAnimRunnable);
                    unloadFolder();
                }else {
                    mStatus = OPENED_STATUS;
                }
            }

            @Override
            public void onCancel(float value) {
                // A cancelled transition is finished as if it had reached its end, so the state
                // and views never stay half-way.
                onEnd(1);
            }
        }).duration(ANIMATION_DURATION).start();
    }

    /**
     * Places the contents, halves, mask and icon copy in their opened positions; doAnimation reads
     * these positions as its endpoints, so they must be set first, which open does.
     */
    public void layoutChildren() {
        if (mFolder != null) {
            final int[] pos = mPos;
            final int statusBarH = STATUS_BAR_HEIGHT;
            final int desktopCellW = NavilSettings.getInteger("CELL_WIDTH");
            final int desktopCellH = NavilSettings.getInteger("CELL_HEIGHT");
            final int[] folderGlobalPos = mFolderGlobalPos;
            Logit.d(TAG, "layout-->folderGlobalPos = "
                    + Arrays.toString(folderGlobalPos));
            Logit.d(TAG, "layout-->mFolderCenterMaskW = " + mFolderCenterMaskW
                    + "; mFolderCenterMaskH = " + mFolderCenterMaskH);
            int folderChildrenSize = mFolder.getFolderChildCount();
            // Ceiling division: 7 children in 4 columns give 1 + 1 = 2 rows and 8 give exactly 2;
            // with no children the contents get only the title height.
            int rows = folderChildrenSize / FOLDER_COLUMN_COUNT
                    + (folderChildrenSize % FOLDER_COLUMN_COUNT == 0 ? 0 : 1);
            // pos[2] and pos[3] serve as this layer's width and height; the contents span the
            // width minus padding on both sides.
            int centerLayerW = pos[2] - 2 * FOLDER_PADDING;
            int centerLayerH = FOLDER_CELL_HEIGHT * rows + FOLDER_TITLE_HEIGHT;
            // Normally the contents sit directly above the icon, the top half is shifted up by
            // their height, and the bottom half starts at the icon with the mask's bottom edge on
            // that line.
            int centerLayerTop = folderGlobalPos[1] - centerLayerH;
            int topSViewTop = -centerLayerH;
            int bottomSViewTop = folderGlobalPos[1];
            int maskLeft = folderGlobalPos[0] + (desktopCellW - mFolderCenterMaskW) / 2;
            int maskTop = bottomSViewTop - mFolderCenterMaskH;

            // If the contents would reach under the status bar, they are pinned below it and the
            // split moves down: with the folder at y 300, contents 400 high and a 50 pixel bar,
            // the contents go to 50, the top half to 50 - 300 = -250 and the bottom half to 450.
            if (centerLayerTop < statusBarH) {
                centerLayerTop = statusBarH;
                topSViewTop = statusBarH - folderGlobalPos[1];
                bottomSViewTop = statusBarH + centerLayerH;
                maskTop = bottomSViewTop - mFolderCenterMaskH;
            }

            mFolderCenterLayer.setPos(FOLDER_PADDING, centerLayerTop);
            mFolderCenterLayer.setSize(centerLayerW, centerLayerH);

            mTopSView.setPos(0, topSViewTop);
            mTopSView.setSize(pos[2], folderGlobalPos[1]);

            mBottomSView.setPos(0, bottomSViewTop);
            mBottomSView.setSize(pos[2], pos[3] - folderGlobalPos[1]);
            Logit.d(TAG, "layout-->maskLeft = " + maskLeft
            		+ "; bottomSViewTop = " + bottomSViewTop);
            mFolderCenterMask.setPos(maskLeft, maskTop);
            mFolderCenterMask.setSize(mFolderCenterMaskW, mFolderCenterMaskH);
            Logit.d(TAG, "layout-->desktopCellW = " + desktopCellW
            		+ "; desktopCellH = " + desktopCellH);
            // The icon copy rides on the bottom half's top edge, marking where the folder sits in
            // the opened view.
            mFolderShadow.setPos(folderGlobalPos[0], bottomSViewTop);
            mFolderShadow.setSize(desktopCellW, desktopCellH);
        }
    }


    public void setCheckChildCountisOne(boolean isCheck) {
        isCheckOneChild = isCheck;
    }

    public boolean isThisFolder(SView sv) {
        return sv.equals(mFolder);
    }

    public void closeRenameDialog(){
        if (mFolderCenterLayer != null){
            mFolderCenterLayer.closeRenameDialog();
        }
    }
    private void unloadFolder() {
        Logit.d(TAG, "unLoadFolder-->");
        Logit.d("foldercenterNull", "FolderLayer-->unLoadFolder" +
                "-->");
        // Must run while mFolder is still set, since it also shows the real icon again and
        // restores the workspace and drag monitoring.
        setAllLayerState(false);
        if (mFolderCenterLayer != null) {
            mFolderCenterLayer.unLoadFolderCenterLayer();
            mFolderCenterLayer.reset();
            remove(mFolderCenterLayer);
            mFolderCenterLayer = null;
        }

        // Only when requested and exactly one child remains is the folder swapped for that child
        // on the desktop; with more children the flag stays set for a later close.
        if (isCheckOneChild) {
            if (mFolder.getFolderChildCount() == 1) {
            	/** 用剩余的唯一图标替换只有一个子图标的文件夹 */
                isCheckOneChild = false;
                final DesktopLayer dtLayer = LayerManager.getDesktopLayer();
                dtLayer.ChildRepalceFolderAsNewOne(mFolder);
            }
        }

        if (mFolder != null) {
            mFolder.setVisible(true);
            mFolder = null;
        }
        if (mFolderShadow != null) {
            remove(mFolderShadow);
            mFolderShadow = null;
        }
        if (mTopSView != null) {
            remove(mTopSView);
            mTopSView = null;
        }
        if (mBottomSView != null) {
            remove(mBottomSView);
            mBottomSView = null;
        }
        // The mask object is kept for the next loadFolder, and resetting the state lets open run
        // again.
        remove(mFolderCenterMask);
        mStatus = NORMAL_STATUS;
    }

    public void setFolderEditMode(boolean enable) {
        if (mFolderCenterLayer != null) {
            mFolderCenterLayer.setEditMode(enable);
        }
    }

    @Override
    public void setVisible(boolean bVisible) {
        super.setVisible(bVisible);
    }

    /**
     * true shows this overlay, hides the real icon and workspace, and stops the desktop and hot
     * seat from tracking drags from the dragging layer; false reverses each of these.
     */
    private void setAllLayerState(boolean bVisible) {
        if (mFolder != null) {
            mFolder.setVisible(!bVisible);
        }
        setVisible(bVisible);
        WorkspaceLayer workspaceLayer = LayerManager.getWorkspaceLayer();
        workspaceLayer.setVisible(!bVisible);
        DesktopLayer desktopLayer = LayerManager.getDesktopLayer();
        HotSeatLayer hotseatLayer = LayerManager.getHotSeatLayer();
        DragingLayer dragingLayer = LayerManager.getDragLayer();
        if (true == bVisible) {
            desktopLayer.unMonitorDragArea(dragingLayer);
            hotseatLayer.unMonitorDragArea(dragingLayer);
        } else {
            desktopLayer.monitorDragArea(dragingLayer);
            hotseatLayer.monitorDragArea(dragingLayer);
        }
        // In edit mode, the edit-mode controls are hidden while the folder is shown and restored
        // afterwards.
        if (true == G.sEditMode) {
            G.sLayerManager.setEditModeVisible(bVisible ? false : true);
        }
    }

    @Override
    public void add(SView sv) {
        // Every child, including the temporary clipped copy, gets the child listener, so a press
        // on any of them can close the folder.
        sv.enable(mChildListener);
        super.add(sv);
    }

    @Override
    public void reset() {
        mChildListener = null;
        mSelfListener = null;
        super.reset();
    }

    @Override
    public SView copy() {
        return null;
    }

    private class InfoZoneAnimRunnable implements Runnable{
        private float mTransY = 0.0f;
        private float mAlpha = 1.0f;
        /**
         * Looked up once per doAnimation call, when the runnable is created.
         */
        private final View mInfoZoneContainer = G.sNavilActivity.getInfoZoneContainerView();

        public void setAnimValue(float transY, float alpha){
            mTransY = transY;
            mAlpha = alpha;
        }

        @Override
        public void run() {
            // Runs on the main thread through the handler post and applies the latest pair given
            // to setAnimValue.
            mInfoZoneContainer.setTranslationY(mTransY);
            mInfoZoneContainer.setAlpha(mAlpha);
        }
    }
}
