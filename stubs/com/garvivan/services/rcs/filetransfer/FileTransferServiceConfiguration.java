// Stand-in of the RCS service client API: the file transfer provisioning and settings, kept in
// the stand-in's provisioning (see RcsServiceControl).
package com.garvivan.services.rcs.filetransfer;

import android.content.SharedPreferences;

public class FileTransferServiceConfiguration {

    public enum ImageResizeOption {
        NEVER_RESIZE, ALWAYS_ASK, ALWAYS_RESIZE;

        public int toInt() {
            return ordinal();
        }
    }

    /**
     * The settings a client may change in the service.
     */
    public interface IFtServiceConfig {

        void setAutoAccept(boolean enable);

        void setImageResizeOption(int option);
    }

    private final SharedPreferences mProvisioning;

    public final IFtServiceConfig mIFtServiceConfig = new IFtServiceConfig() {
        @Override
        public void setAutoAccept(boolean enable) {
            if (!isAutoAcceptModeChangeable()) {
                throw new UnsupportedOperationException("Auto accept is set by the provisioning");
            }
            mProvisioning.edit().putBoolean("ft_auto_accept", enable).apply();
        }

        @Override
        public void setImageResizeOption(int option) {
            mProvisioning.edit().putInt("ft_image_resize_option", option).apply();
        }
    };

    FileTransferServiceConfiguration(SharedPreferences provisioning) {
        mProvisioning = provisioning;
    }

    public long getMaxSize() {
        return mProvisioning.getLong("ft_max_size", 0);
    }

    public long getWarnSize() {
        return mProvisioning.getLong("ft_warn_size", 0);
    }

    public boolean isAutoAcceptModeChangeable() {
        return mProvisioning.getBoolean("ft_auto_accept_mode_changeable", false);
    }

    public ImageResizeOption getImageResizeOption() {
        return ImageResizeOption.values()[mProvisioning.getInt("ft_image_resize_option", 0)];
    }
}
