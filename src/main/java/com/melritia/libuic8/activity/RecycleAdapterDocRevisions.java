/*
 * Lists the revisions of one document node and acts on a tap. A revision with an "Image" child
 * opens a details fragment; otherwise its "File" and "File.File" change attributes give a URL and
 * a name, and the file is fetched through the system DownloadManager into the public Downloads
 * folder. setup binds each row and installs the click runnable, which stores fileUrl and fileName
 * in adapter fields and then calls downloadFile, which reads them. downloadFile registers a
 * DownloadReceiver that waits for the completion broadcast with its own id, unregisters itself,
 * clears the progress state and offers the file to a viewer. The user list loaded at construction
 * supplies the creator name shown on each row.
 */
package com.melritia.libuic8.activity;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.fragment.FragmentBase;
import com.melritia.libuic8.fragment.FragmentBaseKlassBundle;
import com.melritia.libuic8.fragment.FragmentRevisionDetails;
import com.melritia.libuic8.fragment.IC8NodeListener;
import com.melritia.libuic8.fragment.IFeedback;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.OnClickSafeListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter showing the revisions of a document.
 */
public class RecycleAdapterDocRevisions extends RecyclerAdapterBase<RecycleAdapterDocRevisions.StyleViewHolder> {
    public static final String TAG = "DocRevisions";

    /**
     * ViewHolder which represents the visual item to show in the Revision tab for Doc
     */
    public class StyleViewHolder extends RecyclerView.ViewHolder {
        protected ImageView thumbnail;
        protected TextView docName;
        protected TextView docNameLabel;
        protected TextView revFileName;
        protected TextView revFileNameLabel;
        protected TextView docRevision;
        protected TextView docRevisionLabel;
        protected TextView docCreatedBy;
        protected TextView docCreatedByLabel;
        protected TextView docCreatedAt;
        protected TextView docCreatedAtLabel;
        protected View viewItem;

        public StyleViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            docName = itemView.findViewById(R.id.doc_name_name);
            docNameLabel = itemView.findViewById(R.id.doc_label_doc);
            revFileName = itemView.findViewById(R.id.rev_file_name);
            revFileNameLabel = itemView.findViewById(R.id.rev_file_label);
            docRevision = itemView.findViewById(R.id.doc_revision_name);
            docRevisionLabel = itemView.findViewById(R.id.doc_revision_label);
            docCreatedBy = itemView.findViewById(R.id.doc_createdby_name);
            docCreatedByLabel = itemView.findViewById(R.id.doc_createdby_label);
            docCreatedAt = itemView.findViewById(R.id.doc_createdat_name);
            docCreatedAtLabel = itemView.findViewById(R.id.doc_createdat_label);
            viewItem = itemView.findViewById(R.id.style_view_doc);
        }
    }

    /**
     * Position of the last tapped row, NO_POSITION until the first tap; onBindViewHolder marks
     * only this row as selected.
     */
    int selectedPos = RecyclerView.NO_POSITION;
    IC8NodeListener nodeListener;
    /**
     * Both are written by the click runnable just before downloadFile runs, so they always
     * describe the last tapped revision.
     */
    String fileUrl; // used for download
    String fileName; // used for download
    /**
     * Snapshot of users taken at construction; findUser scans it to resolve a revision's creator,
     * and null leaves every creator blank.
     */
    ArrayList<IC8Node> listUsers;

    public RecycleAdapterDocRevisions(FragmentBase fragmentBase) {
        super(fragmentBase);
        this.listUsers = PersistenceManager.getInstance().getUsers();
    }

    public RecycleAdapterDocRevisions(FragmentBase fragmentBase, IC8Node list, String json,  int filterPos) {
        super(fragmentBase, list, json, filterPos);
        this.listUsers = PersistenceManager.getInstance().getUsers();
    }

    /**
     * Downloads the file of the last tapped revision into the public Downloads folder; it does
     * nothing when fileUrl or fileName is null.
     */
    public void downloadFile() {
        if (fileUrl == null || fileName == null) {
            Log.d(TAG, "No file information");
            return;
        }
        final Context ctx = fragmentBase.getActivity();
        try {
            // The shared flag is set to false before the check so that a value left by an earlier
            // call cannot let this one through. The download goes on if the check returns true or
            // the flag was set during it, and the flag is then set to null.
            ActivityUtils.permisionWriteExternalStorage = false;
            boolean areWeGood = ActivityUtils.checkAndAskMediaWritePermission(fragmentBase.getActivity());
            if (!ActivityUtils.permisionWriteExternalStorage && !areWeGood) {
                return;
            }
            ActivityUtils.permisionWriteExternalStorage = null;
        } catch (Throwable e) {
            String message = App.getApplication().getString(R.string.detail_fail_pick_picture);
            Log.e(TAG, message, e);
            Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
            return;
        }
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The name comes from a revision attribute and may hold separators or "..", so the
        // canonical check below decides whether the resulting path stays inside Downloads.
        String fullFileName = downloadsDir + File.separator + fileName;
        File file = new File(fullFileName);
        if (!isInsideFolder(downloadsDir, file)) {
            Log.e(TAG, "File name outside download folder: " + fileName);
            Toast.makeText(ctx, R.string.doc_failed_download, Toast.LENGTH_LONG).show();
            return;
        }
        Uri destinationUri = Uri.fromFile(file);
        // The receiver later opens the file at exactly this path, so an older copy with the same
        // name is removed first.
        if (file.exists()) {
            file.delete();
        }
        C8WebService.getInstance();
        // The stored URL is turned into a full server URL for the current user.
        Uri source = Uri.parse(C8WebService.buildFullImageUrl(App.getApplication().getC8user(), fileUrl));
        DownloadManager.Request request = new DownloadManager.Request(source);
        request.setDestinationUri(destinationUri);
        request.setDescription(ctx.getString(R.string.doc_revision_description));
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager manager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        // The receiver keeps the target file so it can open it; its expectedId stays -1 until
        // enqueue returns an id.
        DownloadReceiver receiver = new DownloadReceiver(fullFileName, file);
        // Registered on the application context before enqueueing, so the completion broadcast
        // cannot arrive before anyone listens. It is exported because the system download service
        // sends this broadcast.
        ContextCompat.registerReceiver(App.getApplication(), receiver,
            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
        // Only when the fragment implements IFeedback is the progress indicator turned on and the
        // request enqueued.
        if (fragmentBase instanceof IFeedback) {
            fragmentBase.setProgressStatus(true);
            try {
                receiver.expectedId = manager.enqueue(request);
            } catch (Throwable e) {
                Log.e(TAG, "Failed to start download", e);
                fragmentBase.setProgressStatus(false);
                Toast.makeText(fragmentBase.getContext(), R.string.doc_failed_download, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. A separator is appended to
     * the base so that a sibling such as "Downloads2" does not match "Download". For example, the
     * name "../a.pdf" resolves to the parent of Downloads, so the prefix test fails and false is
     * returned. The folder itself also gives false, and so does any IOException.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Handles the completion of one download: it matches the broadcast id, checks the final status
     * and opens the file.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        String fullFileName;
        File file;
        /**
         * -1 is also the default read when a broadcast has no id extra.
         */
        long expectedId = -1;

        public DownloadReceiver(String fullFileName, File file) {
            super();
            this.fullFileName = fullFileName;
            this.file = file;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // ACTION_DOWNLOAD_COMPLETE is sent for every download on the device, so other ids are
            // ignored and the receiver stays registered until its own id arrives.
            if (downloadId != expectedId) {
                return;
            }
            // Unregistering on the first matching broadcast means each receiver handles exactly
            // one completion.
            context.unregisterReceiver(this);
            fragmentBase.setProgressStatus(false);
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = manager.query(query);
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            // The query is filtered by a single id, so it yields at most one row. With no row, or
            // a status other than successful, nothing is opened.
            if (c.moveToFirst()) {
                int status = c.getInt(columnIndex);
                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                    // Makes the file writable by every user, not just its owner, before it is
                    // handed to another app.
                    file.setWritable(true, false);
                    Log.i(TAG, "=============Finished file loading:" + file.getAbsolutePath() + " Can Read:" + file.canRead() + " Can write: Exists:" + file.exists() + " Length:" + file.length());
                    // getUriForFile needs a FileProvider declared with this authority whose
                    // configured paths cover the Downloads folder; otherwise it throws.
                    Uri uriFile = FileProvider.getUriForFile(context,
                        App.getApplication().getPackageName() + ".fileprovider",
                        file);
                    Intent intent1 = new Intent(Intent.ACTION_VIEW);
                    // A wildcard type leaves the choice of viewer to the system.
                    intent1.setDataAndType(uriFile, "*/*");
                    // the receiver context is not an activity, so a new task is needed
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    try {
                        context.startActivity(intent1);
                    } catch (ActivityNotFoundException e) {
                        // no apps to handle uri
                    }
                }
            }
            c.close();

        }
    };

    @Override
    public void onBindViewHolder(StyleViewHolder holder, int position) {
        // Views are recycled, so the selected state is set again on every bind, both to true and
        // to false.
        holder.itemView.setSelected(selectedPos == position);
        super.onBindViewHolder(holder, position);
    }

    /**
     * Sets up the holder for the given revision node
     *
     * @param holder holder to update
     * @param node revision node
     */
    @Override
    public void setup(final StyleViewHolder holder, IC8Node node) {
        // A new click runnable is built for each bind. It finds its holder through the view tag,
        // so it acts on the row's position at click time rather than at bind time.
        OnClickSafeListener listener = new OnClickSafeListener();
        listener.setRunnable(new Runnable() {
            @Override
            public void run() {
                FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), TAG);
                StyleViewHolder tag = (StyleViewHolder) listener.getView().getTag();
                int oldPos = selectedPos;
                selectedPos = tag.getAdapterPosition();
                // The previous row is redrawn to drop its highlight. The initial -1 and a repeat
                // tap on the same row are skipped.
                if (oldPos >= 0 && oldPos != selectedPos) {
                    notifyItemChanged(oldPos);
                }
                notifyItemChanged(selectedPos);
                // A revision with an "Image" child opens the details fragment with the first
                // image; a revision without one goes down the file-download path.
                IC8Node styleNode = getNode(selectedPos);
                List<IC8Node> imageNodes = styleNode.findChildren("Image");
                if (imageNodes.size() > 0) {
                    IC8Node imageC8Node = imageNodes.get(0);
                    openDocumentFragment(tag, imageC8Node);
                } else {
                    C8ChangeNodeAttribute fileAttr = styleNode.getChangeAttributes().get("File");
                    if (fileAttr != null) {
                        fileUrl = fileAttr.getValue();
                    } else {
                        fileUrl = null;
                    }
                    fileAttr = styleNode.getChangeAttributes().get("File.File");
                    if (fileAttr != null) {
                        fileName = ActivityUtils.getNonEmptyName(fileAttr.getValue());
                    } else {
                        fileName = ActivityUtils.getNonEmptyName(null);
                    }
                    Log.d(TAG, "Revision file:" + fileUrl + " Name:" + fileName);
                    // A download is attempted only when both URL and name are known; otherwise a
                    // toast says no file is registered.
                    if (fileUrl != null && fileName != null) {
                        try {
                            downloadFile();
                        } catch (Throwable e) {
                            Log.e(TAG, "Failed download image", e);
                        }
                    } else {
                        Toast.makeText(fragmentBase.getContext(), R.string.doc_share_error_no_file_registered, Toast.LENGTH_LONG).show();
                    }
                }
                // The listener is told about the selection after the tap has been handled.
                if (nodeListener != null) {
                    nodeListener.onMainAction(selectedPos);
                }
            }
        });
        holder.viewItem.setOnClickListener(listener);
        // The tag is what lets the click runnable recover this holder.
        holder.viewItem.setTag(holder);
        C8ChangeNodeAttribute attribute;
        // The null check here covers only the file name. The "$CR" and "$CT" attributes below are
        // read without checks, so every revision node must carry both.
        if (node.getChangeAttributes() != null && (attribute = node.getChangeAttributes().get("File.File")) != null) {
            holder.revFileName.setText(ActivityUtils.getNonEmptyName(attribute.getValue()));
        } else {
            holder.revFileName.setText(ActivityUtils.getNonEmptyName(null));
        }
        // nodeParent is the document itself, so every row shows the same document name.
        holder.docName.setText(ActivityUtils.getNonEmptyName(nodeParent.getName()));
        holder.docRevision.setText(ActivityUtils.getNonEmptyName(node.getName()));
        attribute = node.getChangeAttributes().get("$CR");
        // "$CR" holds a user URL, matched against the cached user list; an unmatched URL shows an
        // empty creator.
        IC8Node user = findUser(attribute.getValue());
        holder.docCreatedBy.setText(user != null ? user.getName() : "");
        attribute = node.getChangeAttributes().get("$CT");
        // "$CT" must be a plain decimal count of seconds, for example "1700000000" becomes
        // 1700000000000 ms after the multiply; any other text throws NumberFormatException.
        long createdAt = Long.parseLong(attribute.getValue());
        createdAt *= 1000L; // C8 sends epoch in seconds and java expects ms
        holder.docCreatedAt.setText(ActivityUtils.getLocalFormattedDateTime(createdAt));
    }

    /**
     * Passes the document name and revision number exactly as the row shows them, plus the picked
     * image node, to a FragmentRevisionDetails opened through the activity.
     */
    void openDocumentFragment(StyleViewHolder holder, IC8Node picked) {
        Bundle bundle = new Bundle();
        bundle.putString("com.melritia.preferences.libuic8.document", holder.docName.getText().toString());
        bundle.putString("com.melritia.preferences.libuic8.document.revisions.number", holder.docRevision.getText().toString());
        bundle.putSerializable("com.melritia.preferences.libuic8.document.revisions", picked);
        FragmentBaseKlassBundle fragmentUserDetails = new FragmentBaseKlassBundle(bundle, FragmentRevisionDetails.class);
        fragmentBase.getActivityInterface().openFragment(fragmentUserDetails);
    }

    @Override
    public ImageView getImageView(StyleViewHolder holder) {
        return(holder.thumbnail);
    }

    @Override
    public void updateItemView(StyleViewHolder item) {
        item.thumbnail.requestLayout();
    }

    /**
     * Labels are localized once when a holder is created, not on every bind.
     */
    @Override
    public StyleViewHolder getHolder(View v) {
        StyleViewHolder holder = new StyleViewHolder(v);
        C8Util.localizeFromC8Module(holder.revFileNameLabel, "DocumentRevision", "Attr", "File");
        C8Util.localizeFromC8Module(holder.docNameLabel, "DocumentRevision", "View", "Document");
        C8Util.localizeFromC8EmptyModule(holder.docRevisionLabel,"RevisionLabel");
        C8Util.localizeFromC8EmptyModule(holder.docCreatedByLabel, "CR");
        C8Util.localizeFromC8EmptyModule(holder.docCreatedAtLabel, "CT");
        return(holder);
    }

    public int getSelectedPos() {
        return selectedPos;
    }

    /**
     * A full refresh redraws both the old and the new selected rows.
     */
    public void setSelectedPos(int selectedPos) {
        this.selectedPos = selectedPos;
        notifyDataSetChanged();
    }

    public IC8NodeListener getNodeListener() {
        return nodeListener;
    }

    public void setNodeListener(IC8NodeListener nodeListener) {
        this.nodeListener = nodeListener;
    }

    /**
     * Linear search for the user whose URL equals the given one; returns null when the list is
     * null or nothing matches.
     */
    public IC8Node findUser(String url) {
        if (listUsers == null) {
            return null;
        }
        for (IC8Node user : listUsers) {
            if (user.getUrl().equals(url)) {
                return user;
            }
        }
        return null;
    }
}
