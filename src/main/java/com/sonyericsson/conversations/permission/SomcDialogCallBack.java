package com.sonyericsson.conversations.permission;

/**
 * Implemented by the activities hosting SomcPermissionDialog; which method fires depends on the
 * dialog type.
 */
interface SomcDialogCallBack {

    /**
     * called when the rationale permission dialog is answered with ok
     */
    void onOkClicked();

    /**
     * called when app info dialog is closed by answering cancel
     */
    void onCancelClicked();

    /**
     * called when app info dialog is responded by answering continue
     */
    void onContinueClicked();

}
