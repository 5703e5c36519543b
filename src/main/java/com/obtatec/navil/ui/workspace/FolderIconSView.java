/*
 * Folder icon view type: a CellUnitSView whose copy returns a new one made by the copy
 * constructor.
 */
package com.obtatec.navil.ui.workspace;

/**
 * 文件夹图标都使用这个类
 */
public class FolderIconSView extends CellUnitSView {

	public FolderIconSView() {
	}

	public FolderIconSView(FolderIconSView other) {
		super(other);
	}

	@Override
	public FolderIconSView copy() {
		return new FolderIconSView(this);
	}
}
