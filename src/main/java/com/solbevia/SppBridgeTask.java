/*
 * Runs one static SppBridgeService routine on whatever thread executes it. Action 0 calls
 * runAcceptClients, and any other value calls runConnectBle, each given the stored service.
 */
package com.solbevia;

public final class SppBridgeTask implements Runnable {
    public final int action;
    public final SppBridgeService service;

    public SppBridgeTask(SppBridgeService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                SppBridgeService.runAcceptClients(this.service);
                return;
            }
            // Every action other than 0, whether negative or large, ends up here.
            default: {
                SppBridgeService.runConnectBle(this.service);
                return;
            }
        }
    }
}
