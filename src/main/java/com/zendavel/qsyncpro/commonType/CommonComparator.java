/*
 * Supplies Comparator implementations for sorting file lists by type, size, time or name, one set
 * for local IconifiedText entries and one for remote FileItem entries. Each builds a Guava
 * ComparisonChain, which stops at the first key that differs. The direction given to a constructor
 * is handed to NaturalOrderComparator for the primary key only. Ties on that key are broken by
 * name through NaturalOrderComparator(0), so the tiebreak order stays fixed whichever direction is
 * chosen. The remote comparators first put folders ahead of files with compareTrueFirst, and that
 * step ignores the direction.
 */
package com.zendavel.qsyncpro.commonType;

import com.google.common.collect.ComparisonChain;
import com.zendavel.qsyncpro.common.naturalSort.NaturalOrderComparator;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;

import java.util.Comparator;

import org.apache.commons.io.FilenameUtils;
import org.talraren.filemanager.IconifiedText;

public final class CommonComparator {
    /**
     * Orders local entries by extension, then by base name. Example: "b.txt" and "a.jpg" are
     * decided by "txt" against "jpg"; "b.txt" and "a.txt" tie on extension and fall through to "b"
     * against "a". A name with no dot gets an empty extension from FilenameUtils.
     */
    public static class ILocalTypeComparator implements Comparator<IconifiedText>{
        /**
         * Used only for the extension key; the base-name key always passes 0.
         */
        private int mCompareDirection = 0;
        public ILocalTypeComparator(int compareDirection)
        {
            this.mCompareDirection = compareDirection;
        }
        @Override
        public int compare(IconifiedText firstDirItem, IconifiedText secondDirItem) {
            String firstDirItemExtension = FilenameUtils.getExtension(firstDirItem.getText());
            String secondDirItemExtension = FilenameUtils.getExtension(secondDirItem.getText());
            String firstDirItemFilename = FilenameUtils.getBaseName(firstDirItem.getText());
            String secondDirItemFilename = FilenameUtils.getBaseName(secondDirItem.getText());
            return ComparisonChain.start().compare(firstDirItemExtension, secondDirItemExtension
                    , new NaturalOrderComparator(mCompareDirection))
                    .compare(firstDirItemFilename,secondDirItemFilename, new NaturalOrderComparator(0)).result();
        }
    }

    /**
     * Like ILocalTypeComparator, but folders come before files, and the extension comes from
     * FileItem.getExtension rather than from the name.
     */
    public static class IRemoteTypeComparator implements Comparator<FileItem> {
        private int mCompareDirection = 0;
        public IRemoteTypeComparator(int compareDirection)
        {
            this.mCompareDirection = compareDirection;
        }
        @Override
        public int compare(FileItem firstDirItem, FileItem secondDirItem) {
            String firstDirItemExtension = firstDirItem.getExtension();
            String secondDirItemExtension = secondDirItem.getExtension();
            String firstDirItemFilename = FilenameUtils.getBaseName(firstDirItem.getName());
            String secondDirItemFilename = FilenameUtils.getBaseName(secondDirItem.getName());
            boolean isFirstDir = firstDirItem.isFolderType();
            boolean isSecondDir = secondDirItem.isFolderType();
            return ComparisonChain.start().compareTrueFirst(isFirstDir, isSecondDir)
                    .compare(firstDirItemExtension, secondDirItemExtension, new NaturalOrderComparator(mCompareDirection))
                    .compare(firstDirItemFilename,secondDirItemFilename, new NaturalOrderComparator(0)).result();
        }
    }

    /**
     * Orders local entries by the size text in getInfo, parsed as a long, then by full display
     * text.
     */
    public static class ILocalSizeComparator implements Comparator<IconifiedText>
    {
        private int mCompareDirection = 0;
        public ILocalSizeComparator(int compareDirection)
        {
            this.mCompareDirection = compareDirection;
        }
        @Override
        public int compare(IconifiedText firstDirItem, IconifiedText secondDirItem) {
            // If either entry lacks size text, the pair compares as 0; size text that is not a
            // number makes Long.parseLong throw NumberFormatException.
            if(firstDirItem.getInfo() != null && !firstDirItem.getInfo().isEmpty() && secondDirItem.getInfo() != null && !secondDirItem.getInfo().isEmpty()){
                long firstDirItemSize = Long.parseLong(firstDirItem.getInfo());
                long secondDirItemSize = Long.parseLong(secondDirItem.getInfo());
                String firstDirItemGetText = firstDirItem.getText();
                String secondDirItemGetText = secondDirItem.getText();
                return ComparisonChain.start().compare(Long.valueOf(firstDirItemSize), Long.valueOf(secondDirItemSize), new NaturalOrderComparator(mCompareDirection))
                        .compare(firstDirItemGetText, secondDirItemGetText, new NaturalOrderComparator(0)).result();
            }else
                return 0;
        }
    }

    /**
     * Orders remote items with folders first, then by size, then by name, and handles items with
     * no size in a separate branch.
     */
    public static class  IRemoteSizeComparator implements Comparator<FileItem>
    {
        private int mCompareDirection = 0;
        public  IRemoteSizeComparator(int compareDirection)
        {
            this.mCompareDirection = compareDirection;
        }
        @Override
        public int compare(FileItem firstDirItem, FileItem secondDirItem) {
            boolean isFirstDirItemSize = SyncUtils.isStringNotEmpty(firstDirItem.getSize());
            boolean isSecondDirItemSize = SyncUtils.isStringNotEmpty(secondDirItem.getSize());

            // Folders come first; within each group, items without a size come before sized
            // items and are ordered by name.
            if(!isFirstDirItemSize || !isSecondDirItemSize){
                // This branch does not use the direction, so unsized items keep the same order
                // whichever way the list is sorted.
                return ComparisonChain.start().compareTrueFirst(firstDirItem.isFolderType(), secondDirItem.isFolderType())
                        .compareFalseFirst(isFirstDirItemSize, isSecondDirItemSize)
                        .compare(firstDirItem.getName(), secondDirItem.getName(), new NaturalOrderComparator(0)).result();
            }
            // Both sizes are present here; size text that is not a number makes Long.parseLong
            // throw NumberFormatException.
            long firstDirItemSize = Long.parseLong(firstDirItem.getSize());
            long secondDirItemSize = Long.parseLong(secondDirItem.getSize());
            String firstDirItemGetName = firstDirItem.getName();
            String secondDirItemGetName = secondDirItem.getName();
            boolean isFirstDir = firstDirItem.isFolderType();
            boolean isSecondDir = secondDirItem.isFolderType();
            return ComparisonChain.start().compareTrueFirst(isFirstDir, isSecondDir).compare(Long.valueOf(firstDirItemSize), Long.valueOf(secondDirItemSize), new NaturalOrderComparator(mCompareDirection))
                    .compare(firstDirItemGetName, secondDirItemGetName, new NaturalOrderComparator(0)).result();
        }
    }

    /**
     * Times are compared as the strings getTime returns, through NaturalOrderComparator, without
     * being parsed as dates, so the order follows how those strings are written; ties go by
     * display text.
     */
    public static class  ILocalTimeComparator implements Comparator<IconifiedText>
    {
        private int mCompareDirection = 0;
        public  ILocalTimeComparator(int compareDirection)
        {
            this.mCompareDirection = compareDirection;
        }
        @Override
        public int compare(IconifiedText firstDirItem, IconifiedText secondDirItem) {
            String firstDirItemGetTime = firstDirItem.getTime();
            String secondDirItemGetTime = secondDirItem.getTime();
            String firstDirItemGetName = firstDirItem.getText();
            String secondDirItemGetName = secondDirItem.getText();
            return ComparisonChain.start().compare(firstDirItemGetTime, secondDirItemGetTime, new NaturalOrderComparator(mCompareDirection))
                    .compare(firstDirItemGetName,secondDirItemGetName,new NaturalOrderComparator(0)).result();
        }
    }

    /**
     * Remote counterpart of ILocalTimeComparator, with folders placed before files ahead of the
     * time comparison.
     */
    public static class IRemoteTimeComparator implements Comparator<FileItem> {
        private int mCompareDirection = 0;
        public IRemoteTimeComparator(int compareDirection)
        {
            this.mCompareDirection = compareDirection;
        }
        @Override
        public int compare(FileItem firstDirItem, FileItem secondDirItem) {
            String firstDirItemGetTime = firstDirItem.getTime();
            String secondDirItemGetTime = secondDirItem.getTime();
            String firstDirItemGetName = firstDirItem.getName();
            String secondDirItemGetName = secondDirItem.getName();
            boolean isFirstDir = firstDirItem.isFolderType();
            boolean isSecondDir = secondDirItem.isFolderType();
            return ComparisonChain.start().compareTrueFirst(isFirstDir, isSecondDir)
                    .compare(firstDirItemGetTime, secondDirItemGetTime, new NaturalOrderComparator(mCompareDirection))
                    .compare(firstDirItemGetName,secondDirItemGetName,new NaturalOrderComparator(0)).result();
        }
    }

    /**
     * Folders first, then names under the given direction; there is no further key, so items with
     * equal names compare as 0.
     */
    public static class IRemoteNameComparator implements Comparator<FileItem>
    {
        private int mCompareDirection = 0;
        public IRemoteNameComparator(int compareDirection)
        {
            this.mCompareDirection = compareDirection;
        }
        @Override
        public int compare(FileItem firstDirItem, FileItem secondDirItem) {
            String firstDirItemName = firstDirItem.getName();
            String secondDirItemName = secondDirItem.getName();
            boolean bFirstDir = firstDirItem.isFolderType();
            boolean bSecondDir = secondDirItem.isFolderType();
            return ComparisonChain.start().compareTrueFirst(bFirstDir, bSecondDir)
                    .compare(firstDirItemName, secondDirItemName, new NaturalOrderComparator(mCompareDirection)).result();
        }
    }
}
