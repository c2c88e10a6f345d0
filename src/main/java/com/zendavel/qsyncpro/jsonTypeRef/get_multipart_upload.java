package com.zendavel.qsyncpro.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the multipart upload (cgi-bin/qsync/upload.php): {"status":n,"files":[{"status":n}]},
 * one files entry per uploaded file in upload order. 1 is OK, -1 the file exists already, 3 an
 * authentication failure, 4 no permission, 12 an invalid path.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public final class get_multipart_upload {

    private int status = 0;
    private List<files> files = new ArrayList<>();

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Empty, not null, when the key is absent.
     */
    public List<files> getFiles() {
        return files == null ? new ArrayList<files>() : files;
    }

    public void setFiles(List<files> files) {
        this.files = files;
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static final class files {
        private int status = 0;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
