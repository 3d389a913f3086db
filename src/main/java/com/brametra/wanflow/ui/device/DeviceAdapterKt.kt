@file:JvmName("DeviceAdapterKt")

package com.brametra.wanflow.ui.device

import com.brametra.wanflow.GlobalVariables

/**
 * True when the uuid matches the stored uuid alone or as "<uid>_<uuid>".
 */
val Device.current: Boolean
    get() = uuid == GlobalVariables.wf_uuid ||
        uuid == "${GlobalVariables.wf_uid}_${GlobalVariables.wf_uuid}"
