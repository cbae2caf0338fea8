/*
 * Maps a file name to its extension and an extension to a coarse type label, both
 * case-insensitively.
 */
package com.telnotia.byteChat.file;

import java.util.Locale;

public class FileTypeUtil {

    /** The lower-case extension after the last dot, or "" when there is none. */
    public static String filenameToExt(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // No dot, or a trailing dot as in "notes.", gives ""; "a.tar.gz" gives "gz", and ".bashrc"
        // gives "bashrc".
        if (dot < 0 || dot == fileName.length() - 1) return "";
        return fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** "Image", "Video", "Audio", "Document", "Archive" or "File". */
    public static String extensionToType(String ext) {
        // Lower-casing first lets "JPG" match "jpg", and "" or any unlisted extension falls to
        // "File".
        switch (ext.toLowerCase(Locale.ROOT)) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp": case "heic":
                return "Image";
            case "mp4": case "mkv": case "webm": case "3gp": case "mov": case "avi":
                return "Video";
            case "mp3": case "m4a": case "aac": case "wav": case "ogg": case "opus": case "amr": case "flac":
                return "Audio";
            case "pdf": case "txt": case "doc": case "docx": case "xls": case "xlsx": case "ppt": case "pptx": case "odt":
                return "Document";
            case "zip": case "rar": case "7z": case "tar": case "gz":
                return "Archive";
            default:
                return "File";
        }
    }
}
