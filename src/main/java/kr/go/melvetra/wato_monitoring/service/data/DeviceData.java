/*
 * Holds the device identifier in a public field, empty until assigned.
 */
package kr.go.melvetra.wato_monitoring.service.data;

public class DeviceData {
    public String device_uuid = "";
}
