package com.torteren.screen.on.off.shake.lock.unlock.reciver

import android.app.admin.DeviceAdminReceiver

/** The device admin (policy res/xml/device_admin: force-lock) that lets the app lock the screen. */
class MyAdminReceiver : DeviceAdminReceiver()
