/*
 * Nested marker annotations; only CGI has an element, a required version string.
 */
package com.zendavel.qsyncpro;

public @interface QsyncAnnotation {
    @interface non_UiThread{};
    @interface Emptyable{};
    @interface MustDir{};
    @interface MustPath{};
    @interface FolderSyncOnly{};
    @interface CGI{
        String version();//required
    }
}
