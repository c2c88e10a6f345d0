package com.lanmetro.common.library.datastruct;

/**
 * The library's file entry type. The transfer row view only keeps it as its data tag and hands
 * it back to the listeners, so it carries no fields of its own.
 */
public class QCL_FileItem {
}
