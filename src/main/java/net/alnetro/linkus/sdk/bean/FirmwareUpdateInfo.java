/*
 * Serializable holder for a firmware download: FTP location and credentials, version, MD5 digest,
 * byte size and description, with file_type preset.
 */
package net.alnetro.linkus.sdk.bean;

import java.io.Serializable;

public class FirmwareUpdateInfo implements Serializable {
    private static final long serialVersionUID = 6898361603617367043L;
    public String ftp_url;
    public String ftp_user;
    public String ftp_pass;
    public String file_type = "1 Firmware Upgrade Image";
    public String version;
    public String md5;
    public long size;
    public String descript;
    
}
