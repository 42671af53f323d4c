/*
 * Names each client file system operation with the tag string its toString returns, such as
 * op=readdir for READDIR; operations label their latency measurements with this tag.
 */
package com.peldavik.client;

enum FsOperation {

        MKVOL("op=mkvol"),
        RMVOL("op=rmvol"),
        RMDIR("op=rmdir"),
        MKDIR("op=mkdir"),
        MKDIRS("op=mkdirs"),
        CHOWN("op=chown"),
        STAT("op=stat"),
        MOVE("op=move"),
        LINK("op=link"),
        UNLINK("op=unlink"),
        SYMLINK("op=symlink"),
        OPEN("op=open"),
        DELETE("op=delete"),
        GET_XATTR("op=get_xattr"),
        SET_XATTR("op=set_xattr"),
        CLOSE("op=close"),
        READ("op=read"),
        WRITE("op=write"),
        FSYNC("op=fsync"),
        READDIR("op=readdir"),
        GET_ACL("op=get_acl"),
        SET_ACL("op=set_acl");

        /**
         * The tag handed out by toString, fixed for each constant when it is constructed.
         */
        private final String operation;

        FsOperation(String op) {
            operation = op;
        }

        @Override
        public String toString() {
            return operation;
        }
}
