// Stand-in for the Play in-app update library: an install state with its status code.
package com.google.android.play.core.install;

public class InstallState {
    private final int status;

    public InstallState(int status) {
        this.status = status;
    }

    public int c() {
        return status;
    }
}
