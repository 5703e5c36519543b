/*
 * Keeps, as a process-wide singleton, a stack of views parked on the hidden screen numbered
 * MAX_SCREEN_COUNT. push hands each view's info to the drag layer's position persister, moves a
 * folder's children onto that screen and gives the view the next cell sequence. updatePackage and
 * unistallPackage apply package changes to the stacked views and their folders; a folder left with
 * one child is swapped for that child in the same stack slot. getInstance must be called after any
 * reset before the instance methods are used, because it is what recreates the shared stack.
 */
package com.obtatec.navil.ui.workspace;

import com.obtatec.navil.db.BasicInfo;
import com.obtatec.navil.db.LauncherProvider;
import com.obtatec.navil.db.PosPersister;
import com.obtatec.navil.debug.Debug;
import com.obtatec.navil.settings.NavilSettings;
import com.obtatec.navil.ui.LayerManager;
import com.obtatec.navil.ui.framework.SView;
import com.obtatec.navil.utils.Logit;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Holds views parked on the hidden screen numbered MAX_SCREEN_COUNT. A view gets its cell sequence
 * at push time.
 */
public class FinalScreen {
	private final String TAG = "FinalScreen";

	private static FinalScreen sFinalScreen;
	/**
	 * Static and shared; getInstance creates it lazily and reset sets it back to null.
	 */
	private static Stack<SView> sSViewStack;

	/**
	 * Lives on the instance, so reset, by dropping the instance, also restarts the numbering.
	 */
	private int mNextCellSeq;

	public static FinalScreen getInstance() {
		if (sFinalScreen == null) {
			sFinalScreen = new FinalScreen();
		}

		if (sSViewStack == null) {
			sSViewStack = new Stack<SView>();
		}

		return sFinalScreen;
	}

	public static void reset() {
		if (sSViewStack != null) {
			sSViewStack.clear();
			sSViewStack = null;
		}
		sFinalScreen = null;
	}

	public void push(SView sv) {
		PosPersister posPersister = LayerManager.getDragLayer().getPosPersister();

		BasicInfo info = (BasicInfo) sv.getInfo();
		// The info goes to the persister before its cell is changed below.
		posPersister.monitor(info);
		// item type 2 is a folder
		if (info.getItemType() == LauncherProvider.Favorite.ITEM_TYPE_FOLDER) {
			ArrayList<SView> allSViews = ((FolderSView) sv).getFolderChildren();

			int maxScreenCount = NavilSettings.getInteger("MAX_SCREEN_COUNT");

			for (SView s : allSViews) {
				BasicInfo bi = (BasicInfo) s.getInfo();
				posPersister.monitor(bi);
				// Only the screen of each child changes; its cell inside the folder is kept.
				bi.setScreen(maxScreenCount);
			}
		}
		// Sequences count up from 0, so the first view gets 0 and the next gets 1. Sequences are
		// not reused, and later removals do not renumber the others.
		info.setCell(searchAvailableCellSeq());
		sSViewStack.push(sv);
	}

	private Cell searchAvailableCellSeq() {
		// Taking the larger of the counter and the stack size keeps the number past every view
		// already held: counter 2 with 4 views gives 4, and the counter becomes 5.
		int cellSeq = Math.max(mNextCellSeq, sSViewStack.size());
		mNextCellSeq = cellSeq + 1;
		int maxScreenCount = NavilSettings.getInteger("MAX_SCREEN_COUNT");

		return new Cell(maxScreenCount, 0, cellSeq, 1, 1);
	}

	public SView pop() {
		// Stack.pop throws EmptyStackException when nothing is parked.
		return sSViewStack.pop();
	}

	public Stack<SView> getStackSViews() {
		// The live stack is returned, not a copy.
		return sSViewStack;
	}

	public ArrayList<SView> getAllHiddenSViews() {
		// A new list is built, so callers can remove from the stack while iterating over it.
		ArrayList<SView> sviewList = new ArrayList<SView>();
		for (SView sv : sSViewStack) {
			Logit.d("FinalScreen", "info = " + sv.getInfo());
			sviewList.add(sv);
		}
		return sviewList;
	}

	public boolean isEmpty() {
		return sSViewStack.isEmpty();
	}

	public void updatePackage(ArrayList<ApplicationManager.UpdataPackageInfo> updateInfoList) {
		Logit.d(TAG, "DesktopLayer-->updatePackage");
		// Folders are gathered once before the loop and used to find the parent of each refreshed
		// view.
		ArrayList<SView> folders = getAllFolder();
		for (ApplicationManager.UpdataPackageInfo uInfo : updateInfoList) {

			int status = uInfo.status;
			SView view = uInfo.sview;
			Debug.asserts(status != -1 && view != null);
			switch (status) {
				// Status 0 removes the view; status 1 saves its info and refreshes the icon of its
				// folder.
				case 0:
					removeItem(view);
					break;
				case 1:
					BasicInfo rinfo = (BasicInfo) view.getInfo();
					Logit.d(TAG, "refrash sview and info = " + rinfo);
					rinfo.save();
					view.setInfo(rinfo);

					long container = rinfo.getContainer();
					// A container of -1 marks a view that is not inside a folder, as
					// ChildRepalceFolderAsNewOne also sets when moving a child out.
					if (container != -1) {
						for (SView folder : folders) {
							BasicInfo info = (BasicInfo) folder.getInfo();
							if (info.getID() == container) {
								((FolderSView) folder).refreshFolderIcon();
								break;
							}
						}
					}
					break;
				default:
					Debug.asserts(false);
					break;
			}
		}
	}

	public void unistallPackage(ArrayList<SView> unistallList) {
		Logit.d(TAG, "FinalScreen-->unInsatllPackage-->");
		ArrayList<SView> allFolder = getAllFolder();

		for (SView sview : unistallList) {
			BasicInfo uninstallInfo = (BasicInfo) sview.getInfo();
			long containerId = uninstallInfo.getContainer();

			Logit.d(TAG, "FinalScreen-->unInsatllPackage-->uninstallInfo = " + uninstallInfo);
			if (containerId != -1) {
				for (SView folder : allFolder) {
					Debug.asserts(folder instanceof FolderSView);
					BasicInfo folderInfo = (BasicInfo) folder.getInfo();
					if (folderInfo.getID() == containerId) {
						Logit.d(TAG, "FinalScreen-->unInsatllPackage-->remove from folder -->");
						((FolderSView) folder).removeFolderChild(sview);
						int childCount = ((FolderSView) folder).getFolderChildCount();
						Logit.d(TAG, "FinalScreen-->unInsatllPackage-->childCount = " + childCount);
						// A folder down to one child is dissolved and that child takes its place.
						if (childCount == 1) {
							ChildRepalceFolderAsNewOne((FolderSView) folder);
						}
						break;
					}
				}
			} else {
				// Views not in a folder are removed directly; removeItem returns false when the
				// view is not on the stack.
				removeItem(sview);
			}
		}
	}

	private void ChildRepalceFolderAsNewOne(FolderSView folder) {
		Debug.asserts(sSViewStack.contains(folder));
		Debug.asserts(folder.getFolderChildCount() == 1);

		BasicInfo folderInfo = (BasicInfo) folder.getInfo();

		SView child = folder.getFolderChild(0);
		BasicInfo childInfo = (BasicInfo) child.getInfo();

		folder.removeFolderChild(child);

		Logit.d(TAG, "FinalScreen-->ChildRepalceFolderAsNewOne-->childInfo = " + childInfo);

		// The slot is read before the folder is removed so the child lands where the folder was:
		// stack [a, F, b] with F at 1 becomes [a, b], then [a, child, b].
		int folderIndex = sSViewStack.indexOf(folder);
		Logit.d(TAG, "FinalScreen-->ChildRepalceFolderAsNewOne-->folderIndex = " + folderIndex);

		boolean result = removeItem(folder);
		Debug.asserts(result);

		childInfo.setContainer(-1L);
		// The child inherits the folder's cell and is saved before the folder's record is deleted.
		childInfo.setCell(folderInfo.getCell());
		childInfo.save();
		sSViewStack.add(folderIndex, child);
		folderInfo.delete();
	}

	public ArrayList<SView> getAllFolder() {
		ArrayList<SView> folders = new ArrayList<SView>();
		ArrayList<SView> allSView = getAllHiddenSViews();

		for (SView view : allSView) {
			BasicInfo info = (BasicInfo) view.getInfo();
			if (info.getItemType() == LauncherProvider.Favorite.ITEM_TYPE_FOLDER) {
				folders.add(view);
			}
		}
		return folders;
	}

	/**
	 * Returns whether the view was present; Stack.remove(Object) drops only its first occurrence.
	 */
	public boolean removeItem(SView view) {
		boolean result = false;
		if (sSViewStack.contains(view)) {
			result = true;
			sSViewStack.remove(view);
		}
		return result;
	}
}
