package com.zendavel.qsyncpro.operation;

/**
 * The input of an OperationAsyncTask beside its action code. The syncing-folder list needs no
 * input, so a built parameter carries nothing yet; it is made through the Builder so that an
 * operation that needs input adds it there.
 */
public class OperationTaskParam {

    private OperationTaskParam() {
    }

    public static class Builder {

        public OperationTaskParam build() {
            return new OperationTaskParam();
        }
    }
}
