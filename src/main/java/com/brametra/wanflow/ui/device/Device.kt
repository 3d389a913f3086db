package com.brametra.wanflow.ui.device

/**
 * One login session of the account, as app/devices lists it. status "active" means online.
 */
data class Device(
    val uuid: String,
    val os: String?,
    val name: String?,
    val ip: String?,
    val status: String?
)
