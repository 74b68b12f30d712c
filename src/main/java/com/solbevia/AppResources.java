/*
 * Holds int constants grouped into nested classes by resource kind: view IDs, layouts, strings,
 * one style and one XML resource. The outer class and each group have private constructors, so the
 * values are reached only through static field access and no instance is ever made.
 */
package com.solbevia;

public final class AppResources {
    /**
     * The private constructor stops instantiation, so the class works only as a namespace.
     */
    private AppResources() {}

    /**
     * Named for views: buttons, status labels, the command input, terminal output and its scroll
     * view, and the name, address and RSSI fields of a device row.
     */
    public static final class id {
        /**
         * The fields are public static but not final, so any code can reassign them at runtime.
         * They are not compile-time constants, so they cannot serve as switch case labels, and a
         * reader always sees the current stored value.
         */
        public static int bridgeButton = 2131230808;
        public static int bridgeStatus = 2131230809;
        public static int commandInput = 2131230828;
        public static int connectionStatus = 2131230831;
        public static int deviceAddress = 2131230854;
        public static int deviceList = 2131230855;
        public static int deviceName = 2131230856;
        public static int deviceRssi = 2131230857;
        public static int disconnectButton = 2131230864;
        public static int discoverableButton = 2131230865;
        public static int outputScroll = 2131231034;
        public static int phoneBluetoothName = 2131231047;
        public static int refreshButton = 2131231058;
        public static int scanStatus = 2131231071;
        public static int sendButton = 2131231091;
        public static int stopBridgeButton = 2131231121;
        public static int terminalOutput = 2131231139;
        public static int title = 2131231157;

        private id() {}
    }

    /**
     * item_device is named for a single list row, while the other three are named for whole
     * screens.
     */
    public static final class layout {
        public static int activity_bridge = 2131427356;
        public static int activity_scan = 2131427357;
        public static int activity_terminal = 2131427358;
        public static int item_device = 2131427377;

        private layout() {}
    }

    /**
     * Named for scan, connection, GATT, bridge, notification and error texts, along with button
     * labels and hints.
     */
    public static final class string {
        public static int app_name = 2131623964;
        public static int ble_not_supported = 2131623966;
        public static int bluetooth_disabled = 2131623967;
        public static int bluetooth_unavailable = 2131623968;
        public static int bond_failed = 2131623969;
        public static int bonding = 2131623970;
        public static int bridge_active = 2131623977;
        public static int bridge_ble_connecting = 2131623978;
        public static int bridge_ble_reconnecting = 2131623979;
        public static int bridge_channel_name = 2131623980;
        public static int bridge_client_connected = 2131623981;
        public static int bridge_client_disconnected = 2131623982;
        public static int bridge_instructions = 2131623983;
        public static int bridge_mode_title = 2131623984;
        public static int bridge_notification_active = 2131623985;
        public static int bridge_notification_starting = 2131623986;
        public static int bridge_notification_title = 2131623987;
        public static int bridge_spp_listening = 2131623988;
        public static int bridge_starting = 2131623989;
        public static int bridge_stopped = 2131623990;
        public static int characteristic_not_found = 2131624001;
        public static int command_hint = 2131624003;
        public static int connect_permission_missing = 2131624004;
        public static int connected = 2131624005;
        public static int connected_message = 2131624006;
        public static int connecting = 2131624007;
        public static int disconnect = 2131624008;
        public static int disconnected = 2131624009;
        public static int disconnected_message = 2131624010;
        public static int error_line = 2131624013;
        public static int gatt_error = 2131624017;
        public static int gatt_write_error = 2131624018;
        public static int invalid_device_address = 2131624021;
        public static int make_discoverable = 2131624039;
        public static int no_saved_device = 2131624124;
        public static int not_connected = 2131624125;
        public static int notification_descriptor_not_found = 2131624126;
        public static int notifications_failed = 2131624127;
        public static int permissions_missing = 2131624133;
        public static int permissions_required = 2131624134;
        public static int phone_bluetooth_name = 2131624135;
        public static int refresh = 2131624136;
        public static int rssi_value = 2131624137;
        public static int scan_failed = 2131624138;
        public static int scan_ready = 2131624139;
        public static int scan_title = 2131624140;
        public static int scan_unavailable = 2131624141;
        public static int scanning = 2131624142;
        public static int send = 2131624147;
        public static int service_discovery_failed = 2131624148;
        public static int spp_server_error = 2131624151;
        public static int start_bridge = 2131624152;
        public static int stop_bridge = 2131624154;
        public static int tcp_client_connected = 2131624155;
        public static int tcp_listening = 2131624156;
        public static int unknown_device = 2131624157;
        public static int write_failed = 2131624158;

        private string() {}
    }

    /**
     * A single entry, the app theme.
     */
    public static final class style {
        public static int Theme_SolbeVia = 2131690017;

        private style() {}
    }

    /**
     * A single entry, named network_security_config.
     */
    public static final class xml {
        public static int network_security_config = 2131820544;

        private xml() {}
    }
}
