/*
 * Click listener for one folder row: on a tap it passes that row's Folder to the owning adapter's
 * callback, so the adapter decides nothing itself.
 */
package app.picker.ui;

import android.view.View;

import model.Folder;

import support.Helpers;

public final class FolderClickListener implements View.OnClickListener {

    public final FolderAdapter adapter;
    public final Folder folder;

    public FolderClickListener(FolderAdapter folderAdapter, Folder folder) {
        this.adapter = folderAdapter;
        this.folder = folder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        FolderAdapter folderAdapter = this.adapter;
        Helpers.checkParameterIsNotNull(folderAdapter, "this$0");
        Folder folder = this.folder;
        Helpers.checkParameterIsNotNull(folder, "$folder");
        // The same folder captured when the row was bound is delivered, not one looked up again.
        folderAdapter.callback.invoke(folder);
    }
}
