/*
 * Picks a drawable resource id to show as a file's type icon, and decides whether a file counts as
 * photo, audio or video media. The icon lookup first matches a fixed set of document extensions.
 * After that it uses the file's type string when there is one, or the CommonResource extension
 * lookup tables when there is not, and ends at an unknown-file icon. The media check uses the same
 * split between type and extension, and the FileItem overloads and alias methods all lead into
 * these two paths.
 */
package com.zendavel.qsyncpro.common.util;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.datastruct.FileItem;

import org.apache.commons.io.FilenameUtils;

public class MultiIconUtil {
    /**
     * Folder icon ids kept as public static fields that are not final. getIconResIdByExtension
     * returns the folder drawable directly and does not read ICON_FOLDER.
     */
    public static int ICON_FOLDER = R.drawable.qbu_ic_filetype_folder;
    public static int ICON_FOLDER_QSYNC = R.drawable.qbu_ic_filetype_qsyncfolder;
    public static int ICON_FOLDER_QSYNC_TEAM_FOLDER = R.drawable.qbu_ic_filetype_teamfolders;

    /**
     * A null item counts as not media. The extension is taken from the file name by FilenameUtils,
     * which returns an empty string for a name with no dot.
     */
    public static boolean isMultiMediaType(FileItem fileItem) {
        if (fileItem == null) {
            return false;
        }
        String extensionName = FilenameUtils.getExtension(fileItem.getName());
        String type = fileItem.getType();
        return isMultiMediaType(extensionName, type);
    }

    /**
     * With a null or empty type, the lowercased extension is looked up in the photo, audio and
     * video tables, and any non-null entry means media; for example "MOV" is checked as "mov".
     * Otherwise the type must exactly equal the photo, audio, music or video constant.
     * extensionName must be non-null when the type is empty.
     */
    public static boolean isMultiMediaType(String extensionName, String type) {
        if (type == null || type.equals("")) {
            if (CommonResource.PHOTO_TYPE_LIST.get(extensionName.toLowerCase()) != null)
                return true;
            if (CommonResource.AUDIO_TYPE_LIST.get(extensionName.toLowerCase()) != null)
                return true;
            if (CommonResource.VIDEO_TYPE_LIST.get(extensionName.toLowerCase()) != null)
                return true;
        } else {
            if (type.equals(CommonResource.PHOTO_TYPE))
                return true;
            if (type.equals(CommonResource.AUDIO_TYPE))
                return true;
            if (type.equals(CommonResource.MUSIC_TYPE))
                return true;
            if (type.equals(CommonResource.VIDEO_TYPE))
                return true;
        }
        return false;
    }

    /**
     * Uses the item's own extension, lowercased, instead of parsing the name, so both the item and
     * its extension must be non-null.
     */
    public static int getIconResIdByFileItem(FileItem fileItem) {
        return (getIconResIdByExtension(fileItem.getExtension().toLowerCase(), fileItem.getType()));
    }

    /**
     * The order of the checks decides the result. The fixed document extensions are tested before
     * the type, so "pdf" with a photo type still gets the PDF icon. Each check lowercases the
     * extension itself.
     */
    public static int getIconResIdByExtension(String extensionName, String type) {
        if (extensionName.toLowerCase().equals("doc") || extensionName.toLowerCase().equals("docx")) {
            return R.drawable.qbu_ic_filetype_word;
        }
        if (extensionName.toLowerCase().equals("xls") || extensionName.toLowerCase().equals("xlsx")) {
            return R.drawable.qbu_ic_filetype_excel;
        }
        if (extensionName.toLowerCase().equals("pdf")) {
            return R.drawable.qbu_ic_filetype_pdf;
        }
        if (extensionName.toLowerCase().equals("ppt") || extensionName.toLowerCase().equals("pptx")) {
            return R.drawable.qbu_ic_filetype_ppt;
        }
        if (extensionName.toLowerCase().equals("html")) {
            return R.drawable.qbu_ic_filetype_html;
        }
        if (extensionName.toLowerCase().equals("txt")) {
            return R.drawable.qbu_ic_filetype_text;
        }
        if (extensionName.toLowerCase().equals("iso")) {
            return R.drawable.qbu_ic_filetype_iso;
        }
        if (extensionName.toLowerCase().equals("rtf")) {
            return R.drawable.qbu_ic_filetype_rtf;
        }
        if (extensionName.toLowerCase().equals("swf")) {
            return R.drawable.qbu_ic_filetype_swf;
        }
        // Without a type, the extension tables decide, in the order image, audio, video, archive,
        // subtitle. The subtitle table is queried with the extension exactly as passed, so a hit
        // there depends on its case.
        if (type == null || type.equals("")) {
            if (CommonResource.PHOTO_TYPE_LIST.get(extensionName.toLowerCase()) != null)
                return R.drawable.qbu_ic_filetype_image;
            if (CommonResource.AUDIO_TYPE_LIST.get(extensionName.toLowerCase()) != null)
                return R.drawable.qbu_ic_filetype_audio;
            if (CommonResource.VIDEO_TYPE_LIST.get(extensionName.toLowerCase()) != null)
                return R.drawable.qbu_ic_filetype_video;
            if (CommonResource.ARCHIVE_TYPE_LIST.get(extensionName.toLowerCase()) != null)
                return R.drawable.qbu_ic_filetype_zip;
            if (CommonResource.SUBTITLE_TYPE_LIST.get(extensionName) != null)
                return R.drawable.ico_file_subtitle;
        } else {
            // With a type, this uses substring containment, unlike the exact equality in
            // isMultiMediaType. The first constant found wins, in the order photo, audio, music,
            // video, folder, archive, subtitle.
            if (type.contains(CommonResource.PHOTO_TYPE))
                return R.drawable.qbu_ic_filetype_image;
            if (type.contains(CommonResource.AUDIO_TYPE))
                return R.drawable.qbu_ic_filetype_audio;
            if (type.contains(CommonResource.MUSIC_TYPE))
                return R.drawable.qbu_ic_filetype_audio;
            if (type.contains(CommonResource.VIDEO_TYPE))
                return R.drawable.qbu_ic_filetype_video;
            if (type.contains(CommonResource.FOLDER_TYPE))
                return R.drawable.qbu_ic_filetype_folder;
            if (type.contains(CommonResource.ARCHIVE_TYPE))
                return R.drawable.qbu_ic_filetype_zip;
            if (type.contains(CommonResource.SUBTITLE_TYPE))
                return R.drawable.ico_file_subtitle;
        }
        // Reached when no fixed extension, table entry or type constant matched, including a
        // non-empty type that contains none of the constants.
        return R.drawable.qbu_ic_filetype_unknow;
    }

    /**
     * Passes a null type, so only the fixed extensions and the lookup tables decide.
     */
    static public int iconFilterByExtension(String extensionName){
        return getIconResIdByExtension(extensionName, null);
    }

    /**
     * This method and the next three have identical bodies, and each delegates to
     * getIconResIdByFileItem.
     */
    static public int iconLargefilter(FileItem fileItem) {
        return getIconResIdByFileItem(fileItem);
    }

    static public int iconfilter(FileItem fileItem){
        return getIconResIdByFileItem(fileItem);
    }

    static public int getIconFilterResId(FileItem fileItem){
        return getIconResIdByFileItem(fileItem);
    }

    static public int getIconFilterDrawableResId(FileItem fileItem){
        return getIconResIdByFileItem(fileItem);
    }

    static public int iconFilterByExtension(String extensionName, String type){ return getIconResIdByExtension(extensionName, type); }
}
