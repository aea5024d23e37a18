/* Stand-in for the workflow platform (see README): a storage device of the archive (pm_devices): a folder
 * and how much space it has left for directories. */
package com.valdador.pwfl.archive;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "pm_devices")
public class Device {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name = "devicename")
    private String deviceName;
    @Column(name = "devicepath")
    private String devicePath;
    @Column(name = "devicefreespace")
    private long deviceFreeSpace;

    public Long getId() {
        return id;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** The device's folder, ending in a separator. */
    public String getDevicePath() {
        return devicePath;
    }

    public long getDeviceFreeSpace() {
        return deviceFreeSpace;
    }

    public void setDeviceFreeSpace(long deviceFreeSpace) {
        this.deviceFreeSpace = deviceFreeSpace;
    }
}
