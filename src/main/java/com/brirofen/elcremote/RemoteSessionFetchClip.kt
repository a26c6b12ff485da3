/*
 * Suspends until the host's next clipboard text; earlier texts aren't replayed.
 */
package com.brirofen.elcremote

import kotlinx.coroutines.flow.first

internal suspend fun RemoteSession.awaitClip() = clipFromHost.first()
