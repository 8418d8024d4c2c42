package de.garvenor.handy

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun settings() {
        val s = Settings(RuntimeEnvironment.getApplication())
        val pin = s.remotePin
        assertEquals(pin, Settings(RuntimeEnvironment.getApplication()).remotePin)
        assertEquals(6, RuntimeEnvironment.getApplication().assets.open("fonts/Orbitron.ttf").use { it.read(ByteArray(6)) })
    }
}
