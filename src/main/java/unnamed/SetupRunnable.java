/*
 * When run, calls SetupHost.runSetup on the stored host and writes the result back into that
 * host's setupResult field.
 */
package unnamed;

public final class SetupRunnable implements Runnable {
    public final SetupHost target;

    public SetupRunnable(SetupHost host) {
        this.target = host;
    }

    @Override
    public final void run() {
        SetupHost host = this.target;
        host.setupResult = SetupHost.runSetup(host);
    }
}
