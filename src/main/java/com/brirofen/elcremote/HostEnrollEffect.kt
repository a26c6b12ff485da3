package com.brirofen.elcremote

import com.brirofen.elcremote.host.HostEnroll

/**
 * Increments hostVersion only when enroll returns true, so readers see a change only after a
 * successful enrolment.
 */
suspend fun hostEnrollEffect(hostVersion: androidx.compose.runtime.MutableState<Int>) {
    if (HostEnroll.enroll()) hostVersion.value++
}
