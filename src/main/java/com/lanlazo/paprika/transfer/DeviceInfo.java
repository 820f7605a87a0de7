/*
 * Holds a peer device's profile and device fields, which can be filled directly, copied from
 * another instance, or read from a JSON object that may also download the profile image. Every
 * constructor except the empty one funnels through assign, and equals compares all seven fields,
 * the image by content.
 */
package com.lanlazo.paprika.transfer;

import com.lanlazo.paprika.transfer.storage.ImageDownloader;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

public class DeviceInfo {
    private String profileName;
    private byte[] profileImage;
    private String profileImageUrl;
    private String deviceName;
    private String deviceId;
    private String osType;
    private boolean hasPushId;

    public DeviceInfo() {
    }

    public DeviceInfo(String profileName, byte[] profileImage, String profileImageUrl, String deviceName, String deviceId, String osType, boolean hasPushId) {
        assign(profileName, profileImage, profileImageUrl, deviceName, deviceId, osType, hasPushId);
    }

    /**
     * Copies field by field, and the profileImage array reference is shared with the source rather
     * than cloned, so changing its bytes affects both objects.
     */
    public DeviceInfo(DeviceInfo o) {
        assign(o.profileName, o.profileImage, o.profileImageUrl, o.deviceName, o.deviceId, o.osType, o.hasPushId);
    }

    /**
     * Missing keys become null, or false for has_pushid. The image is fetched only when
     * downloadImage is true and profile_url is present; a failed fetch leaves profileImage null
     * while profileImageUrl is still kept.
     */
    public DeviceInfo(JSONObject obj, boolean downloadImage) {
        String imageUrl = obj.optString("profile_url", null);
        byte[] imageData = null;
        if (downloadImage && imageUrl != null) {
            try {
                imageData = ImageDownloader.getBytes(new URL(imageUrl));
            } catch (IOException ignored) {
            }
        }
        assign(obj.optString("profile_name", null), imageData, imageUrl,
                obj.optString("device_name", null), obj.optString("device_id", null),
                obj.optString("os_type", null), obj.optBoolean("has_pushid", false));
    }

    private void assign(String profileName, byte[] profileImage, String profileImageUrl, String deviceName, String deviceId, String osType, boolean hasPushId) {
        this.profileName = profileName;
        this.profileImage = profileImage;
        this.profileImageUrl = profileImageUrl;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        this.osType = osType;
        this.hasPushId = hasPushId;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails instanceof and returns false, and subclasses of DeviceInfo pass
        // the check.
        if (!(o instanceof DeviceInfo)) return false;
        DeviceInfo obj = (DeviceInfo) o;
        return Objects.equals(profileName, obj.profileName) && Arrays.equals(profileImage, obj.profileImage) &&
                Objects.equals(profileImageUrl, obj.profileImageUrl) && Objects.equals(deviceName, obj.deviceName) &&
                Objects.equals(deviceId, obj.deviceId) && Objects.equals(osType, obj.osType) && hasPushId == obj.hasPushId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getOSType() {
        return osType;
    }

    /**
     * Returns the stored array itself, so callers see and can change this object's bytes.
     */
    public byte[] getProfileImage() {
        return profileImage;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public String getProfileName() {
        return profileName;
    }

    public boolean hasPushId() {
        return hasPushId;
    }
}
