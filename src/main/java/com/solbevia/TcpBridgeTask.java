/*
 * Runs one static TcpBridgeService routine on whatever thread executes it. Action 0 calls
 * runReconnect, and any other value calls runTcpServer, each given the stored service.
 */
package com.solbevia;

public final class TcpBridgeTask implements Runnable {
    public final int action;
    public final TcpBridgeService service;

    public TcpBridgeTask(TcpBridgeService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                TcpBridgeService.runReconnect(this.service);
                return;
            }
            // Every action other than 0, whether negative or large, starts the TCP server.
            default: {
                TcpBridgeService.runTcpServer(this.service);
                return;
            }
        }
    }
}
