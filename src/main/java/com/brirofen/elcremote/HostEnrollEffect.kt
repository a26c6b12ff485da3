/*
 * Runs host enrollment and increments hostVersion only when enroll reports success.
 */
package com.brirofen.elcremote

import androidx.compose.runtime.MutableState
import com.brirofen.elcremote.host.HostEnroll

suspend fun hostEnrollEffect(hostVersion: MutableState<Int>) {
    if (HostEnroll.enroll()) hostVersion.value++
}
