package com.zendavel.qsyncpro.datastruct;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;

import org.apache.commons.io.FilenameUtils;

import java.io.File;

/**
 * One file or folder as the app shows and moves it: a NAS listing entry, a local file, a transfer
 * entry or a sync-log entry.
 *
 * Paths are kept as a folder plus a name. The NAS folder is the target path and the local folder
 * is the download destination; both end with "/", and the name has no "/" (see newFileItem).
 * A type starting with "Folder" marks a folder. The thumbnail bitmap is not parcelled.
 */
public class FileItem implements Parcelable {
    /** Same value as CommonResource.FOLDER_TYPE: every folder type starts with it. */
    private static final String FOLDER_TYPE = "Folder";

    private String mName = "";
    private String mExtension = "";
    /** "Folder..." for folders; a media category ("image", "video"...) or "" for files. */
    private String mType = "";
    private String mSize = "";
    /** Modify time as the source gave it (NAS listing, database row or local milliseconds). */
    private String mTime = "";
    /** Local folder, download URL or NAS path, depending on where the item comes from. */
    private String mPath = "";
    /** NAS folder of the item, ending with "/". */
    private String mTargetPath = "";
    /** Local folder of the item, ending with "/". */
    private String mDownloadDestPath = "";
    private String mDisplayPath = "";
    /** Folder a search found the item in; empty outside search results. */
    private String mSearchPath = "";
    private String mOriginalPath = "";
    /** Display name of a share or sync folder. */
    private String mFolderPath = "";
    private String mHttpPath = "";
    private String mWebDavPath = "";
    private String mTitle = "";
    /** Seconds, as text. */
    private String mDuration = "";
    private String mServerUniqueId = "";
    private String mServerName = "";
    private String mInsertTime = "";
    private String mCompleteTime = "";
    private String mLocalLastModifyTime = "";
    private String mNewLocalPath = "";
    private String mNewRemotePath = "";
    /** Name of a TransferStatusDefineValue.ActionTodo. */
    private String mActionTodo = TransferStatusDefineValue.ActionTodo.NONE.name();
    /** Ordinal of TransferTaskParam.SyncType, as text; "0" is a plain (not sync) task. */
    private String mDid = "0";
    private String mOriginalSize = "";
    /** "1" when the NAS can transcode the video on the fly. */
    private String mSupportRealTimeTranscoding = "";
    /** "1" when the NAS holds a transcoded copy in that resolution. */
    private String mVideoTranscoded240P = "";
    private String mVideoTranscoded360P = "";
    private String mVideoTranscoded480P = "";
    private String mVideoTranscoded720P = "";
    private String mVideoTranscoded1080P = "";

    /** Transfer task status (0 wait, 1 uploading, 2 done, 3 failed, 4 downloading...). */
    private int mTransferStatus = 0;
    /** Percent of a running transfer; negative when none runs. */
    private int mProgress = -1;
    /** Ordinal of TransferStatusDefineValue.TypeCode, or a log display action. */
    private int mActionType = 0;
    /** Database row id; -1 for an item that is no row. */
    private int mItemId = -1;
    /** Transfer list row: 0 task, 1 incomplete header, 2 completed header. */
    private int mListType = 0;
    /** Drawable resource of the status badge, 0 for none. */
    private int mSubthumbnail = 0;
    private int mWidth = 0;
    private int mHeight = 0;
    private long mQsyncLogId = 0;
    private long mTransferredSize = 0;
    private long mTransferTotalSize = 0;
    private float mTransferRate = 0;
    /** 1 shared team folder, 2 team folder root. */
    private byte mTeamFolderType = 0;
    private boolean mIsLocalFile = false;
    /** True when an upload created the file on the NAS rather than replacing one. */
    private boolean mIsNew = false;
    private boolean mHasSubFolder = false;
    private Bitmap mThumbnail = null;

    public static final Creator<FileItem> CREATOR = new Creator<FileItem>() {
        @Override
        public FileItem createFromParcel(Parcel in) {
            return new FileItem(in);
        }

        @Override
        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };

    public FileItem() {
    }

    /**
     * A copy of every field; the thumbnail bitmap is shared.
     */
    public FileItem(FileItem fileItem) {
        fileItem(fileItem);
    }

    /**
     * An entry built from its parts. A folder with an empty type gets the plain folder type.
     */
    public FileItem(String name, String extension, String targetPath, String path, String downloadDestPath,
                    boolean isFolder, String type) {
        mName = emptyIfNull(name);
        mExtension = emptyIfNull(extension);
        mTargetPath = emptyIfNull(targetPath);
        mPath = emptyIfNull(path);
        mDownloadDestPath = emptyIfNull(downloadDestPath);
        mType = (type == null || type.isEmpty()) ? (isFolder ? FOLDER_TYPE : "") : type;
    }

    /**
     * An entry built from its parts, as read back from a transfer or offline-file row.
     */
    public FileItem(String name, String extension, String targetPath, String path, String downloadDestPath,
                    String time, boolean isFolder, String searchPath, String displayPath, String httpPath,
                    String webDavPath, String title, String size, Bitmap thumbnail) {
        this(name, extension, targetPath, path, downloadDestPath, isFolder, null);
        mTime = emptyIfNull(time);
        mSearchPath = emptyIfNull(searchPath);
        mDisplayPath = emptyIfNull(displayPath);
        mHttpPath = emptyIfNull(httpPath);
        mWebDavPath = emptyIfNull(webDavPath);
        mTitle = emptyIfNull(title);
        mSize = emptyIfNull(size);
        mThumbnail = thumbnail;
    }

    /**
     * Reads the fields in the order writeToParcel wrote them.
     */
    protected FileItem(Parcel in) {
        mName = in.readString();
        mExtension = in.readString();
        mType = in.readString();
        mSize = in.readString();
        mTime = in.readString();
        mPath = in.readString();
        mTargetPath = in.readString();
        mDownloadDestPath = in.readString();
        mDisplayPath = in.readString();
        mSearchPath = in.readString();
        mOriginalPath = in.readString();
        mFolderPath = in.readString();
        mHttpPath = in.readString();
        mWebDavPath = in.readString();
        mTitle = in.readString();
        mDuration = in.readString();
        mServerUniqueId = in.readString();
        mServerName = in.readString();
        mInsertTime = in.readString();
        mCompleteTime = in.readString();
        mLocalLastModifyTime = in.readString();
        mNewLocalPath = in.readString();
        mNewRemotePath = in.readString();
        mActionTodo = in.readString();
        mDid = in.readString();
        mOriginalSize = in.readString();
        mSupportRealTimeTranscoding = in.readString();
        mVideoTranscoded240P = in.readString();
        mVideoTranscoded360P = in.readString();
        mVideoTranscoded480P = in.readString();
        mVideoTranscoded720P = in.readString();
        mVideoTranscoded1080P = in.readString();
        mTransferStatus = in.readInt();
        mProgress = in.readInt();
        mActionType = in.readInt();
        mItemId = in.readInt();
        mListType = in.readInt();
        mSubthumbnail = in.readInt();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mQsyncLogId = in.readLong();
        mTransferredSize = in.readLong();
        mTransferTotalSize = in.readLong();
        mTransferRate = in.readFloat();
        mTeamFolderType = in.readByte();
        mIsLocalFile = in.readByte() != 0;
        mIsNew = in.readByte() != 0;
        mHasSubFolder = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the reads in FileItem(Parcel).
        dest.writeString(mName);
        dest.writeString(mExtension);
        dest.writeString(mType);
        dest.writeString(mSize);
        dest.writeString(mTime);
        dest.writeString(mPath);
        dest.writeString(mTargetPath);
        dest.writeString(mDownloadDestPath);
        dest.writeString(mDisplayPath);
        dest.writeString(mSearchPath);
        dest.writeString(mOriginalPath);
        dest.writeString(mFolderPath);
        dest.writeString(mHttpPath);
        dest.writeString(mWebDavPath);
        dest.writeString(mTitle);
        dest.writeString(mDuration);
        dest.writeString(mServerUniqueId);
        dest.writeString(mServerName);
        dest.writeString(mInsertTime);
        dest.writeString(mCompleteTime);
        dest.writeString(mLocalLastModifyTime);
        dest.writeString(mNewLocalPath);
        dest.writeString(mNewRemotePath);
        dest.writeString(mActionTodo);
        dest.writeString(mDid);
        dest.writeString(mOriginalSize);
        dest.writeString(mSupportRealTimeTranscoding);
        dest.writeString(mVideoTranscoded240P);
        dest.writeString(mVideoTranscoded360P);
        dest.writeString(mVideoTranscoded480P);
        dest.writeString(mVideoTranscoded720P);
        dest.writeString(mVideoTranscoded1080P);
        dest.writeInt(mTransferStatus);
        dest.writeInt(mProgress);
        dest.writeInt(mActionType);
        dest.writeInt(mItemId);
        dest.writeInt(mListType);
        dest.writeInt(mSubthumbnail);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeLong(mQsyncLogId);
        dest.writeLong(mTransferredSize);
        dest.writeLong(mTransferTotalSize);
        dest.writeFloat(mTransferRate);
        dest.writeByte(mTeamFolderType);
        dest.writeByte((byte) (mIsLocalFile ? 1 : 0));
        dest.writeByte((byte) (mIsNew ? 1 : 0));
        dest.writeByte((byte) (mHasSubFolder ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Copies every field of fileItem into this item; a null fileItem changes nothing.
     */
    protected void fileItem(FileItem fileItem) {
        if (fileItem == null) {
            return;
        }
        mName = fileItem.mName;
        mExtension = fileItem.mExtension;
        mType = fileItem.mType;
        mSize = fileItem.mSize;
        mTime = fileItem.mTime;
        mPath = fileItem.mPath;
        mTargetPath = fileItem.mTargetPath;
        mDownloadDestPath = fileItem.mDownloadDestPath;
        mDisplayPath = fileItem.mDisplayPath;
        mSearchPath = fileItem.mSearchPath;
        mOriginalPath = fileItem.mOriginalPath;
        mFolderPath = fileItem.mFolderPath;
        mHttpPath = fileItem.mHttpPath;
        mWebDavPath = fileItem.mWebDavPath;
        mTitle = fileItem.mTitle;
        mDuration = fileItem.mDuration;
        mServerUniqueId = fileItem.mServerUniqueId;
        mServerName = fileItem.mServerName;
        mInsertTime = fileItem.mInsertTime;
        mCompleteTime = fileItem.mCompleteTime;
        mLocalLastModifyTime = fileItem.mLocalLastModifyTime;
        mNewLocalPath = fileItem.mNewLocalPath;
        mNewRemotePath = fileItem.mNewRemotePath;
        mActionTodo = fileItem.mActionTodo;
        mDid = fileItem.mDid;
        mOriginalSize = fileItem.mOriginalSize;
        mSupportRealTimeTranscoding = fileItem.mSupportRealTimeTranscoding;
        mVideoTranscoded240P = fileItem.mVideoTranscoded240P;
        mVideoTranscoded360P = fileItem.mVideoTranscoded360P;
        mVideoTranscoded480P = fileItem.mVideoTranscoded480P;
        mVideoTranscoded720P = fileItem.mVideoTranscoded720P;
        mVideoTranscoded1080P = fileItem.mVideoTranscoded1080P;
        mTransferStatus = fileItem.mTransferStatus;
        mProgress = fileItem.mProgress;
        mActionType = fileItem.mActionType;
        mItemId = fileItem.mItemId;
        mListType = fileItem.mListType;
        mSubthumbnail = fileItem.mSubthumbnail;
        mWidth = fileItem.mWidth;
        mHeight = fileItem.mHeight;
        mQsyncLogId = fileItem.mQsyncLogId;
        mTransferredSize = fileItem.mTransferredSize;
        mTransferTotalSize = fileItem.mTransferTotalSize;
        mTransferRate = fileItem.mTransferRate;
        mTeamFolderType = fileItem.mTeamFolderType;
        mIsLocalFile = fileItem.mIsLocalFile;
        mIsNew = fileItem.mIsNew;
        mHasSubFolder = fileItem.mHasSubFolder;
        mThumbnail = fileItem.mThumbnail;
    }

    /**
     * An item for a path pair, either side may be empty. Each path is split into its folder and
     * name: "/share/a/b.txt" gives the folder "/share/a/" and the name "b.txt", and a folder
     * "/share/a/c/" gives "/share/a/" and "c". For a file, a path ending with "/" is already the
     * folder (callers pass the remote folder of a local file). The name comes from the local path
     * when there is one, else from the remote path. A non-empty local path marks a local file. A
     * local folder without a NAS side is the folder itself ("/sd/a/c/" and ""), as the sync
     * engine's folder observers take it.
     */
    public static FileItem newFileItem(boolean isFolder, String localPath, String remotePath) {
        String local = emptyIfNull(localPath);
        String remote = emptyIfNull(remotePath);
        FileItem item = new FileItem();
        item.mType = isFolder ? FOLDER_TYPE : "";
        if (!local.isEmpty()) {
            boolean itself = isFolder && remote.isEmpty();
            item.mDownloadDestPath = itself ? trimEndSlash(local) + "/" : folderOf(isFolder, local);
            item.mName = itself ? "" : nameOf(isFolder, local);
        }
        if (!remote.isEmpty()) {
            item.mTargetPath = folderOf(isFolder, remote);
            if (local.isEmpty()) {
                item.mName = nameOf(isFolder, remote);
            }
        }
        item.mExtension = isFolder ? "" : FilenameUtils.getExtension(item.mName);
        item.mIsLocalFile = !local.isEmpty();
        return item;
    }

    /**
     * A local item for the file: its name, parent folder (as path and, with "/", as destination),
     * size and modify time in milliseconds. Null when the file does not exist.
     */
    public static FileItem valueOf(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        FileItem item = new FileItem();
        boolean isFolder = file.isDirectory();
        String parent = emptyIfNull(file.getParent());
        item.mName = file.getName();
        item.mType = isFolder ? FOLDER_TYPE : "";
        item.mExtension = isFolder ? "" : FilenameUtils.getExtension(file.getName());
        item.mPath = parent;
        item.mDownloadDestPath = parent.endsWith("/") ? parent : parent + "/";
        item.mSize = isFolder ? "0" : String.valueOf(file.length());
        item.mTime = String.valueOf(file.lastModified());
        item.mLocalLastModifyTime = item.mTime;
        item.mIsLocalFile = true;
        return item;
    }

    /**
     * The folder part of path, ending with "/"; path itself when a file's path ends with "/".
     */
    private static String folderOf(boolean isFolder, String path) {
        if (!isFolder && path.endsWith("/")) {
            return path;
        }
        String trimmed = trimEndSlash(path);
        int index = trimmed.lastIndexOf('/');
        return index < 0 ? "" : trimmed.substring(0, index + 1);
    }

    /**
     * The last segment of path without "/"; empty when a file's path ends with "/".
     */
    private static String nameOf(boolean isFolder, String path) {
        if (!isFolder && path.endsWith("/")) {
            return "";
        }
        String trimmed = trimEndSlash(path);
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    private static String trimEndSlash(String path) {
        String trimmed = path;
        while (trimmed.length() > 1 && trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed.equals("/") ? "" : trimmed;
    }

    /**
     * folder + name, with a trailing "/" for a folder; folder alone when the name is empty.
     */
    private String joinPath(String folder) {
        String dir = emptyIfNull(folder);
        if (mName == null || mName.isEmpty()) {
            return dir;
        }
        if (!dir.isEmpty() && !dir.endsWith("/")) {
            dir += "/";
        }
        return dir + mName + (isFolderType() ? "/" : "");
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    public boolean isFolderType() {
        return mType != null && mType.startsWith(FOLDER_TYPE);
    }

    /**
     * Full NAS path: target path plus name, ending with "/" for a folder.
     */
    public String getRemotePath() {
        return joinPath(mTargetPath);
    }

    /**
     * Full local path: download destination plus name, ending with "/" for a folder.
     */
    public String getLocalPath() {
        return joinPath(mDownloadDestPath);
    }

    public void setTargetPathAndDisplayPath(String targetPath, String displayPath) {
        mTargetPath = targetPath;
        mDisplayPath = displayPath;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getExtension() {
        return mExtension;
    }

    public void setExtension(String extension) {
        mExtension = extension;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getSize() {
        return mSize;
    }

    public void setSize(String size) {
        mSize = size;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String time) {
        mTime = time;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getTargetPath() {
        return mTargetPath;
    }

    public void setTargetPath(String targetPath) {
        mTargetPath = targetPath;
    }

    public String getDownloadDestPath() {
        return mDownloadDestPath;
    }

    public void setDownloadDestPath(String downloadDestPath) {
        mDownloadDestPath = downloadDestPath;
    }

    public String getDisplayPath() {
        return mDisplayPath;
    }

    public String getSearchPath() {
        return mSearchPath;
    }

    public void setSearchPath(String searchPath) {
        mSearchPath = searchPath;
    }

    public String getOriginalPath() {
        return mOriginalPath;
    }

    public void setOriginalPath(String originalPath) {
        mOriginalPath = originalPath;
    }

    public String getFolderPath() {
        return mFolderPath;
    }

    public void setFolderPath(String folderPath) {
        mFolderPath = folderPath;
    }

    public String getHttpPath() {
        return mHttpPath;
    }

    public void setHttpPath(String httpPath) {
        mHttpPath = httpPath;
    }

    public String getWebDavPath() {
        return mWebDavPath;
    }

    public void setWebDavPath(String webDavPath) {
        mWebDavPath = webDavPath;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        mDuration = duration;
    }

    public String getServerUniqueId() {
        return mServerUniqueId;
    }

    public void setServerUniqueId(String serverUniqueId) {
        mServerUniqueId = serverUniqueId;
    }

    public String getServerName() {
        return mServerName;
    }

    public void setServerName(String serverName) {
        mServerName = serverName;
    }

    public String getInsertTime() {
        return mInsertTime;
    }

    public void setInsertTime(String insertTime) {
        mInsertTime = insertTime;
    }

    public String getCompleteTime() {
        return mCompleteTime;
    }

    public void setCompleteTime(String completeTime) {
        mCompleteTime = completeTime;
    }

    public String getLocalLastModifyTime() {
        return mLocalLastModifyTime;
    }

    public void setLocalLastModifyTime(String localLastModifyTime) {
        mLocalLastModifyTime = localLastModifyTime;
    }

    public String getNewLocalPath() {
        return mNewLocalPath;
    }

    public void setNewLocalPath(String newLocalPath) {
        mNewLocalPath = newLocalPath;
    }

    public String getNewRemotePath() {
        return mNewRemotePath;
    }

    public void setNewRemotePath(String newRemotePath) {
        mNewRemotePath = newRemotePath;
    }

    public String getActionTodo() {
        return mActionTodo;
    }

    public void setActionTodo(String actionTodo) {
        mActionTodo = actionTodo;
    }

    public String getDid() {
        return mDid;
    }

    public void setDid(String did) {
        mDid = did;
    }

    public void setOriginalSize(String originalSize) {
        mOriginalSize = originalSize;
    }

    public String getSupportRealTimeTranscoding() {
        return mSupportRealTimeTranscoding;
    }

    public void setSupportRealTimeTranscoding(String supportRealTimeTranscoding) {
        mSupportRealTimeTranscoding = supportRealTimeTranscoding;
    }

    public String getVideoTranscoded240P() {
        return mVideoTranscoded240P;
    }

    public void setVideoTranscoded240P(String videoTranscoded240P) {
        mVideoTranscoded240P = videoTranscoded240P;
    }

    public String getVideoTranscoded360P() {
        return mVideoTranscoded360P;
    }

    public void setVideoTranscoded360P(String videoTranscoded360P) {
        mVideoTranscoded360P = videoTranscoded360P;
    }

    public String getVideoTranscoded480P() {
        return mVideoTranscoded480P;
    }

    public void setVideoTranscoded480P(String videoTranscoded480P) {
        mVideoTranscoded480P = videoTranscoded480P;
    }

    public String getVideoTranscoded720P() {
        return mVideoTranscoded720P;
    }

    public void setVideoTranscoded720P(String videoTranscoded720P) {
        mVideoTranscoded720P = videoTranscoded720P;
    }

    public String getVideoTranscoded1080P() {
        return mVideoTranscoded1080P;
    }

    public void setVideoTranscoded1080P(String videoTranscoded1080P) {
        mVideoTranscoded1080P = videoTranscoded1080P;
    }

    public int getTransferStatus() {
        return mTransferStatus;
    }

    public void setTransferStatus(int transferStatus) {
        mTransferStatus = transferStatus;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    public int getActionType() {
        return mActionType;
    }

    public void setActionType(int actionType) {
        mActionType = actionType;
    }

    public int getItemId() {
        return mItemId;
    }

    public void setItemId(int itemId) {
        mItemId = itemId;
    }

    public int getListType() {
        return mListType;
    }

    public void setListType(int listType) {
        mListType = listType;
    }

    public int getSubthumbnail() {
        return mSubthumbnail;
    }

    public void setSubthumbnail(int subthumbnail) {
        mSubthumbnail = subthumbnail;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public long getQsyncLogId() {
        return mQsyncLogId;
    }

    public void setQsyncLogId(long qsyncLogId) {
        mQsyncLogId = qsyncLogId;
    }

    public long getTransferredSize() {
        return mTransferredSize;
    }

    public void setTransferredSize(long transferredSize) {
        mTransferredSize = transferredSize;
    }

    public long getTransferTotalSize() {
        return mTransferTotalSize;
    }

    public void setTransferTotalSize(long transferTotalSize) {
        mTransferTotalSize = transferTotalSize;
    }

    public float getTransferRate() {
        return mTransferRate;
    }

    public void setTransferRate(float transferRate) {
        mTransferRate = transferRate;
    }

    public byte getTeamFolderType() {
        return mTeamFolderType;
    }

    public void setTeamFolderType(byte teamFolderType) {
        mTeamFolderType = teamFolderType;
    }

    public boolean isLocalFile() {
        return mIsLocalFile;
    }

    public void setLocalFile(boolean isLocalFile) {
        mIsLocalFile = isLocalFile;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public void setNew(boolean isNew) {
        mIsNew = isNew;
    }

    public void setHasSubFolder(boolean hasSubFolder) {
        mHasSubFolder = hasSubFolder;
    }

    public Bitmap getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        mThumbnail = thumbnail;
    }
}
